package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.rpc.DatasetListRPC;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.device.sync.rpc.RPCException;
import com.amazon.whispersync.Acknowledgment;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.PostUpdatesResponse;
import com.amazon.whispersync.Record;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This operation is for sending an updated set of records in a single dataset, up to the server.
 *
 * This will keep sending them in batches of {@link #MAX_UPLOAD_SIZE} until there are no more.
 */
class SendRecordsSyncOperation extends AbstractDatasetSyncOperation {
    /** The maximum number of records to upload in a batch */
    public static final SettingInteger MAX_UPLOAD_SIZE = new SettingInteger(SettingsNamespace.DeviceGlobal,
            "com.amazon.device.sync.MAX_UPLOAD_SIZE",
            20);

    private final String mAccountId;
    private final String mNamespace;
    private final String mDatasetName;
    /**
     * Incremented once per batch posted and only set to zero in the constructor, so it totals the
     * batches over every executeWithRecords call on this instance.
     */
    private int mNumberOfBatches;

    public SendRecordsSyncOperation(final int operationId, final String accountId, final String namespace, final String datasetName, final DCPLog log) {
        super(operationId,
                String.format("Sending records in %s/%s", namespace, datasetName),
                accountId,
                namespace,
                datasetName,
                WhispersyncClientException.SyncDirection.UPLOAD,
                Synchronizer.SyncActionScope.RECORDS,
                log);
        mAccountId = accountId;
        mNamespace = namespace;
        mDatasetName = datasetName;
        mNumberOfBatches = 0;
    }

    @Override
    protected boolean doExecute(final Context context, final DCPLog log) throws IOException {
        // A null dataset ends the operation as a failure before any pending records are read.
        final Dataset dataset = getDataset(context);
        if (dataset == null) {
            return false;
        }

        // mId is the same operation id the finally block in executeWithRecords uses to mark
        // records as no longer in progress.
        final GetPendingRecordsDbOperation getPendingRecordsDbOperation = new GetPendingRecordsDbOperation(context, mAccountId,
                mNamespace, mDatasetName, mId);
        final Map<String, Record> pendingRecordsMap = getPendingRecordsDbOperation.execute();
        final Collection<Record> pendingRecords = pendingRecordsMap.values();
        return executeWithRecords(context, pendingRecords);
    }

    /**
     * Get the current dataset information -- making sure to send any pending dataset
     * actions that may be needed before we can send the records.
     * @param context The context.
     * @return The copy of the dataset from the database. It may be null if the dataset was deleted.
     * @throws IOException On an error.
     */
    private Dataset getDataset(final Context context) throws IOException {
        // The query is built before the pending dataset actions are sent but run after them, so
        // the returned dataset reflects the state once those actions have been applied.
        final GetDatasetDbOperation getDatasetDbOperation = new GetDatasetDbOperation(context, mAccountId, mNamespace, mDatasetName);

        // Send any pending actions on the dataset first.
        new SendDatasetsSyncOperation(mId, mAccountId, mNamespace, mLog)
                .executeWithPendingDatasets(context, Collections.singleton(mDatasetName));
        return getDatasetDbOperation.execute();
    }

    /**
     * Runs this operation with the specified records
     *
     * @param context A context.
     * @param pendingRecords The collection of records to upload.
     * @return True if we uploaded everything successfully, false otherwise.
     * @throws IOException On an error.
     */
    public boolean executeWithRecords(final Context context, final Collection<Record> pendingRecords) throws IOException {
        // An empty collection succeeds without sending dataset actions, touching the network or
        // counting a batch.
        if (pendingRecords.isEmpty()) {
            return true;
        }

        boolean success;

        // The try starts before the dataset look-up, so a failure there also releases the records.
        try {
            // Looked up again because this method is public and can be called without doExecute.
            // When reached from doExecute, the pending dataset actions are sent a second time.
            Dataset dataset = getDataset(context);
            if (dataset == null) {
                return false;
            }

            final DatasetListRPC datasetListRPC = new DatasetListRPC(context, mAccountId, mNamespace);
            final DatasetRPC datasetRPC = datasetListRPC.createLocalDataset(dataset);


            final List<Record> uploadBatch = new ArrayList<>();
            // Both URIs start from stored state and are then replaced by the links in each response,
            // so every batch posts to the URIs returned by the previous one.
            String directoryUri = getDirectoryUriFromDB(context);
            String recordsPostUri = dataset.getLinks().getRecords();

            final List<String> missingRecords = new ArrayList<>();

            final Iterator<Record> recordsIt = pendingRecords.iterator();
            while (recordsIt.hasNext()) {
                final Record record = recordsIt.next();
                uploadBatch.add(record);

                // A batch is flushed when it reaches the configured size or at the last record.
                // With 45 records and a size of 20, this posts 20, 20 and 5 and adds 3 to the
                // batch count. A size of 0 or 1 posts every record on its own.
                if (uploadBatch.size() >= MAX_UPLOAD_SIZE.getValue() || !recordsIt.hasNext()) {
                    mLog.i("Sending %d/%d record updates for dataset '%s/%s'",
                            uploadBatch.size(), pendingRecords.size(), mNamespace, datasetRPC.getName());

                    // send the updates to the server
                    final PostUpdatesResponse postUpdatesResponse = datasetRPC.updateRecords(uploadBatch, recordsPostUri, directoryUri);

                    directoryUri = postUpdatesResponse.getLinks().getDirectory();
                    recordsPostUri = postUpdatesResponse.getLinks().getRecords();

                    mNumberOfBatches++;
                    // Keys absent from saved, resolved and conflicts accumulate across batches;
                    // they do not stop later batches from being sent.
                    missingRecords.addAll(getMissingRecords(uploadBatch,
                            postUpdatesResponse.getSaved(),
                            postUpdatesResponse.getResolved(),
                            postUpdatesResponse.getConflicts().keySet()));
                    // update local records that succeeded
                    final Map<String, Record> updatedRecords =
                            constructRecordsToBeUpdated(uploadBatch, postUpdatesResponse.getSaved());
                    final SaveUpdatedRecordsDbOperation saveUpdatedRecordsDbOperation =
                            new SaveUpdatedRecordsDbOperation(context, mAccountId, mNamespace, mDatasetName, updatedRecords,
                                    postUpdatesResponse.getResolved(), postUpdatesResponse.getConflicts(),
                                    mId, postUpdatesResponse.getLinks());
                    // Clearing before the save is possible because updatedRecords is a separate
                    // map holding the same record objects.
                    uploadBatch.clear();
                    saveUpdatedRecordsDbOperation.execute();
                }
            }

            // True only when every sent key came back as saved, resolved or conflicted.
            success = missingRecords.isEmpty();
        } catch (final RPCException e) {
            // On an RPC failure, bump the dataset's retry count before rethrowing.
            final SQLiteDatabaseWrapper db = SyncDb.open(context, mAccountId);
            // success stays unassigned on this path, so the exception has to be rethrown rather
            // than a value returned.
            try {
                db.beginTransaction();
                PendingDatasetsTable.incrementRetryCount(db, mDatasetName);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
            throw e;
        } finally {
            // Runs on success, on missing records and on any exception. It releases every record
            // tagged with mId, including those in batches never sent.
            final SQLiteDatabaseWrapper db = SyncDb.open(context, mAccountId);
            try {
                db.beginTransaction();
                PendingRecordsTable.markRecordsAsNotInProgressByOpId(db, mId);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
        }

        return success;
    }

    /**
     * Gets the number of batches of records were sent
     * during the last sync operation.
     *
     * @return The number of batches of records that were
     *                sent in last sync operation.
     */
    int getNumberOfBatches() {
        return mNumberOfBatches;
    }

    /**
     * This constructs the set of updates to be made to the local records so that they
     * update the records that the server has processed.
     */
    private Map<String, Record> constructRecordsToBeUpdated(final Collection<Record> pendingRecords,
            final List<Acknowledgment> savedAcknowledgments) {
        // With duplicate keys in the batch, the later record wins. The records are updated in
        // place, so the caller's objects also receive the server sync count.
        final Map<String, Record> pendingRecordsMap = new HashMap<>();
        for (final Record record : pendingRecords) {
            pendingRecordsMap.put(record.getKey(), record);
        }

        final Map<String, Record> updatedRecords = new HashMap<>();
        for (final Acknowledgment ack : savedAcknowledgments) {
            // Acknowledgments for keys not in this batch are ignored.
            if (pendingRecordsMap.containsKey(ack.getKey())) {
                final Record record = pendingRecordsMap.get(ack.getKey());
                record.setServerSyncCount(ack.getServerSyncCount());
                updatedRecords.put(ack.getKey(), record);
            }
        }
        return updatedRecords;
    }

    /**
     * Returns the record keys for the records that were neither successfully saved to the server,
     * nor resolved by the server, nor reported as conflicts.
     *
     * @param pendingRecords the list of records pending update.
     * @param acknowledgments the list of acknowledgements of records saved to the server.
     * @param resolvedRecords the list of records with server data that were resolved by the server
     *        as a result of an update submitted to the server.
     * @param conflictedKeys the set of keys of the records having a conflict with the server value.
     * @return the keys of the records missing from the server response.
     */
    private List<String> getMissingRecords(final Collection<Record> pendingRecords,
            final List<Acknowledgment> acknowledgments,
            final List<Record> resolvedRecords,
            final Set<String> conflictedKeys) {
        final List<String> result = new ArrayList<>();
        for (final Record record : pendingRecords) {
            result.add(record.getKey());
        }

        for (final Acknowledgment ack : acknowledgments) {
            // List.remove drops only the first match, so a key sent twice and acknowledged once
            // still counts as missing. Keys not in the batch are ignored.
            result.remove(ack.getKey());
        }

        for (final Record record : resolvedRecords) {
            result.remove(record.getKey());
        }

        // Unlike remove, removeAll drops every occurrence of each conflicted key.
        result.removeAll(conflictedKeys);

        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final SendRecordsSyncOperation that = (SendRecordsSyncOperation) o;

        // Equality and hashCode both add namespace and dataset name to the superclass fields and
        // must be changed together.
        if (!mDatasetName.equals(that.mDatasetName)) return false;
        if (!mNamespace.equals(that.mNamespace)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mNamespace.hashCode();
        result = 31 * result + mDatasetName.hashCode();
        return result;
    }

    private String getDirectoryUriFromDB(final Context context) {
            final GetDatasetUpdatesUriDbOperation getDatasetsUpdateUriDbOperation = new GetDatasetUpdatesUriDbOperation(context, mAccountId);
            return getDatasetsUpdateUriDbOperation.execute();
    }

    @Override
    protected String getLockKey() {
        // The lock is keyed by dataset name alone, so operations on equally named datasets in
        // different namespaces share a lock key.
        return mDatasetName;
    }
}
