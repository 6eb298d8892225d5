/*
 * Server failure for rejected authentication; it adds nothing beyond the message it hands to the
 * base class.
 */
package com.amazon.device.sync.failures;

/**
 * The service did not accept the call's authentication (HTTP 401).
 */
public class AuthenticationFailedException extends WhispersyncServerException {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(final String message) {
        super(message);
    }
}
