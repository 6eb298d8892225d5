/*
 * Selects how InstrumentedURLConnection attaches credentials to each request attempt.
 */
package com.amazon.dcp.framework.auth;

/**
 * How a web call is authenticated: ADPAuthenticator signs the request for the account,
 * OAuth carries the account's bearer token.
 */
public enum DcpAuthType {
    ADPAuthenticator,
    OAuth
}
