/*
 * Server-side failure built from a message only; its description, dataset and direction stay null
 * until the inherited setters fill them.
 */
package com.amazon.device.sync.failures;

/**
 * A call to the sync service failed at the service. The RPC wrappers tag it with what they were
 * doing before passing it on.
 */
public class WhispersyncServerException extends WhispersyncClientException {
    private static final long serialVersionUID = 1L;

    public WhispersyncServerException(final String message) {
        super(message);
    }
}
