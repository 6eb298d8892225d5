/*
 * Implements RetryPolicy with one failure counter and one next-run time, guarded by the object's
 * lock, which every public method takes. The failure callbacks all go through onFailure(), which
 * counts the failure and moves the next-run time ahead; a success or a network change goes through
 * reset(). Workers ask getWaitTime() before running and isRetriable() after a failure.
 */
package com.amazon.device.sync;

import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingLong;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.gear.RetryPolicy;

/**
 * Back-off state shared by the workers of one executor. Each failure in a row doubles the wait
 * before the next operation, from the initial wait up to the maximum; a throttling reply waits
 * the time the service asked for instead. A success, or a network change, clears the state.
 * Failures are retried while there have been no more than the maximum retries in a row.
 */
public class ExecutorTimeout implements RetryPolicy {
    /**
     * The settings are read on each failure, so a changed property applies to the next back-off.
     */
    private static final SettingLong INITIAL_WAIT_TIME_MS = new SettingLong(SettingsNamespace.DeviceGlobal,
            "com.amazon.device.sync.RETRY_INITIAL_WAIT_TIME_MS", 1000);
    private static final SettingLong MAX_WAIT_TIME_MS = new SettingLong(SettingsNamespace.DeviceGlobal,
            "com.amazon.device.sync.RETRY_MAX_WAIT_TIME_MS", 5 * 60 * 1000);
    private static final SettingInteger MAX_RETRIES = new SettingInteger(SettingsNamespace.DeviceGlobal,
            "com.amazon.device.sync.MAX_RETRIES", 3);

    private final SystemWrapper mSystemWrapper;

    /** Failures since the last success or network change. */
    private int mFailureCount;

    /** Time before which no operation should run, in the system wrapper's milliseconds. */
    private long mNextRunTime;

    public ExecutorTimeout(final SystemWrapper systemWrapper) {
        mSystemWrapper = systemWrapper;
    }

    @Override
    public synchronized long getWaitTime() {
        // Zero once the next-run time has passed, and always zero after a reset, since
        // mNextRunTime is then 0.
        return Math.max(0, mNextRunTime - mSystemWrapper.currentTimeMillis());
    }

    @Override
    public synchronized boolean isRetriable() {
        // With the default of 3, the first three failures in a row stay retriable and the fourth
        // does not.
        return mFailureCount <= MAX_RETRIES.getValue();
    }

    @Override
    public synchronized void onOperationSucceeded() {
        reset();
    }

    @Override
    public synchronized void onNetworkChanged() {
        reset();
    }

    @Override
    public synchronized void onNetworkUnavailable() {
        onFailure(0);
    }

    @Override
    public synchronized void onNetworkError() {
        onFailure(0);
    }

    @Override
    public synchronized void onServerError() {
        onFailure(0);
    }

    /**
     * A throttle counts as a failure as well. retryAfterTime is added to the current time as a
     * wait in milliseconds, and a value of 0 or less falls back to the doubling back-off.
     */
    @Override
    public synchronized void onThrottlingException(final long retryAfterTime) {
        onFailure(retryAfterTime);
    }

    private void reset() {
        mFailureCount = 0;
        mNextRunTime = 0;
    }

    /**
     * @param waitTime the wait asked for, 0 to take the back-off
     */
    private void onFailure(final long waitTime) {
        mFailureCount++;
        long wait = waitTime;
        // With the defaults, the first four failures wait 1000, 2000, 4000 and 8000 ms. The ninth
        // waits 256000 ms, and the tenth would reach 512000 but is capped at 300000.
        if (wait <= 0) {
            // 1, 2, 4 ... times the initial wait; the shift is bounded so it cannot overflow.
            wait = Math.min(MAX_WAIT_TIME_MS.getValue(),
                    INITIAL_WAIT_TIME_MS.getValue() << Math.min(mFailureCount - 1, 30));
        }
        // The wait is measured from now, so a later failure replaces the previous wait rather than
        // adding to it.
        mNextRunTime = mSystemWrapper.currentTimeMillis() + wait;
    }
}
