package com.amazon.device.sync;

import android.content.Context;
import android.database.SQLException;

import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.ConnectivityUtils;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.ManualFuture;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.device.sync.failures.AccessDeniedException;
import com.amazon.device.sync.failures.AuthenticationFailedException;
import com.amazon.device.sync.failures.LocalStoreException;
import com.amazon.device.sync.failures.ThrottlingException;
import com.amazon.device.sync.platform.WhispersyncConfig;
import com.amazon.device.sync.rpc.RPCException;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Runs operations on a fixed thread pool, at most one per lock key at a time. Operations sharing a
 * key run one after another in arrival order, and a retried operation goes back to the front of
 * its key's queue.
 */
class ParallelNetworkOperationsExecutor {

    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private final Context mContext;
    private final Object mLock = new Object[0];
    /**
     * A key is present from the moment its first operation is submitted until a worker finds
     * nothing left to hand off. The list holds the operations still waiting; its head is already
     * submitted but not yet started.
     */
    private final HashMap<String, LinkedList<Operation>> mPendingOperations = new HashMap<String, LinkedList<Operation>>();

    private final AtomicBoolean mStarted = new AtomicBoolean(false);

    private final int mNetworkOperationsThreadPoolSize;
    private static final int SHUTDOWN_OPERATIONS_TIMEOUT_IN_SEC = 30;

    private ExecutorService mOperationsExecutorService;

    private final ConnectivityManagerWrapper mConnectivityManager;

    protected final DCPLog mLog;
    private final ExecutorTimeout mTimeout;
    private final SystemWrapper mSystemWrapper;

    /**
     * Set by onNetworkStateChanged and cleared by the next worker, whether or not it finds a
     * network.
     */
    private AtomicBoolean mNetworkStateChangeEvent = new AtomicBoolean(false);

    /**
     * @param context Application context
     * @param connectivityManager Used to check network availability
     * @param systemWrapper System wrapper used by the timeout state
     * @param log Logging wrapper
     * @param whispersyncConfig Provides the network operations thread pool size
     */
    public ParallelNetworkOperationsExecutor(Context context,
                                             ConnectivityManagerWrapper connectivityManager,
                                             SystemWrapper systemWrapper,
                                             DCPLog log,
                                             WhispersyncConfig whispersyncConfig) {
        mContext = context;
        mConnectivityManager = connectivityManager;

        mLog = log;
        mSystemWrapper = systemWrapper;
        mTimeout = new ExecutorTimeout(mSystemWrapper);

        mNetworkOperationsThreadPoolSize = whispersyncConfig.getNetworkOperationsThreadPoolSize();
    }


    /**
     * Adds an operation to this executor.
     * <br/>
     * If the executor is not started the operation is marked as failed.
     * <br/>
     * Operations are queued per lock key. If no operation is pending for the key, the operation is submitted
     * right away; otherwise it waits for the pending ones. If an equal operation is already queued, its future
     * is returned instead.
     *
     * @param operation Operation to execute
     * @return Future indicating if this operation succeeded
     */
    protected Future<Boolean> addOperation(final Operation operation) {

        boolean shouldSubmitOperation = false;

        synchronized (mLock) {
            if (!mStarted.get()) {
                operation.fail();
                return operation.getFuture();
            }

            // Only the first operation for a key is submitted here. Later ones wait for the
            // running one to hand off.
            if (!mPendingOperations.containsKey(operation.getLockKey())) {

                LinkedList<Operation> operationsList = new LinkedList<Operation>();
                operationsList.add(operation);
                mPendingOperations.put(operation.getLockKey(), operationsList);
                shouldSubmitOperation = true;
            } else {
                LinkedList<Operation> operationsList =
                        mPendingOperations.get(operation.getLockKey());
                // Duplicates are matched through the subclass equals, and only among waiting
                // operations. The running one has already been polled, so an equal operation
                // arriving while it runs is queued behind it.
                if(operationsList.contains(operation)) {
                    return operationsList.get(operationsList.indexOf(operation)).getFuture();
                } else {
                    operationsList.add(operation);
                }
            }

            if (shouldSubmitOperation) {
                submitOperation(operation);
            }

        }

        return operation.getFuture();
    }

    /**
     * Submits the operation to the thread pool, where it waits for the timeout, checks if network is available
     * and runs the operation.
     * <br/>
     * If the network is not available this will be marked as failed.
     *
     * @param operation Operation to execute
     */
    private void submitOperation(final Operation operation) {

        mOperationsExecutorService.submit(new Runnable() {
            @Override
            public void run() {

                // Set thread priority to process in the background
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                try {

                    synchronized (mLock) {
                        // Removes this operation, the head. The key stays mapped even if the list
                        // is now empty, so new operations for it keep queuing instead of being
                        // submitted in parallel.
                        mPendingOperations.get(operation.getLockKey()).poll();
                    }

                    long waitTime ;

                    // Sleeps the thread till the timeout limit
                    synchronized (mLock) {
                        // Only the read is locked. The sleep happens outside the lock so
                        // addOperation and other workers are not blocked; an interrupt just ends
                        // the sleep early.
                        waitTime = mTimeout.getWaitTime();
                    }

                    if (waitTime > 0) {
                        try {
                            Thread.sleep(waitTime);
                        } catch (InterruptedException e) {
                        }
                    }

                    // If network is connected process the operation
                    if (isNetworkAvailable()) {
                        // If there was a previous network state change event, reset time out.
                        // The flag is read and reset in one step, so an event arriving meanwhile
                        // is kept for the next operation.
                        if (mNetworkStateChangeEvent.getAndSet(false)) {
                            mTimeout.onNetworkChanged();
                        }

                        // Process the operation
                        processOperation(operation);
                    } else {

                        // Set the operation as failed and  timeout state changes to network failure
                        mTimeout.onNetworkUnavailable();

                        // Reseting the Event Flag
                        mNetworkStateChangeEvent.set(false);

                        // The retry flag stays unset, so the finally block moves on to the next
                        // operation for the key.
                        operation.fail();
                    }

                } catch(Exception exception) {
                    mLog.w(exception, "Received Exception while running operation:%s", operation.getDescription());
                    operation.fail();
                } finally {
                    try {
                        synchronized (mLock) {

                            // After a stop nothing more is submitted for this key; stop itself
                            // fails whatever is still queued.
                            if(mStarted.get()) {

                                // Operation has not been successful.
                                if (operation.shouldRetry()) {
                                    // Clear the flag before re-queueing the operation at the head and resubmitting it
                                    operation.setShouldRetry(false);
                                    // Put at the head so it runs before later operations with the
                                    // same key; the new worker polls it off again. The flag was
                                    // cleared just before, so a run that then succeeds or fails
                                    // outright is not requeued.
                                    mPendingOperations.get(operation.getLockKey()).addFirst(operation);

                                    submitOperation(operation);
                                } else {
                                    Operation operationData = null;
                                    if (mPendingOperations.get(operation.getLockKey()).isEmpty()) {
                                        mPendingOperations.remove(operation.getLockKey());
                                    } else {
                                        // Peeked, not polled: the next worker removes it itself
                                        // when it starts.
                                        operationData = mPendingOperations.get(operation.getLockKey()).peekFirst();
                                    }

                                    if (operationData != null) {
                                        submitOperation(operationData);
                                    }
                                }
                            } else if (operation.shouldRetry()) {

                                mLog.w("%s failed. Executor has been shutdown. Fail current operation",
                                        operation.getDescription());
                                // A retry-flagged operation still has an open future, so it must
                                // be completed here or its caller would wait forever.
                                operation.fail();
                            }
                        }
                    } catch(Exception exception) {
                        // The hand-off itself failed, for example because the pool refused a
                        // submit after shutdown. Every operation for the key is failed and the key
                        // dropped, so the next addOperation starts a new chain.
                        mLog.w(exception, "Received Exception while running operation:%s", operation.getDescription());

                        synchronized (mLock) {

                            if(operation.shouldRetry()) {
                                operation.fail();
                            }

                            if(mPendingOperations.get(operation.getLockKey()).isEmpty()) {
                                mPendingOperations.remove(operation.getLockKey());
                            } else {
                                for(Operation pendingOperation : mPendingOperations.get(operation.getLockKey())) {
                                    pendingOperation.fail();
                                }

                                mPendingOperations.remove(operation.getLockKey());
                            }

                        }
                    }
                }
            }
        });
    }

    /**
     * Runs the operation.
     *
     * Failures and throttling are handled at this point.
     * <br/>
     * If an exception/failure occurs that should not be retried, fail() is called on the operation.
     * Otherwise the operation is marked to be retried and the timeout state is updated.
     *
     * @param operation Operation to execute
     * @return Always false
     */
    private boolean processOperation(Operation operation) {
        // Starts true, so any catch that does not clear it leaves the operation for retry. Its
        // future stays open across retries.
        boolean shouldRetry = true;
        try {
            operation.execute(mContext, mLog);
            shouldRetry = false;
            mTimeout.onOperationSucceeded();
        } catch (AuthenticationFailedException e) {
            shouldRetry = false;

            mLog.i("'%s' has been rejected since Authentication Failed at the server",
                    operation.getDescription());

            mTimeout.onServerError();
            operation.fail();

        } catch (AccessDeniedException e) {
            shouldRetry = false;
            mLog.i("'%s' has been rejected since Access Denied at the server",
                    operation.getDescription());

            mTimeout.onServerError();
            // Unlike the authentication failure, which completes the future with false, this
            // completes it exceptionally with e.
            operation.fail(e);
        } catch (ThrottlingException e) {
            // Indicate throttling to mTimeout
            mLog.i("%s has been throttled by server", operation.getDescription());
            // The server's retry-after time is passed to the timeout state, which sets the wait
            // before the next run.
            mTimeout.onThrottlingException(e.getRetryAfterTime());

            // If no more mTimeout attempts so fail operation
            if (!mTimeout.isRetriable()) {
                shouldRetry = false;
                operation.fail();
            }

            mLog.w(e, "%s failed due to Throttling Exception" +
                    (shouldRetry ? " and will be retried" : ""),
                    operation.getDescription());

        } catch (RPCException e) {

            // 4xx failures are not retried, other statuses are treated as server errors
            if(e.getHttpStatus() / 100 == 4) {
                // Status 400 to 499: 404 / 100 == 4 fails at once, while 503 / 100 == 5 takes the
                // server-error branch below.
                shouldRetry = false;
                operation.fail();
                mLog.w(e, "%s failed with code %d",
                        operation.getDescription(),
                        e.getHttpStatus());
            } else {
                mTimeout.onServerError();

                // If no more mTimeout attempts so fail operation
                if (!mTimeout.isRetriable()) {
                    shouldRetry = false;
                    operation.fail();
                }

                mLog.w(e, "%s failed " +
                        (shouldRetry ? " and will be retried" : ""),
                        operation.getDescription());
            }

        } catch (SQLException e) {
            // Android's SQLException is unchecked, so this catch has to stay above the
            // RuntimeException one. The future completes with the operation's own
            // LocalStoreException.
            shouldRetry = false;
            operation.fail(operation.generateLocalStoreException());

            mLog.w(e, "%s failed due to SQLException", operation.getDescription());
        } catch (ResourceNotAvailableException e) {
            shouldRetry = false;
            operation.handleResourceNotAvailableException(mContext, e);
            operation.fail();

            mLog.w(e, "%s failed due to ResourceNotAvailableException", operation.getDescription());

        } catch (IOException e) {
            mTimeout.onNetworkError();

            // If no more mTimeout attempts so fail operation
            if (!mTimeout.isRetriable()) {
                shouldRetry = false;
                operation.fail();
            }

            mLog.w(e, "%s failed due to IO Exception" +
                    (shouldRetry ? " and will be retried" : ""),
                    operation.getDescription());

        } catch(RuntimeException runtimeException) {
            shouldRetry = false;
            operation.fail();

            mLog.w(runtimeException, "%s failed due to RuntimeException", operation.getDescription());

        } finally {

            // Only flags the operation; the worker's finally block requeues it.
            if(shouldRetry) {
                operation.setShouldRetry(true);
            }
        }

        // Callers get the outcome through the future, not from this value.
        return false;
    }

    public void stop() {
        synchronized (mLock) {
            // Cleared first so addOperation fails new operations and finishing workers stop
            // handing off.
            mStarted.getAndSet(false);
        }

        if (mOperationsExecutorService != null && !mOperationsExecutorService.isShutdown()) {
            // Already submitted tasks may still run, but the wait is only 1 s.
            mOperationsExecutorService.shutdown();
            boolean completed = false;
            try {
                completed = mOperationsExecutorService.awaitTermination(1, TimeUnit.SECONDS);
                if (!completed){
                    mLog.w("Unable to shutdown parallel executor");
                }

            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        // Operations still queued are failed so no caller waits on them.
        synchronized (mLock) {
            for (Map.Entry<String, LinkedList<Operation>> pendingOperationsForOneMap : mPendingOperations.entrySet()) {
                for (Operation pendingOperation : pendingOperationsForOneMap.getValue()) {

                    // Fail pending operations
                    pendingOperation.fail();
                }
            }
            mPendingOperations.clear();
        }
    }

    /**
     * Starts this executor
     */
    public void start() {
        synchronized(mLock) {
            mLog.i(String.format("ParallelNetworkOperationsExecutor: Starting executor with size:%s", mNetworkOperationsThreadPoolSize));
            // A second start without a stop throws. After a stop, a fresh pool is created.
            if(mStarted.getAndSet(true)) {
                throw new IllegalStateException("Executor is already started");
            }

            mOperationsExecutorService = Executors.newFixedThreadPool(mNetworkOperationsThreadPoolSize, new SyncThreadFactory());
        }
    }

    /**
     * @return True if network is available. False otherwise
     */
    protected boolean isNetworkAvailable() {
        return ConnectivityUtils.isConnected(mConnectivityManager);
    }

    /**
     * Method to be used by sync services to notify wrapper class that network has changed.
     */
    public void onNetworkStateChanged() {
        synchronized (mLock) {
            // The timeout is reset when the next operation is processed
            mNetworkStateChangeEvent.set(true);
        }
    }

    public abstract static class Operation {

        private final ManualFuture<Boolean> mFuture = new ManualFuture<Boolean>();
        private boolean mShouldRetry = false;

        /**
         * Executes the operation, unless cancellation was requested.
         *
         * @param context Application context
         * @param log Logger instance
         * @throws IOException
         */
        public void execute(Context context, DCPLog log) throws IOException {
            // When cancellation was requested, doExecute is skipped. If doExecute throws, the
            // future is left open for processOperation to settle.
            if(mFuture.isCancelRequested()) {
                mFuture.onCancelled();
            } else {
                mFuture.onCompleted(doExecute(context, log));
            }
        }

        protected void handleResourceNotAvailableException(Context context, ResourceNotAvailableException rna) {

        }

        protected abstract boolean doExecute(Context context, DCPLog log) throws IOException;

        protected Future<Boolean> getFuture() {
            return mFuture;
        }

        private void fail() {
            mFuture.onCompleted(false);
        }

        private void fail(Exception e) {
            mFuture.onException(e);
        }

        /**
         * The return value of this method is used by the executor to determine if this operation should be
         * queued again for a retry.
         *
         * @return True if this should be retried
         */
        protected boolean shouldRetry() {
            return mShouldRetry;
        }

        protected void setShouldRetry(boolean shouldRetry) {
            mShouldRetry = shouldRetry;
        }

        /**
         * Provides a description of this operation
         *
         * @return Description for this operation
         */
        protected abstract String getDescription();

        protected abstract LocalStoreException generateLocalStoreException();

        /**
         * equals and hashCode decide which operations addOperation treats as duplicates.
         */
        @Override
        public abstract int hashCode();

        @Override
        public abstract boolean equals(Object other);

        /**
         * Operations with equal keys never run at the same time.
         */
        protected abstract String getLockKey();
    }

    public boolean waitUntilStop(long waitTimeInMs) throws InterruptedException {
        // Must follow start(). Like stop, this clears mStarted, so later operations fail at once
        // instead of being refused by the shut-down pool; unlike stop it fails no queued
        // operations, and submitted tasks still run.
        synchronized (mLock) {
            mStarted.getAndSet(false);
        }
        mOperationsExecutorService.shutdown();
        return mOperationsExecutorService.awaitTermination(waitTimeInMs, TimeUnit.MILLISECONDS);
    }

    public void shutdownParallelExecutor() throws InterruptedException {
        boolean completed;

        synchronized (mLock) {
            mStarted.getAndSet(false);
        }

        if (mOperationsExecutorService != null && !mOperationsExecutorService.isShutdown()) {
            // shutdownNow interrupts running workers; a worker interrupted in its wait proceeds
            // with its operation. Waits up to 30 s.
            mOperationsExecutorService.shutdownNow();
            completed = mOperationsExecutorService.awaitTermination(SHUTDOWN_OPERATIONS_TIMEOUT_IN_SEC, TimeUnit.SECONDS);

            if (!completed){
                mLog.w("Unable to shutdown parallel executor");
            }
        }

        synchronized (mLock) {
            for (Map.Entry<String, LinkedList<Operation>> pendingOperationsForOneMap : mPendingOperations.entrySet()) {
                for (Operation pendingOperation : pendingOperationsForOneMap.getValue()) {

                    // Fail pending operations
                    pendingOperation.fail();
                }
            }
            mPendingOperations.clear();
        }
    }
}
