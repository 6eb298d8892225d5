/*
 * Loads one dataset's records for an account and namespace by combining three sources: synced
 * snapshot records, local pending records and stored conflicts. executeWithDB reads the tables
 * inside one transaction. After the transaction ends, it overlays the pending records onto the
 * snapshot to form the base view, keeps the pending keys separately, and pairs each conflict
 * record with the snapshot record that has the same key. execute wraps this by opening and closing
 * the account database.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Record;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Utility class for loading dataset's records from local DB.
 */
final class LoadRecordsDbOperation {

    private final Context mContext;

    private final String mAccountId;

    private final String mNamespace;

    private final String mDataset;

    /**
     * @param context The context of this operation.
     * @param accountId The id of the account owning dataset.
     * @param namespace The namespace owning dataset.
     * @param dataset The name of a dataset to load records from.
     */
    public LoadRecordsDbOperation(final Context context,
                                  final String accountId,
                                  final String namespace,
                                  final String dataset) {
        mContext = context;
        mAccountId = accountId;
        mNamespace = namespace;
        mDataset = dataset;
    }

    /**
     * @return Container with cached records from given dataset.
     */
    public CachedRecords execute() {
        // If executeWithDB throws, the exception propagates out of execute after the database is
        // closed, and this null is never returned.
        CachedRecords result = null;

        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            result = executeWithDB(db);
        } finally {
            db.close();
        }

        return result;
    }

    /**
     * Callers that already hold an open database can call this directly; the method ends its own
     * transaction but never closes db.
     */
    public CachedRecords executeWithDB(final SQLiteDatabaseWrapper db) {
        // The empty defaults apply when the dataset exists on only one side. Nothing writes to
        // these maps, because the merge copies the snapshot map before changing it.
        Map<String, Record> snapshotRecords = Collections.<String, Record> emptyMap();
        Map<String, Conflict<Entry<String, String>>> conflictedRecords = Collections.emptyMap();
        Map<String, Record> pendingRecords = Collections.<String, Record> emptyMap();

        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);
            // Snapshot and pending datasets are looked up separately by name, and
            // SyncDb.isDatasetExist decides from each returned id whether a row was found.
            long datasetId = SnapshotDatasetsTable.getId(db, mNamespace, namespaceId, mDataset);
            long pendingDatasetId = PendingDatasetsTable.getId(db, mNamespace, namespaceId, mDataset);

            // A dataset that exists only as a snapshot or only as pending still loads; the load
            // fails only when both lookups miss.
            if (!SyncDb.isDatasetExist(datasetId) && !SyncDb.isDatasetExist(pendingDatasetId)) {
                throw new ResourceNotAvailableException();
            }

            if (SyncDb.isDatasetExist(datasetId)) {
                SnapshotRecordsTable recordsTable = new SnapshotRecordsTable(db, datasetId);
                snapshotRecords = recordsTable.getRecords();

                // Conflicts are read only for a snapshot dataset, because each conflict is paired
                // with the snapshot record that has the same key.
                ConflictRecordsTable conflictsTable = new ConflictRecordsTable(db, datasetId);
                conflictedRecords = constructConflicts(
                        snapshotRecords, conflictsTable.getRecords());
            }

            if (SyncDb.isDatasetExist(pendingDatasetId)) {
                PendingRecordsTable pendingRecordsTable = new PendingRecordsTable(db, pendingDatasetId);
                pendingRecords = pendingRecordsTable.getRecords();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The merge works only on in-memory maps, so it runs after the transaction has ended.
        Map<String, Record> baseRecords = mergeSnapshotAndPendingRecords(snapshotRecords, pendingRecords);

        // The pending key set also contains the keys of pending deletions, so a key can appear
        // among the pending keys while being absent from the base records.
        return new CachedRecords(baseRecords, pendingRecords.keySet(), conflictedRecords);
    }

    /**
     * Pending records override the snapshot key by key. For example, snapshot {a:1, b:2} with
     * pending {a deleted, b:3} becomes {b:3}: the copy starts as {a:1, b:2}, a is removed and b is
     * replaced.
     */
    private Map<String, Record> mergeSnapshotAndPendingRecords(final Map<String, Record> snapshotRecords,
                                                               final Map<String, Record> pendingRecords) {
        // The merge works on a copy, so the map returned for the snapshot table is left unchanged.
        Map<String, Record> baseRecords = new HashMap<String, Record>(snapshotRecords);
        for (Record pendingRecord : pendingRecords.values()) {
            if (pendingRecord.isIsDeleted()) {
                baseRecords.remove(pendingRecord.getKey());
                continue;
            }

            baseRecords.put(pendingRecord.getKey(), pendingRecord);
        }

        return baseRecords;
    }

    /*
     * Create list of conflicts from list of snapshot and conflict records.
     */
    private Map<String, Conflict<Entry<String, String>>> constructConflicts(final Map<String, Record> snapshots,
                                                                            final Map<String, Record> conflictRecords) {
        Map<String, Conflict<Entry<String, String>>> conflicts = new HashMap<String, Conflict<Entry<String, String>>>();

        for (Record conflictRecord : conflictRecords.values()) {
            Record snapshotRecord = snapshots.get(conflictRecord.getKey());

            // Stores the conflict side first and the snapshot side second, each with its own
            // deleted flag.
            Conflict<Entry<String, String>> conflict = new Conflict<Entry<String, String>>(
                    constructConflictEntryFromRecord(conflictRecord),
                    conflictRecord.isIsDeleted(),
                    constructConflictEntryFromRecord(snapshotRecord),
                    snapshotRecord.isIsDeleted());
            conflicts.put(conflictRecord.getKey(), conflict);
        }

        return conflicts;
    }

    /**
     * Presents a record as a read-only key/value entry. A deleted record reports a null value, so
     * it equals any entry with the same key and a null value.
     */
    private Entry<String, String> constructConflictEntryFromRecord(final Record record) {
        return new Entry<String, String>() {
            @Override
            public String getKey() {
                return record.getKey();
            }

            @Override
            public String getValue() {
                return record.isIsDeleted() ? null : record.getValue();
            }

            @Override
            public String setValue(final String value) {
                // The value of a conflict entry cannot be changed through this view.
                throw new UnsupportedOperationException("Open the syncableStringMap to resolve the conflict.");
            }

            @Override
            public boolean equals(final Object another) {
                boolean result = false;

                if (another instanceof Entry) {
                    @SuppressWarnings("unchecked")
                    Entry<String, String> anotherEntry = (Entry<String, String>) another;
                    if (getKey().equals(anotherEntry.getKey())) {
                        if (getValue() == null) {
                            result = (anotherEntry.getValue() == null);
                        } else {
                            result = getValue().equals(anotherEntry.getValue());
                        }
                    }
                }

                return result;
            }

            // Uses the same two fields as equals, so equal entries hash alike. For example, for
            // key "k" (hash 107) with a null value: (67 + 107) * 67 + 0 = 11658.
            @Override
            public int hashCode() {
                final int prime = 67;
                int result = prime + getKey().hashCode();
                result = result * prime + (getValue() == null ? 0 : getValue().hashCode());
                return result;
            }
        };
    }

    /**
     * Returned by executeWithDB. The getters hand back the exact map and set objects passed to the
     * constructor, without copying them.
     */
    static final class CachedRecords {
        private final Map<String, Record> mBaseRecords;
        private final Set<String> mPendingRecordKeys;
        private final Map<String, Conflict<Entry<String, String>>> mConflicts;

        private CachedRecords(final Map<String, Record> baseRecords,
                              final Set<String> pendingRecordKeys,
                              final Map<String, Conflict<Entry<String, String>>> conflicts) {
            mBaseRecords = baseRecords;
            mPendingRecordKeys = pendingRecordKeys;
            mConflicts = conflicts;
        }

        public Map<String, Record> getBaseRecords() {
            return mBaseRecords;
        }

        public Set<String> getPendingRecordKeys() {
            return mPendingRecordKeys;
        }

        public Map<String, Conflict<Entry<String, String>>> getConflictedRecords() {
            return mConflicts;
        }
    }
}
