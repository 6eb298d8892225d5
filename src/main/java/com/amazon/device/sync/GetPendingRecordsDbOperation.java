/*
 * Collects the pending records of one dataset that no operation has claimed yet, and claims them
 * for a sync operation. A single transaction resolves or creates the namespace id, looks up the
 * dataset's ids, reads the unclaimed pending records, and marks them in progress under
 * mOperationId. The map of records is returned.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Record;

import java.util.Collections;
import java.util.Map;

/**
 * Fetches pending records for a dataset.
 *
 */
final class GetPendingRecordsDbOperation {

    private final Context mContext;
    private final String mAccountId;
    private final String mNamespace;
    private final String mDatasetName;
    private final int mOperationId;

    /**
     * Create a new instance of this operation.
     * @param context Relevant android context
     * @param accountId Local account identifier
     * @param namespace The namespace for the update
     * @param datasetName The dataset to update
     * @param operationId Sync operation id
     */
    public GetPendingRecordsDbOperation(Context context, String accountId, String namespace, String datasetName, int operationId) {
        this.mContext = context;
        this.mAccountId = accountId;
        this.mNamespace = namespace;
        this.mDatasetName = datasetName;
        this.mOperationId = operationId;
    }

    public Map<String, Record> execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    /**
     * Reading and marking share one transaction, so an exception before setTransactionSuccessful
     * undoes both together.
     */
    private Map<String, Record> executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);
            long snapshotDatasetId = SnapshotDatasetsTable.getId(db, mNamespace, namespaceId, mDatasetName);
            long pendingDatasetId = PendingDatasetsTable.getId(db, mNamespace, namespaceId, mDatasetName);
            Map<String, Record> modified = getPendingRecords(db, snapshotDatasetId, pendingDatasetId);
            db.setTransactionSuccessful();
            return modified;
        } finally {
            db.endTransaction();
        }
    }

    private Map<String, Record> getPendingRecords(SQLiteDatabaseWrapper db, long snapshotDatasetId, long pendingDatasetId) {
        // When no pending dataset exists for the name, an immutable empty map is returned and
        // nothing is marked.
        if (!SyncDb.isDatasetExist(pendingDatasetId)) {
            return Collections.emptyMap();
        }
        PendingRecordsTable pendingRecordsTable = new PendingRecordsTable(db, pendingDatasetId);
        Map<String, Record> pendingRecords = pendingRecordsTable.getRecordsNotMarkedAsInProgress();
        // An empty result skips the marking call. Otherwise the returned key set is marked, so
        // exactly the handed-back records are claimed.
        if (!pendingRecords.isEmpty()) {
            pendingRecordsTable.markRecordsAsInProgress(pendingRecords.keySet(), mOperationId);
        }
        return pendingRecords;
    }
}
