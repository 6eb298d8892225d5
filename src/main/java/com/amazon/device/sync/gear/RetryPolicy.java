/*
 * Contract fed each outcome event (success, network change or loss, network or server error,
 * throttling) and read for the next wait and the retry decision.
 */
package com.amazon.device.sync.gear;

/**
 * Decides how long network operations wait before they run, and whether a failed one is tried
 * again, from the outcomes reported to it.
 */
public interface RetryPolicy {
    /**
     * @return milliseconds to wait before the next operation runs, 0 for none
     */
    long getWaitTime();

    boolean isRetriable();

    void onOperationSucceeded();

    void onNetworkChanged();

    void onNetworkUnavailable();

    void onNetworkError();

    void onServerError();

    /**
     * @param retryAfterTime milliseconds the service asked to wait, 0 when it named none
     */
    void onThrottlingException(long retryAfterTime);
}
