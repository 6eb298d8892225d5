package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.PostUpdatesLinks;
import com.amazon.whispersync.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This manager updates sync db records with given map of updated records and conflicts.
 * In this implementation, the updated records (saved/resolved/conflicts) are further stored
 * to snapshot db. The pending records which are also included in the updated records would be
 * considered updated (in sync with cloud.) and moved from pending to snapshot table. The other pending
 * records which is not part of the given updated records is still pending. The conflicted records are
 * also stored to conflicts table to keep track of local's conflicted snapshot.
 */
final class SaveUpdatedRecordsDbOperation {

    /**
     * Map of local records to record keys.
     */
    private final Map<String, Record> mSavedRecords;

    private final List<Record> mResolvedRecords;

    /**
     * Map of unresolved conflicted records and conflicted ids.
     */
    private final Map<String, com.amazon.whispersync.Conflict> mConflictedRecords;
    /**
     * Snapshot state as it was before this operation writes to it. reportResolved compares against
     * these values to find the previous value of each resolved record.
     */
    private LoadRecordsDbOperation.CachedRecords mKnownRecords;

    private final int mOperationId;

    /**
     * The links to be persisted.
     */
    private final PostUpdatesLinks mLinks;
    private final String mDatasetName;
    private final String mNamespace;
    private final String mAccountId;
    private final Context mContext;

    /**
     * Constructs.
     *
     * @param savedRecords the local records to save to cloud.
     * @param resolvedRecords the cloud records resolved removed from cloud update.
     * @param conflictedRecords the conflicted records between local and cloud.
     */
    public SaveUpdatedRecordsDbOperation(final Context context, final String accountId,
            final String namespace, final String datasetName,
            final Map<String, Record> savedRecords, final List<Record> resolvedRecords,
            final Map<String, com.amazon.whispersync.Conflict> conflictedRecords,
            final int operationId,
            final PostUpdatesLinks links) {
        this.mContext = context;
        this.mAccountId = accountId;
        this.mNamespace = namespace;
        this.mDatasetName = datasetName;
        this.mSavedRecords = savedRecords;
        this.mResolvedRecords = resolvedRecords;
        this.mConflictedRecords = conflictedRecords;
        this.mOperationId = operationId;
        this.mLinks = links;
    }

    /**
     * The entrance of the transaction.
     */
    public void execute() {
        final SQLiteDatabaseWrapper sqliteWrapper = SyncDb.open(mContext, mAccountId);
        try {
            // This must run before executeWithDB. Once the snapshot is overwritten, reportResolved
            // would compare every resolved record with itself and report nothing.
            populateKnownRecords(sqliteWrapper);
            // Notifications are sent only after the transaction has ended. If it throws, no
            // conflicts or changes are reported.
            Set<String> remainingPendingRecordKeys = executeWithDB(sqliteWrapper);
            reportConflicts(remainingPendingRecordKeys);
            reportResolved(remainingPendingRecordKeys);
        } finally {
            // The database is closed even when the transaction or a notification throws.
            sqliteWrapper.close();
        }
    }

    private void populateKnownRecords(final SQLiteDatabaseWrapper sqliteWrapper) {
        final LoadRecordsDbOperation operation =
                new LoadRecordsDbOperation(mContext, mAccountId, mNamespace, mDatasetName);
        mKnownRecords = operation.executeWithDB(sqliteWrapper);
    }

    private void reportConflicts(final Set<String> remainingPendingRecordKeys) {
        final Set<Conflict<Entry<String, String>>> conflicts = new HashSet<Conflict<Entry<String, String>>>();

        for (final Entry<String, com.amazon.whispersync.Conflict> conflictedRecord : mConflictedRecords.entrySet()) {

            // since the conflicts are received from service, we need to filter those that are not resolved locally.
            if (!remainingPendingRecordKeys.contains(conflictedRecord.getKey())) {

                final boolean isCloudDeleted = conflictedRecord.getValue().getCloud().isIsDeleted();
                final boolean isLocalDeleted = conflictedRecord.getValue().getLocal().isIsDeleted();

                // the local and cloud has to be attached so that the notification can include correct
                // fields (key/value depending on deleted or not)
                final Entry<String, String> localEntry = constructEntryFromRecord(conflictedRecord.getValue().getLocal());
                final Entry<String, String> cloudEntry = constructEntryFromRecord(conflictedRecord.getValue().getCloud());
                conflicts.add(new Conflict<Entry<String, String>>(localEntry, isLocalDeleted, cloudEntry, isCloudDeleted));
            }
        }

        Notifications.notifyConflicts(mAccountId,
                new SyncableDatasetInfo(mNamespace, DatasetType.StringMap, mDatasetName),
                conflicts);
    }

    /**
     * Constructs a map entry type from {@link Record}.
     */
    private Entry<String, String> constructEntryFromRecord(final Record record) {
        // The entry reads the record on every call, so it reflects later changes to that record.
        // Equality uses the key and the visible value. A deleted record has a null value, so two
        // deleted entries with the same key compare equal whatever value they stored.
        return new Entry<String, String>() {
            @Override
            public String getKey() {
                return record.getKey();
            }

            @Override
            public String getValue() {
                // if deleted, value should be null
                return !record.isIsDeleted() ? record.getValue() : null;
            }

            @Override
            public String setValue(final String object) {
                throw new UnsupportedOperationException("Open the syncableStringMap to change the record.");
            }

            @Override
            public boolean equals(final Object object) {
                // getKey() must not be null here, or equals throws NullPointerException.
                return object instanceof Entry
                        && getKey().equals(((Entry<String, String>) object).getKey())
                        && (getValue() == null ?
                                ((Entry<String, String>) object).getValue() == null
                                : getValue().equals(((Entry<String, String>) object).getValue()));
            }

            @Override
            public int hashCode() {
                // Equal entries hash equally because both sides use the same getKey/getValue. For
                // a key hash of 1 and a null value: (1 + 67) * 67 + 0 = 4556.
                return (getKey().hashCode() + 67) * 67 + (getValue() == null ? 0 : getValue().hashCode());
            }
        };
    }

    private Set<String> executeWithDB(final SQLiteDatabaseWrapper sqliteWrapper) {

        Set<String> remainingPendingRecordKeys = null;

        // All snapshot, pending, conflict and link writes share one transaction. If any step
        // throws, setTransactionSuccessful is skipped and endTransaction rolls everything back.
        sqliteWrapper.beginTransaction();
        try {

            final long namespaceId = NamespacesTable.getIdOrCreate(sqliteWrapper, mNamespace);
            final long snapshotDatasetId = SnapshotDatasetsTable.getId(sqliteWrapper, mNamespace, namespaceId, mDatasetName);

            // get and execute in pending dataset table
            PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(sqliteWrapper, mNamespace, namespaceId);
            long pendingDatasetId = pendingDatasetsTable.getId(mDatasetName);
            PendingRecordsTable pendingRecordsTable = new PendingRecordsTable(sqliteWrapper, pendingDatasetId);

            // Updates are the saved records, then the resolved records, then the cloud side of
            // each conflict. The snapshot holds the cloud version of a conflicted key, and its
            // local version goes to the conflicts table. Because conflict keys are always in this
            // list, keyToIds has an id for each of them.
            final List<Record> updates = new ArrayList<>(mSavedRecords.values());
            updates.addAll(mResolvedRecords);
            for (com.amazon.whispersync.Conflict conflict : mConflictedRecords.values()) {
                updates.add(conflict.getCloud());
            }

            // store updated records to snapshot
            final Map<String, Long> keyToIds = storeUpdatedRecordsToSnapshotRecordsTable(sqliteWrapper, snapshotDatasetId, updates);
            // Deletion is scoped to mOperationId. Whatever is left in the pending table afterwards
            // counts as still pending locally. That set decides which conflicts are stored and
            // which conflicts and resolved records are reported.
            removeUpdatedRecordsFromPending(updates, pendingRecordsTable);
            // This is read after the delete and inside the same transaction, so it sees the
            // removal.
            remainingPendingRecordKeys = pendingRecordsTable.getRecords().keySet();

            // store conflicts
            storeConflictedRecordsToConflictRecordsTable(sqliteWrapper, snapshotDatasetId, remainingPendingRecordKeys, keyToIds);

            // update dataset links
            saveToDB(sqliteWrapper, mNamespace, mDatasetName, mLinks);

            sqliteWrapper.setTransactionSuccessful();

        } finally {
            sqliteWrapper.endTransaction();
        }

        // This is null only if the transaction threw, and then this return is never reached.
        return remainingPendingRecordKeys;
    }

    private void reportResolved(final Set<String> remainingPendingRecordKeys) {

        final Set<Change<Entry<String, String>>> changes = new HashSet<Change<Entry<String, String>>>();

        for (final Record resolvedRecord : mResolvedRecords) {
            // since the resolved records are received from service, we need to filter those that are not resolved locally.
            if (!remainingPendingRecordKeys.contains(resolvedRecord.getKey())) {

                final Entry<String, String> changedEntry = constructEntryFromRecord(resolvedRecord);
                final Record knownRecord = mKnownRecords.getBaseRecords().get(resolvedRecord.getKey());

                // resolved records are updates from cloud: added, updated or deleted.

                if (!resolvedRecord.isIsDeleted()) {
                    // A previous entry is built as deleted with a null value, so the notification
                    // shows the key as undefined before the cloud added it.
                    if (knownRecord == null) {
                        // case 1: cloud added the record.
                        // from undefined to the value specified in cloud.
                        final Record previousRecord = new Record();
                        previousRecord.setKey(changedEntry.getKey());
                        previousRecord.setValue(null);
                        previousRecord.setIsDeleted(true);

                        changes.add(new Change<Entry<String, String>>(
                                constructEntryFromRecord(previousRecord),
                                changedEntry, Change.Type.ADDED));

                    } else if (knownRecord.isIsDeleted()) {
                        // case 2: cloud re-added the record to a known delete.
                        final Entry<String, String> originalEntry = constructEntryFromRecord(knownRecord);
                        changes.add(new Change<Entry<String, String>>(originalEntry, changedEntry, Change.Type.ADDED));

                    } else if (!knownRecord.getValue().equals(resolvedRecord.getValue())) {
                        // case 3: cloud updated the record to a different value.
                        // only report different values
                        final Entry<String, String> originalEntry = constructEntryFromRecord(knownRecord);
                        changes.add(new Change<Entry<String, String>>(originalEntry, changedEntry, Change.Type.UPDATED));
                    }
                } else {
                    // Deleting a record that was unknown, or already deleted, is not reported.
                    if (knownRecord != null && !knownRecord.isIsDeleted()) {
                        // case 4: cloud deleted the record.
                        final Entry<String, String> originalEntry = constructEntryFromRecord(knownRecord);
                        changes.add(new Change<Entry<String, String>>(originalEntry, changedEntry, Change.Type.DELETED));
                    }
                }
            }
        }
        Notifications.notifyChanges(mAccountId,
                new SyncableDatasetInfo(mNamespace, DatasetType.StringMap, mDatasetName),
                changes);
    }

    /**
     * store updated records to snapshot records table
     * @param mainWrapper SQLiteDatabaseWrapper
     * @param snapshotDatasetId long
     * @param updatedRecords Record
     * @return Map<String, Long>
     */
    private Map<String, Long> storeUpdatedRecordsToSnapshotRecordsTable(
            final SQLiteDatabaseWrapper mainWrapper,
            final long snapshotDatasetId,
            final List<Record> updatedRecords) {
        // update snapshot records with the updated records
        Map<String, Long> map;
        // A null or empty list writes nothing and returns an empty map.
        if (updatedRecords != null && !updatedRecords.isEmpty()) {
            final SnapshotRecordsTable snapshotRecordsTable
                    = new SnapshotRecordsTable(mainWrapper, snapshotDatasetId);
            map = snapshotRecordsTable.bulkUpsert(updatedRecords);
        } else {
            map = Collections.emptyMap();
        }
        return map;
    }

    private void removeUpdatedRecordsFromPending(final List<Record> updated,
            final PendingRecordsTable pendingRecordsTable) {
        // remove updated records from pending table
        List<String> updatedKeys = new ArrayList<String>(updated.size());
        for (Record record : updated) {
            updatedKeys.add(record.getKey());
        }
        pendingRecordsTable.bulkDeleteByOpId(updatedKeys, mOperationId);
    }

    private void storeConflictedRecordsToConflictRecordsTable(
            final SQLiteDatabaseWrapper mainWrapper,
            final long snapshotDatasetId,
            final Set<String> remainingPendingRecordKeys,
            final Map<String, Long> snapshotKeyToIds) {
        // store mapping between conflicts (local) and their snapshot
        if (mConflictedRecords != null && !mConflictedRecords.isEmpty()) {
            final ConflictRecordsTable conflictRecordsTable
                    = new ConflictRecordsTable(mainWrapper, snapshotDatasetId);
            for (Entry<String, com.amazon.whispersync.Conflict> conflictEntry : mConflictedRecords.entrySet()) {
                final String recordKey = conflictEntry.getKey();
                final com.amazon.whispersync.Conflict conflict = conflictEntry.getValue();
                final Record conflictedRecord = conflict.getLocal();

                // skip conflicts whose keys are still pending locally.
                if (!remainingPendingRecordKeys.contains(recordKey)) {
                    // This unboxing relies on keyToIds holding every conflict key. A missing key
                    // throws NullPointerException and rolls back the whole transaction.
                    long snapshotRecordId = snapshotKeyToIds.get(recordKey);
                    conflictRecordsTable.upsert(conflictedRecord, snapshotRecordId);
                }
            }
        }
    }

    /**
     * persists the links returned by the dataset update.
     */
    private void saveToDB(final SQLiteDatabaseWrapper sqliteWrapper,
            final String namespace,
            final String datasetName,
            final PostUpdatesLinks links) {
        final long namespaceId = NamespacesTable
                .getIdOrCreate(sqliteWrapper, namespace);
        final DirectoryTable directoryTable = new DirectoryTable(sqliteWrapper);
        // links must not be null. It supplies the directory, records and dataset links stored
        // below.
        directoryTable.updateDatasetsUpdateUri(links.getDirectory());

        final SnapshotDatasetsTable snapshotDatasetsTable = new SnapshotDatasetsTable(
                sqliteWrapper,
                namespace,
                namespaceId);
        snapshotDatasetsTable.updateRecordsLink(datasetName, links.getRecords());
        snapshotDatasetsTable.updateSelfLink(datasetName, links.getDataset());
    }
}
