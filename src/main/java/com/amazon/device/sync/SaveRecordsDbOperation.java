/*
 * Stores a client-side diff of records as pending changes for one dataset and clears conflicts for
 * the keys it touches. execute opens the database and runs all steps in one transaction. It
 * requires the pending dataset to exist, upserts the diff's records into the pending records
 * table, and, if a snapshot copy of the dataset exists, deletes conflict rows for every key in the
 * diff.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Record;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Saves records to the local database
 */
final class SaveRecordsDbOperation {

    private final Context mContext;
    private final String mAccountId;
    private final Diff mDiff;

    public SaveRecordsDbOperation(Context context, String accountId, Diff diff) {
        Checks.checkNotNull(context, IllegalArgumentException.class, "Context is required");
        Checks.checkNotNull(accountId, IllegalArgumentException.class, "AccountId is required");
        Checks.checkNotNull(diff, IllegalArgumentException.class, "Diff is required");

        mContext = context;
        mAccountId = accountId;
        mDiff = diff;
    }

    public void execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            executeWithDB(db);
        } finally {
            db.close();
        }

    }

    private void executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mDiff.mNamespace);
            long pendingDatasetId = PendingDatasetsTable.getId(db, mDiff.mNamespace, namespaceId, mDiff.mDatasetName);
            // Throwing here skips setTransactionSuccessful, so nothing from this call commits,
            // including a namespace row created just above.
            if (!SyncDb.isDatasetExist(pendingDatasetId)) {
                throw new ResourceNotAvailableException();
            }
            PendingRecordsTable pendingRecordsTable = createPendingRecordsTable(db, mDiff, namespaceId);
            pendingRecordsTable.bulkUpsert(mDiff.mRecords);

            long snapshotDatasetId = SnapshotDatasetsTable.getId(db, mDiff.mNamespace, namespaceId, mDiff.mDatasetName);
            // Conflict rows are looked up by the snapshot dataset id, so with no snapshot this
            // step is skipped.
            if (SyncDb.isDatasetExist(snapshotDatasetId)) {
                removeCommittedConflicts(db, mDiff.mRecords, snapshotDatasetId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static PendingRecordsTable createPendingRecordsTable(SQLiteDatabaseWrapper db, Diff diff, long namespaceId) {
        // Creates the pending dataset if it does not exist yet,
        // otherwise uses the existing one
        PendingDatasetsTable pendingDatasets = new PendingDatasetsTable(db, diff.mNamespace, namespaceId);
        long pendingDatasetId = pendingDatasets.getId(diff.mDatasetName);
        if (!SyncDb.isDatasetExist(pendingDatasetId)) {
            pendingDatasetId = pendingDatasets.upsert(diff.mDatasetName);
        }

        return new PendingRecordsTable(db, pendingDatasetId);
    }

    /**
     * Every key in the diff counts as resolved whatever its value, because the local write
     * replaces the conflicting one. Duplicate keys collapse in the set, and an empty diff passes
     * an empty set.
     */
    private static void removeCommittedConflicts(SQLiteDatabaseWrapper db, Collection<Record> records, long datasetId) {
        ConflictRecordsTable conflictTable = new ConflictRecordsTable(db, datasetId);
        Set<String> keys = new HashSet<String>();
        for (Record record: records) {
            keys.add(record.getKey());
        }
        conflictTable.bulkDelete(keys);
    }

    /**
     * Holds the namespace, dataset name and records of one save; the outer class reads the fields
     * directly, and the constructor rejects null for any of them.
     */
    static class Diff {
        private final String mNamespace;
        private final String mDatasetName;
        private final Collection<Record> mRecords;

        Diff(String namespace, String datasetName, Collection<Record> records) {
            Checks.checkNotNull(datasetName, IllegalArgumentException.class, "diff dataset name cannot be null");
            Checks.checkNotNull(namespace, IllegalArgumentException.class, "diff namespace cannot be null");
            Checks.checkNotNull(records, IllegalArgumentException.class, "diff records cannot be null");

            mNamespace = namespace;
            mDatasetName = datasetName;
            mRecords = records;
        }
    }
}
