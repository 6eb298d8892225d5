/*
 * Server failure that carries the wait the service asked for alongside its message; retry code
 * reads it through getRetryAfterTime.
 */
package com.amazon.device.sync.failures;

/**
 * The service asked the client to slow down, and when to try again.
 */
public class ThrottlingException extends WhispersyncServerException {
    private static final long serialVersionUID = 1L;

    /**
     * Same unit as the argument of RetryPolicy.onThrottlingException, where 0 likewise means the
     * service named no wait.
     */
    private final long mRetryAfterTime;

    /**
     * @param retryAfterTime milliseconds to wait before the next call, 0 when the service named none
     */
    public ThrottlingException(final String message, final long retryAfterTime) {
        super(message);
        mRetryAfterTime = retryAfterTime;
    }

    /**
     * @return milliseconds to wait before the next call, 0 when the service named none
     */
    public long getRetryAfterTime() {
        return mRetryAfterTime;
    }
}
