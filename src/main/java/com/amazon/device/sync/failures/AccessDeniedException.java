/*
 * Server failure for a refused access; it only hands the service's message to the base class.
 */
package com.amazon.device.sync.failures;

/**
 * The service refused the account access to the resource (HTTP 403).
 */
public class AccessDeniedException extends WhispersyncServerException {
    private static final long serialVersionUID = 1L;

    public AccessDeniedException(final String message) {
        super(message);
    }
}
