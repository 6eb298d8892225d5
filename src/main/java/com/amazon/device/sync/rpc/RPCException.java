/*
 * Carries the HTTP status of a failed sync service call along with its message, so callers can
 * tell apart statuses that have no failure type of their own.
 */
package com.amazon.device.sync.rpc;

import com.amazon.device.sync.failures.WhispersyncServerException;

/**
 * A call to the sync service ended with an HTTP status that is not a success.
 */
public class RPCException extends WhispersyncServerException {
    private static final long serialVersionUID = 1L;

    private final int mHttpStatus;

    public RPCException(final String message, final int httpStatus) {
        super(message);
        mHttpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }
}
