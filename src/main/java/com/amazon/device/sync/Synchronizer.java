package com.amazon.device.sync;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.PowerManagerWrapper;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.SystemWrapper;
import com.amazon.device.sync.platform.WhispersyncConfig;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.EndToEndMetric;
import com.amazon.whispersync.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class provides a way to interact with whispersync cloud, uploading as well as downloading
 * records and datasets as required by the user.
 */
final class Synchronizer {

    /**
     * Members used to support singleton behavior.
     */
    private static final Object LOCK = new Object[0];

    /**
     * Set once by initialize and read or replaced only while holding LOCK; getInstance throws
     * until it is set.
     */
    private static Synchronizer sInstance = null;

    /**
     * Source of operation identifiers.
     */
    private final AtomicInteger mOperationsIdentifier;

    /**
     * Keeps us from sending multiple directory subscriptions.
     */
    private boolean mIsSubscribedToDirectory;

    /**
     * Executor that runs the network sync operations.
     */
    private ListenableNetworkOperationsExecutor mExecutor;

    @Inject
    private Context mContext;

    @Inject
    private ConnectivityManagerWrapper mConnectivityManagerWrapper;

    @Inject
    private PowerManagerWrapper mPowerManagerWrapper;

    @Inject
    private SystemWrapper mSystemWrapper;

    @Inject
    private DCPLog mLog;

    @Inject
    private DeviceInfo mDeviceInfo;

    /**
     * Configuration for Whispersync.
     */
    @Inject
    private WhispersyncConfig mWhispersyncConfig;

    /**
     * Only the first call creates the instance and starts its executor; later calls ignore their
     * context. Holding LOCK keeps two threads from both creating an instance.
     */
    public static void initialize(final Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = new Synchronizer(context);
                sInstance.onInitializationCompleted();
            }
        }
    }

    /**
     * Injection must come before the executor is built, because the executor is handed the
     * injected fields. The executor is not started here; onInitializationCompleted starts it once
     * sInstance is assigned.
     */
    private Synchronizer(final Context context) {
        mOperationsIdentifier = new AtomicInteger(1);
        // Fills the @Inject fields; until this line they are all null.
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(context), this);
        mExecutor = new ListenableNetworkOperationsExecutor(mContext, mConnectivityManagerWrapper,
                mPowerManagerWrapper, mSystemWrapper, mLog, mWhispersyncConfig, mDeviceInfo);
        mIsSubscribedToDirectory = false;
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Throws IllegalStateException if initialize has not run yet.
     */
    public static Synchronizer getInstance() {
        synchronized (LOCK) {
            if (sInstance == null) {
                throw new IllegalStateException("Synchronizer is not initialized");
            }

            return sInstance;
        }
    }

    /**
     * Clears the subscription flag so the next sync checks the directory subscription again, and
     * swaps in a new started executor. The old parallel executor is shut down before its
     * replacement starts. If interrupted, the exception is logged and rethrown, and mExecutor
     * stays whichever executor was assigned at that point.
     */
    void reset() throws InterruptedException {
        synchronized (LOCK) {
            try {
                mIsSubscribedToDirectory = false;
                mExecutor.shutdownParallelExecutor();
                mExecutor = new ListenableNetworkOperationsExecutor(
                        mContext,
                        mConnectivityManagerWrapper,
                        mPowerManagerWrapper,
                        mSystemWrapper,
                        mLog,
                        mWhispersyncConfig,
                        mDeviceInfo);
                mExecutor.start();
            } catch (InterruptedException e) {
                mLog.e("Exception during clear().", e);
                throw e;
            }
        }
    }

    // This stops the current instance and sets it back up to start state.
    public static void initializeForUTs(final Context context) {
        // The old instance is stopped before it is dropped, so its executor does not keep running
        // beside the new one. LOCK is reentrant, so initialize can take it again below.
        synchronized (LOCK) {
            if (null != sInstance) {
                sInstance.stop();
                sInstance = null;
            }
            Synchronizer.initialize(context);
        }
    }

    private void onInitializationCompleted() {
        mExecutor.start();
    }

    /**
     * Creates operations to FULLY synchronize request datasets and records: pending local changes are
     * uploaded and remote data is downloaded.
     *
     * @param accountToken - Account token for the corresponding namespace
     * @param namespace    - namespace to synchronize.
     * @return Future that allows clients to wait until the complete sync operation is finished (or failed).
     */
    public Future<Boolean> synchronizeAll(final String accountToken, final String namespace) {
        // Upload and download are queued as two separate operations. The combined future is true
        // only when both report true.
        Future<Boolean> uploadFuture = uploadAll(accountToken, namespace);
        Future<Boolean> downloadFuture = downloadAll(accountToken, namespace);
        return combineFutures(uploadFuture, downloadFuture);
    }

    /**
     * Request to upload all local changes for the specified namespace to WS.
     *
     * @param accountToken - Account token for the corresponding namespace
     * @param namespace    - Namespace to sync
     * @return - Future that allows the caller to wait until this operation is complete (due to success or failure).
     */
    public Future<Boolean> uploadAll(final String accountToken, final String namespace) {
        createDirectorySubscription(accountToken);
        return addOperation(
                new ListenableNetworkOperationsExecutor.ListenableOperation(
                        new SendDatasetsSyncOperation(getNextId(), accountToken, namespace, mLog)) {

                    // After the dataset upload succeeds, this builds one record-upload operation
                    // for each dataset of this namespace that has pending records.
                    @Override
                    public List<ListenableNetworkOperationsExecutor.ListenableOperation>
                    onExecutionSuccessful() {
                        // The query covers every namespace of the account, and only this
                        // namespace's entry is used. For example, pending records in namespace "a"
                        // for datasets d1 and d2 and in "b" for d3 yield two operations when
                        // namespace is "a".
                        final Map<String, Map<String, Set<Record>>> dbRecords =
                                new GetPendingRecordsFromAllDatasetsDbOperation(mContext, accountToken).execute();
                        final Map<String, Set<Record>> datasetsToRecordsMap = dbRecords.get(namespace);
                        // A namespace with no pending records gives no follow-up operations.
                        if (null != datasetsToRecordsMap) {
                            final List<ListenableNetworkOperationsExecutor.ListenableOperation>
                                    pendingOperations =
                                    new ArrayList<ListenableNetworkOperationsExecutor.ListenableOperation>(
                                            datasetsToRecordsMap.keySet().size());
                            for (final String dataset : datasetsToRecordsMap.keySet()) {
                                pendingOperations.add(
                                        new ListenableNetworkOperationsExecutor.ListenableOperation(
                                                new SendRecordsSyncOperation(getNextId(), accountToken, namespace,
                                                        dataset, mLog)));
                            }
                            return pendingOperations;
                        }
                        return Collections.emptyList();
                    }
                });
    }

    /**
     * Request to download all data for the specified namespace from WS.
     *
     * @param accountToken - Account token for the corresponding namespace
     * @param namespace    - Namespace to sync
     * @return - Future that allows the caller to wait until this operation is complete (due to success or failure).
     */
    public Future<Boolean> downloadAll(final String accountToken, final String namespace) {
        createDirectorySubscription(accountToken);
        return addOperation(
                new ListenableNetworkOperationsExecutor.ListenableOperation(
                        new FetchDatasetsSyncOperation(getNextId(), accountToken, mLog, true, mContext)) {

                    // Only datasets the DB marks as needing a download get a record fetch. An
                    // empty map gives an empty list.
                    @Override
                    public List<ListenableNetworkOperationsExecutor.ListenableOperation>
                    onExecutionSuccessful() {
                        final Map<String, Dataset> dbDatasets =
                                new GetDatasetsThatNeedDownloadDbOperation(mContext, accountToken, namespace).execute();
                        final List<ListenableNetworkOperationsExecutor.ListenableOperation> dbPendingOperations =
                                new ArrayList<ListenableNetworkOperationsExecutor.ListenableOperation>(
                                        dbDatasets.size());
                        for (final String dataset : dbDatasets.keySet()) {
                            dbPendingOperations.add(
                                    new ListenableNetworkOperationsExecutor.ListenableOperation(
                                            new FetchRecordsSyncOperation(getNextId(), accountToken, namespace, dataset,
                                                    mLog, mContext)
                                    )
                            );
                        }
                        return dbPendingOperations;
                    }
                });
    }

    /**
     * Create an operation to synchronize only datasets.
     * Synchronizing datasets includes uploading locally pending datasets and then downloading
     * the datasets from WS.
     *
     * @param accountToken - Account token for the corresponding namespace
     * @param namespace    - Namespace for datasets
     * @return - Future that allows the caller to wait until this operation is complete (due to success or failure).
     */
    public Future<Boolean> synchronizeDirectory(final String accountToken, final String namespace) {
        // Since we are specifically asking to sync only datasets, pending records that may be in DB are NOT to be
        // uploaded.
        return addOperation(
                new ListenableNetworkOperationsExecutor.ListenableOperation(
                        new SendDatasetsSyncOperation(getNextId(), accountToken, namespace, mLog)) {

                    @Override
                    public List<ListenableNetworkOperationsExecutor.ListenableOperation>
                    onExecutionSuccessful() {
                        // The dataset fetch is built only from onExecutionSuccessful, so it
                        // follows the dataset upload.
                        return
                                Collections.singletonList(
                                        new ListenableNetworkOperationsExecutor.ListenableOperation(
                                                new FetchDatasetsSyncOperation(getNextId(), accountToken, mLog, false,
                                                        mContext)));
                    }
                });
    }

    /**
     * Only upload changes for the directory to WS.
     *
     * @param accountToken - Account token for the corresponding namespace
     * @param namespace    - Namespace to sync
     * @return - Future that allows the caller to wait until this operation is complete (due to success or failure).
     */
    public Future<Boolean> uploadDirectory(final String accountToken, final String namespace) {
        createDirectorySubscription(accountToken);
        return addOperation(
                new ListenableNetworkOperationsExecutor.ListenableOperation(
                        new SendDatasetsSyncOperation(getNextId(), accountToken, namespace, mLog)));
    }

    /**
     * Only downloads the directory of datasets from WS.
     *
     * @param accountToken    - Account token for the corresponding namespace
     * @param endToEndMetrics - metric describing the reason of the download.
     * @return - Future that allows the caller to wait until this operation is complete (due to success or failure).
     */
    public Future<Boolean> downloadDirectory(final String accountToken, final EndToEndMetric endToEndMetrics) {
        createDirectorySubscription(accountToken);
        return addOperation(
                new ListenableNetworkOperationsExecutor.ListenableOperation(
                        new FetchDatasetsSyncOperation(getNextId(), accountToken, endToEndMetrics, mLog, false,
                                mContext)));
    }

    /**
     * Performs a sync between the local version of a dataset found within the given namespace and WS.
     *
     * @param accountToken - Account token for the corresponding namespace
     * @param namespace    - Namespace to sync
     * @param dataset      - Specific dataset
     * @return - Future that allows the caller to wait until this operation is complete (due to success or failure).
     */
    public Future<Boolean> synchronizeDataset(final String accountToken,
                                              final String namespace, final String dataset) {
        Future<Boolean> uploadFuture = uploadDataset(accountToken, namespace, dataset);
        Future<Boolean> downloadFuture = downloadDataset(accountToken, namespace, dataset);
        return combineFutures(uploadFuture, downloadFuture);
    }

    /**
     * Create a new dataset subscription from an account token and namespace
     *
     * @param accountToken - Account token for the corresponding namespace
     * @param namespace    - Namespace to sync
     * @param dataset      - Specific dataset
     * @return - Future that allows the caller to wait until this operation is complete (due to success or failure).
     */
    Future<Boolean> createDatasetSubscription(final String accountToken,
                                              final String namespace,
                                              final String dataset) {
        createDirectorySubscription(accountToken);
        return addOperation(
                new ListenableNetworkOperationsExecutor.ListenableOperation(
                        new SendDatasetsSyncOperation(getNextId(), accountToken, namespace, mLog) {

                            @Override
                            protected boolean doExecute(final Context context,
                                                        final DCPLog log) throws IOException {
                                // The dataset is created in the DB before the upload. The upload
                                // is then limited to this one dataset rather than every pending
                                // dataset of the namespace.
                                new CreateDatasetDbOperation(mContext, accountToken,
                                        new SyncableDatasetInfo(namespace, DatasetType.StringMap,
                                                dataset)).execute();

                                return super.executeWithPendingDatasets(mContext, Collections.singletonList(dataset));
                            }


                        }));
    }

    /**
     * Only upload records to WS.
     *
     * @param accountToken - Account token for the corresponding namespace
     * @param namespace    - Namespace to sync
     * @param dataset      - Specific dataset
     * @return - Future that allows the caller to wait until this operation is complete (due to success or failure).
     */
    public Future<Boolean> uploadDataset(final String accountToken,
                                         final String namespace,
                                         final String dataset) {
        createDirectorySubscription(accountToken);
        return addOperation(
                new ListenableNetworkOperationsExecutor.ListenableOperation(
                        new SendRecordsSyncOperation(getNextId(), accountToken, namespace, dataset, mLog)));
    }

    /**
     * Downloads data for the given dataset and namespace on WS.
     *
     * @param accountToken - Account token for the corresponding namespace
     * @param namespace    - Namespace to sync
     * @param dataset      - Specific dataset
     * @return - Future that allows the caller to wait until this operation is complete (due to success or failure).
     */
    public Future<Boolean> downloadDataset(final String accountToken,
                                           final String namespace,
                                           final String dataset) {
        createDirectorySubscription(accountToken);
        return addOperation(
                new ListenableNetworkOperationsExecutor.ListenableOperation(
                        new FetchRecordsSyncOperation(getNextId(), accountToken, namespace, dataset, mLog, mContext)));
    }

    /**
     * Creates a whispersync subscription for a namespaces directory.
     *
     * @param accountToken - Account token for the corresponding namespace
     */
    private void createDirectorySubscription(final String accountToken) {
        // The flag is checked and set under LOCK, so concurrent callers see a consistent value.
        // The flag becomes true only once a subscription is found available. While none is found,
        // each call queues another send and checks again on the next call.
        synchronized (LOCK) {
            if (!mIsSubscribedToDirectory) {
                final SendDirectorySubscriptionSyncOperation directorySubscriptionSyncOperation =
                        new SendDirectorySubscriptionSyncOperation(getNextId(), accountToken, mLog);
                final boolean isSubscriptionAvailable =
                        directorySubscriptionSyncOperation.isSubscriptionAvailable(mContext);
                if (!isSubscriptionAvailable) {
                    // The returned future is not awaited; the caller's own operation is queued
                    // right after.
                    sendDirectorySubscription(accountToken);
                } else {
                    mIsSubscribedToDirectory = true;
                }
            }
        }
    }

    /**
     * Sends the directory subscription.
     *
     * @param accountToken - Account token for the corresponding namespace
     */
    public Future<Boolean> sendDirectorySubscription(final String accountToken) {
        // Leaves mIsSubscribedToDirectory unchanged.
        return addOperation(
                new ListenableNetworkOperationsExecutor.ListenableOperation(
                        new SendDirectorySubscriptionSyncOperation(getNextId(), accountToken, mLog)));
    }

    /**
     * Stops the executor running the WS operations.
     */
    public void stop() {
        // sInstance is not cleared, so getInstance keeps returning this stopped instance.
        mExecutor.stop();
    }

    /**
     * Notified when the network state changes.
     */
    public void onNetworkChanged() {
        mExecutor.onNetworkStateChanged();
    }

    /**
     * Waits until the synchronizer is fully stopped.
     *
     * @param timeoutMs - time to wait.
     * @return - True if successfully stopped.
     * @throws InterruptedException - On wait interrupt
     */

    public boolean waitUntilStop(final long timeoutMs) throws InterruptedException {
        return mExecutor.waitUntilStop(timeoutMs);
    }

    /**
     * Adds an operation to the executor.
     *
     * @param operation - Operation that needs to be scheduled.
     * @return Future for the result of the operation.
     */
    private Future<Boolean> addOperation(ListenableNetworkOperationsExecutor.ListenableOperation operation) {
        return getExecutor().addOperation(operation);
    }

    /**
     * The counter starts at 1 and is incremented before it is returned, so the first id is 2. Ids
     * are unique across threads.
     */
    private int getNextId() {
        return mOperationsIdentifier.incrementAndGet();
    }

    /**
     * Get this instance's executor.
     *
     * @return ListenableNetworkOperationsExecutor
     */
    private ListenableNetworkOperationsExecutor getExecutor() {
        return mExecutor;
    }

    /**
     * An enumeration that defines the possible synchronizing operations scopes against WhisperSync.
     */
    public enum SyncActionScope {

        SUBSCRIPTIONS,

        DATASETS,

        RECORDS,

        DATASETS_AND_RECORDS
    }

    /**
     * The pair counts as done only when both futures are done. Its result is true only when both
     * results are true.
     */
    private static Future<Boolean> combineFutures(final Future<Boolean> future1, final Future<Boolean> future2) {
        return new Future<Boolean>() {

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // & does not short-circuit: the second future is cancelled even when the first has
                // already completed.
                return future1.cancel(mayInterruptIfRunning) & future2.cancel(mayInterruptIfRunning);
            }

            @Override
            public boolean isCancelled() {
                // True as soon as either future is cancelled.
                return future1.isCancelled() || future2.isCancelled();
            }

            @Override
            public boolean isDone() {
                return future1.isDone() && future2.isDone();
            }

            @Override
            public Boolean get() throws InterruptedException, ExecutionException {
                // If the first result is false, the second future is not waited on. An exception
                // from either future is passed to the caller.
                return future1.get() && future2.get();
            }

            @Override
            public Boolean get(final long timeout,
                               final TimeUnit timeUnit)
                    throws InterruptedException, ExecutionException, TimeoutException {
                // Example: with a 10 s timeout and a first wait of 3.9 s, convert truncates the
                // delay to 3 s, so the second future waits up to 7 s.
                long startTime = System.nanoTime();
                boolean result1 = future1.get(timeout, timeUnit);
                long delay = System.nanoTime() - startTime;
                // The second future gets whatever is left of the timeout.
                return result1 && future2.get(timeout - timeUnit.convert(delay, TimeUnit.NANOSECONDS), timeUnit);
            }
        };
    }

}
