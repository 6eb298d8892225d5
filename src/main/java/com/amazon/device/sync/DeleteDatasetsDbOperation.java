package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.whispersync.Record;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Records dataset deletions in the pending tables so that a later sync can send them. All steps
 * run in one transaction.
 */
class DeleteDatasetsDbOperation {

    private final Context mContext;
    private final Set<String> mDatasets;
    private final String mAccountId;
    private final String mNamespace;

    /**
     * Create a new DeleteDatasetsDbOperation instance.
     *
     * @param context The context to use.
     * @param accountId The name of the account which the dataset is associated.
     * @param datasets The set of datasets to delete.
     * @param namespace Datasets' namespace
     */
    public DeleteDatasetsDbOperation(Context context, String accountId, Set<String> datasets, String namespace){
        mContext = context;
        mAccountId = accountId;
        mDatasets = datasets;
        mNamespace = namespace;
    }

    /**
     * Marks the datasets listed in {@link #mDatasets} as deleted and the records as deleted
     * from each dataset
     */
    public void execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            executeWithDB(db);
        } finally {
            db.close();
        }
    }

    /**
     * Snapshot ids are read before the pending rows change. The pending ids returned below tell
     * where the deletion records go.
     */
    private void executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

            Map<String, Long> nameToSnapshotDatasetID = getSnapshotDatasetIDs(db, namespaceId);

            Map<String, Long> nameToPendingDatasetID = insertOrUpdatePendingDatasets(db, namespaceId);

            insertOrUpdatePendingRecords(db, nameToSnapshotDatasetID, nameToPendingDatasetID);

            // Also drop any conflicts.
            ConflictRecordsTable.dropConflicts(db, "snapshot_dataset_id", nameToSnapshotDatasetID.values());

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private Map<String, Long> insertOrUpdatePendingDatasets(SQLiteDatabaseWrapper db, long namespaceId) {
        Map<String, Long> result = new HashMap<>();
        SnapshotDatasetsTable snapshotDatasetsTable = new SnapshotDatasetsTable(db, mNamespace, namespaceId);
        PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(db, mNamespace, namespaceId);
        Set<String> datasetsInProgress = pendingDatasetsTable.getDatasetNamesInProgress();

        for (String datasetName : this.mDatasets) {
            if (!snapshotDatasetsTable.contains(datasetName) && !datasetsInProgress.contains(datasetName)) {
                // not in the snapshot and not in progress: just remove it from the pending table
                pendingDatasetsTable.delete(datasetName);
                continue;
            }

            // Any dataset in the snapshot or in progress gets a pending DELETION row. Its id is
            // kept so its records can be marked below.
            long datasetId = pendingDatasetsTable.upsert(datasetName, SyncContract.Datasets.PendingAction.DELETION);
            result.put(datasetName, datasetId);
        }

        return result;
    }

    private void insertOrUpdatePendingRecords(SQLiteDatabaseWrapper db, Map<String, Long> nameToSnapshotDatasetID,
        Map<String, Long> nameToPendingDatasetID) {

        // Clearing these first means each dataset ends up with only the deletion records written
        // below, not earlier pending edits.
        for (long datasetId: nameToPendingDatasetID.values()) {
            // Delete any Pending Records which might have been inserted
            PendingRecordsTable pendingRecordsTable = new PendingRecordsTable(db, datasetId);
            pendingRecordsTable.deleteAll();
        }

        // Every dataset in the snapshot map also received a pending row above, so the lookup below
        // finds its pending dataset id.
        for (Map.Entry<String, Long> dataset : nameToSnapshotDatasetID.entrySet()) {
            Long pendingDatasetId = nameToPendingDatasetID.get(dataset.getKey());

            SnapshotRecordsTable snapshotRecordsTable = new SnapshotRecordsTable(db, dataset.getValue());

            Map<String, Record> records = snapshotRecordsTable.getRecords();

            markRecordsAsDeleted(db, pendingDatasetId, records);
        }
    }

    private void markRecordsAsDeleted(SQLiteDatabaseWrapper db, Long pendingDatasetId, Map<String, Record> records) {
        //update date at the moment of deletion
        String updateTime =  TimeUtils.getCurrentUTCTime("yyyy-MM-dd'T'HH:mm:ss'Z'");
        PendingRecordsTable pendingRecordsTable = new PendingRecordsTable(db, pendingDatasetId);
        for (Record record: records.values()) {
            // The records from getRecords are changed in place before being written as deleted.
            record.setLastUpdatedTime(updateTime);
            pendingRecordsTable.upsertAsDeleted(record);
        }
    }

    private Map<String, Long> getSnapshotDatasetIDs(SQLiteDatabaseWrapper db, long namespaceId) {
        SnapshotDatasetsTable table = new SnapshotDatasetsTable(db, mNamespace, namespaceId);
        return table.getDatasetsIDs(mDatasets);
    }
}
