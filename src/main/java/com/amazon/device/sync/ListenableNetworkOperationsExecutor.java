package com.amazon.device.sync;

import android.content.Context;
import android.os.PowerManager;

import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.ManualFuture;
import com.amazon.dcp.framework.PowerManagerWrapper;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingLong;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.platform.WhispersyncConfig;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Same as ParallelNetworkOperationsExecutor but with support for ListenableOperation that are
 * connected together in order to execute on in chain.
 */
class ListenableNetworkOperationsExecutor extends ParallelNetworkOperationsExecutor {

    /**
     * Read on every operation start and end, so a change takes effect without restarting the
     * executor.
     */
    private static final SettingBoolean WAKEUP_LOCK_ENABLED = new SettingBoolean(
            SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.WakeUpLock", true);

    /**
     * Upper bound, in minutes, on how long one chain step waits for its inner operation. The
     * default is 10. When it runs out, get throws TimeoutException, the catch-all below takes it,
     * and the chain completes with false.
     */
    private static final SettingLong LISTENABLE_FUTURE_TIMEOUT_MINUTES = new SettingLong(
            SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.ListenableFutureTimeout", 10);

    private final ExecutorService mOperationsExecutorService;

    /**
     * Number of chain steps running at once across all chains. The wake lock is held while it is
     * above zero.
     */
    private final AtomicInteger mOperationsInQueue;

    /**
     * Guards the counter together with acquire and release, so a step moving it from 0 to 1 cannot
     * interleave with another moving it from 1 to 0.
     */
    private final Object mLock;

    private final PowerManagerWrapper.WakeLockWrapper mWakeLockWrapper;

    private final DeviceInfo mDeviceInfo;

    public ListenableNetworkOperationsExecutor(final Context context,
                                               final ConnectivityManagerWrapper connectivityManager,
                                               final PowerManagerWrapper powerManagerWrapper,
                                               final SystemWrapper system,
                                               final DCPLog log,
                                               final WhispersyncConfig whispersyncConfig,
                                               final DeviceInfo deviceInfo) {

        super(context, connectivityManager, system, log, whispersyncConfig);
        final int threadPoolSize = whispersyncConfig.getNetworkOperationsThreadPoolSize();
        mLog.i(String.format(
                "ListenableNetworkOperationsExecutor: Starting executor with size:%s",
                threadPoolSize));

        // A separate pool, because each chain step blocks one of its threads while it waits on the
        // parent executor's future. Its size bounds how many chain steps wait at once.
        mOperationsExecutorService =
            Executors.newFixedThreadPool(
                threadPoolSize, new SyncThreadFactory());

        mOperationsInQueue = new AtomicInteger();
        mLock = new Object();
        mWakeLockWrapper = powerManagerWrapper.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Whispersync");
        mDeviceInfo = deviceInfo;
    }

    /**
     * Same as addOperation from parent class but returned one {@link java.util.concurrent.Future}
     * will wait until every submitted operation is executed.
     */
    public Future<Boolean> addOperation(final ListenableOperation operation) {
        // The future starts with a count of 1 for this root operation.
        final CountDownFuture countDownFuture = new CountDownFuture();
        submitOperation(operation, countDownFuture);
        return countDownFuture;
    }

    private void incrementAndSubmitOperation(final ListenableOperation listenableOperation,
                                             final CountDownFuture countDownFuture) {
        // The count is raised before the follow-up is queued, so the total cannot reach zero while
        // that follow-up is still pending.
        countDownFuture.incrementCount();
        submitOperation(listenableOperation, countDownFuture);
    }

    /**
     * Submit operation to the thread pool executor to be executed sometime in the future.
     *
     * @param listenableOperation Operation to be executed.
     * @param countDownFuture Future that matches the operation.
     */
    private void submitOperation(final ListenableOperation listenableOperation,
                                 final CountDownFuture countDownFuture) {
        mOperationsExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // counting future could be already in done state in case
                // that some other operation finished with failure
                if (countDownFuture.isDone()) {
                    return;
                }
                synchronized(mLock) {

                    if (WAKEUP_LOCK_ENABLED.getValue()) {
                        // The first running step takes the wake lock. Later steps only raise the
                        // counter.
                        if (mOperationsInQueue.incrementAndGet() == 1) {
                            mWakeLockWrapper.acquire();
                        }
                    }
                }

                try {
                    final Future<Boolean> future =
                        ListenableNetworkOperationsExecutor.this.addOperation(listenableOperation.getOperation());

                    final boolean success;
                    try {
                        success = future
                            .get(LISTENABLE_FUTURE_TIMEOUT_MINUTES.getValue(), TimeUnit.MINUTES);
                    } catch (ExecutionException executionException) {
                        // An Error cause fails this cast. The ClassCastException is then caught by
                        // the outer catch and completes the chain with false.
                        Exception failureReason = (Exception) executionException.getCause();
                        // One failure completes the whole chain. Queued follow-ups then see isDone
                        // and return without running.
                        countDownFuture.onException(failureReason);
                        return;
                    }

                    if (success) {
                        final List<ListenableOperation> onSuccessfulOperations =
                            listenableOperation.onExecutionSuccessful();

                        for (final ListenableOperation onSuccessfulOperation : onSuccessfulOperations) {
                            // Follow-ups are counted before this step decrements. Example: root
                            // plus two follow-ups goes 1, 3, then 2 (root done), 1, 0, and only
                            // then completes true. In the reverse order the count could hit 0
                            // early and a later incrementCount would throw.
                            incrementAndSubmitOperation(onSuccessfulOperation, countDownFuture);
                        }

                        countDownFuture.decrementCount();
                    } else {
                        // A false result ends the chain with false. Follow-ups are not submitted.
                        countDownFuture.onCompleted(false);
                    }
                } catch (Exception e) {
                    countDownFuture.onCompleted(false);
                } finally {
                    synchronized(mLock) {

                        if (WAKEUP_LOCK_ENABLED.getValue()) {
                            final int operationsInQueue = mOperationsInQueue.decrementAndGet();
                            // The lock is released only by the step that brings the counter to
                            // zero, and only if it is held.
                            if (operationsInQueue == 0 && mWakeLockWrapper.isHeld()) {
                                mWakeLockWrapper.release();
                            }
                        } else {
                            // When the setting is off, the counter is reset and any wake lock
                            // still held is released.
                            mOperationsInQueue.set(0);
                            if (mWakeLockWrapper.isHeld()) {
                                mWakeLockWrapper.release();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * A Operation that can be added to {@link ListenableNetworkOperationsExecutor} to later determine
     * if every operation in the chain was executed successfully.
     */
    public static class ListenableOperation {
        private final ParallelNetworkOperationsExecutor.Operation mOperation;

        /**
         * Task to be executed in chain, wrapping a
         * {@link ParallelNetworkOperationsExecutor.Operation}.
         *
         * @param operation task to be executed
         */
        public ListenableOperation(final ParallelNetworkOperationsExecutor.Operation operation) {
            mOperation = operation;
        }

        /**
         * List of operations that will be executed after successful execution of inner operation.
         *
         * @return list of operations to be executed
         */
        public List<ListenableOperation> onExecutionSuccessful() {
            // By default the chain ends after this operation. Subclasses return further operations
            // to run after it succeeds.
            return Collections.emptyList();
        }

        protected ParallelNetworkOperationsExecutor.Operation getOperation() {
            return mOperation;
        }

    }

    /**
     * Simple extension of ManualFuture that keeps track of operations that are connected.
     * Inner operations can be executed  in parallel or sequentially but they all must be
     * executed successfully in order onCompleted(true) to be fired.
     */
    private static class CountDownFuture extends ManualFuture<Boolean> {

        private final AtomicInteger mCount;

        public CountDownFuture() {
            // Count 1 stands for the root operation submitted by addOperation.
            mCount = new AtomicInteger(1);
        }

        public void incrementCount() {
            // A running step has not yet decremented, so the count cannot be zero while it adds
            // follow-ups. Zero here means the future already completed true.
            if (mCount.get() == 0) {
                throw new IllegalStateException("Incrementing CountDownFuture after it reached zero.");
            }
            mCount.incrementAndGet();
        }

        public void decrementCount() {
            // The step that brings the count to zero completes the future with true.
            if (mCount.decrementAndGet() == 0) {
                onCompleted(true);
            }
        }
    }
}
