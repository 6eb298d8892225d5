/*
 * Writes one page of server records for a dataset into the local snapshot and then tells listeners
 * which values a user would see as changed. execute opens the account database, first captures the
 * currently known records, then in one transaction upserts the deleted and the new or modified
 * records, drops conflict rows that now match the server, and stores the paging links. Change
 * notification runs after the transaction ends and compares the incoming records with the state
 * captured before the writes, so the capture must come first.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.Change.Type;
import com.amazon.device.sync.LoadRecordsDbOperation.CachedRecords;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.whispersync.GetRecordsLinks;
import com.amazon.whispersync.Record;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Save records fetched from the server to the local snapshot and deletes any 
 * conflict records whose values match the server values. Also marks the dataset 
 * as downloaded if there is no more records to download.
 */

final class SaveFetchedRecordsDbOperation {
    private final Context mContext;
    private final String mAccountId;
    private final DatasetRPC mDatasetRPC;
    private final Set<Record> mDeletedRecords;
    private final Set<Record> mNewOrModifiedRecords;
    private final GetRecordsLinks mLinks;
    
    /**
     * State of the dataset before this operation writes anything, holding base records by key and
     * the keys with pending local edits; it stays null until execute runs and is read by
     * notifyAboutChanges.
     */
    private CachedRecords mKnownRecords;
    
    public SaveFetchedRecordsDbOperation(Context context, String accountId, 
            DatasetRPC datasetRPC, Set<Record> deletedRecords, 
            Set<Record> newOrModifiedRecords, GetRecordsLinks links) {
        mContext = context;
        mAccountId = accountId;
        mDatasetRPC = datasetRPC;
        mDeletedRecords = deletedRecords;
        mNewOrModifiedRecords = newOrModifiedRecords;
        mLinks = links;
    }
    
    public void execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            // Known records must be read before executeWithDB upserts, otherwise the comparison in
            // notifyAboutChanges would see the newly written values instead of the previous ones.
            populateKnownRecords(db);
            executeWithDB(db);
        } finally{
            db.close();
        }
    }
    
    private void executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try{
            long namespaceId = NamespacesTable.getIdOrCreate(db, mDatasetRPC.getNamespace());
            long datasetId = SnapshotDatasetsTable.getId(db, mDatasetRPC.getNamespace(), namespaceId, mDatasetRPC.getName());
            SnapshotRecordsTable table = new SnapshotRecordsTable(db, datasetId);
            // Deleted records go through the same bulkUpsert as changed ones, and the returned
            // key-to-id maps of both calls are not used here.
            saveDeleteRecords(table);
            saveNewAndModifiedRecords(table);
            ConflictRecordsTable conflictTable = new ConflictRecordsTable(db, datasetId);
            deleteConflictedValuesWhichMatchServerValues(conflictTable);
            // Links and the downloaded mark are written inside the same transaction, so they
            // commit or roll back together with the records.
            saveToDB(db, mDatasetRPC, namespaceId, mLinks);
            db.setTransactionSuccessful();
        }finally{
            db.endTransaction();
        }
        // Reached only when the transaction block returns normally; if any step throws, no
        // notification is sent.
        notifyAboutChanges();
    }
    
    /**
     * A non-null next link is stored as the records link so the following fetch continues paging;
     * when next is null, the future link is stored and the dataset is marked downloaded. For
     * example, next "p2" stores "p2" and leaves the dataset not downloaded, while next null with
     * future "f" stores "f" and sets the mark.
     */
    private void saveToDB(SQLiteDatabaseWrapper db, DatasetRPC datasetRPC, long namespaceId, GetRecordsLinks links) {
        SnapshotDatasetsTable table = new SnapshotDatasetsTable(db, datasetRPC.getNamespace(), namespaceId);
        table.updateRecordsLink(datasetRPC.getName(), 
                links.getNext() == null ? links.getFuture() : links.getNext());
        table.updateSelfLink(datasetRPC.getName(), links.getDataset());
        if (links.getNext() == null) {
            table.markAsDownloaded(datasetRPC.getName());
        }
    }
    
    private Map<String, Long> saveDeleteRecords(SnapshotRecordsTable table) {
        return table.bulkUpsert(mDeletedRecords);
    }
    
    private Map<String, Long> saveNewAndModifiedRecords(SnapshotRecordsTable table) {
        return table.bulkUpsert(mNewOrModifiedRecords);
    }
    
    /**
     * Reads through the already open handle, outside the write transaction that executeWithDB
     * starts later.
     */
    private void populateKnownRecords(SQLiteDatabaseWrapper db) {
        LoadRecordsDbOperation operation = new LoadRecordsDbOperation(mContext, 
                mAccountId, mDatasetRPC.getNamespace(), mDatasetRPC.getName());
        mKnownRecords = operation.executeWithDB(db);
    }
    
    /**
     * Builds a set of key/value changes, each holding the original entry, the changed entry and a
     * type, and sends them all in one notification call.
     */
    private void notifyAboutChanges() {
        Set<Change<Entry<String, String>>> changes = new HashSet<Change<Entry<String, String>>>();
        for (Record deletedPassedRecord : mDeletedRecords) {
            Record knownRecord = mKnownRecords.getBaseRecords().get(deletedPassedRecord.getKey());
            // A deletion is reported only when the key has no pending local edit and the
            // previously known record exists and was not already deleted.
            if (mKnownRecords.getPendingRecordKeys().contains(deletedPassedRecord.getKey())
                    || knownRecord == null 
                    || knownRecord.isIsDeleted()) {
                //doesn't matter, user can not see the records
                continue;
            }
            
            Entry<String, String> changed = constructEntryFromRecord(deletedPassedRecord);
            Entry<String, String> original = constructEntryFromRecord(
                    mKnownRecords.getBaseRecords().get(deletedPassedRecord.getKey()));
            changes.add(new Change<Entry<String,String>>(original, changed, Type.DELETED));
        }
        
        for (Record newOrChangedPassedRecord: mNewOrModifiedRecords) {
            if (mKnownRecords.getPendingRecordKeys().contains(newOrChangedPassedRecord.getKey())) {
                //doesn't matter, user can not see these records
                continue;
            }
            
            Entry<String, String> changed = constructEntryFromRecord(newOrChangedPassedRecord);
            Record knownRecord = mKnownRecords.getBaseRecords().get(newOrChangedPassedRecord.getKey());
            // With no known record, a placeholder deleted record gives an original entry with this
            // key and a null value, and the change counts as ADDED.
            if (knownRecord == null) {
                Record record = new Record();
                record.setKey(changed.getKey());
                record.setValue(null);
                record.setIsDeleted(true);
                Entry<String, String> original = constructEntryFromRecord(record);
                changes.add(new Change<Entry<String, String>>(original, changed, Type.ADDED));
                continue;
            }
            
            // A known record marked deleted also yields ADDED, and its entry reports a null
            // original value.
            if (knownRecord.isIsDeleted()) {
                Entry<String, String> original = constructEntryFromRecord(knownRecord);
                changes.add(new Change<Entry<String, String>>(original, changed, Type.ADDED));
                continue;
            }
            
            // Equal values produce no change, so re-fetching an unchanged record notifies nothing.
            if (!knownRecord.getValue().equals(newOrChangedPassedRecord.getValue())) {
                Entry<String, String> original = constructEntryFromRecord(knownRecord);
                changes.add(new Change<Entry<String, String>>(original, changed, Type.UPDATED));
            }
        }
        
        // Called even when the change set is empty.
        Notifications.notifyChanges(mAccountId, 
                new SyncableDatasetInfo(
                        mDatasetRPC.getNamespace(), DatasetType.StringMap, mDatasetRPC.getName()), 
                        changes);
    }

    /**
     * Returns a read-only view that reads the record on each call instead of copying it, and
     * reports a null value for a record marked deleted.
     */
    private Entry<String, String> constructEntryFromRecord(final Record record) {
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
            public String setValue(String object) {
                throw new UnsupportedOperationException("Open the syncableStringMap to change the value.");
            }
            
            // Two entries are equal when their keys are equal and both values are null or the
            // values are equal, which lets the change set drop duplicates.
            @Override
            public boolean equals(Object o) {
                boolean equal = false;
                if (o instanceof Entry) {
                    Entry<?, ?> anotherEntry = (Entry<?, ?>)o;
                    if (!getKey().equals(anotherEntry.getKey())){ 
                        equal = false;
                    } else if (getValue()==null){
                        equal = anotherEntry.getValue() == null;
                    } else {
                        equal = getValue().equals(anotherEntry.getValue());
                    }
                }
                return equal;
            }
            
            @Override
            public int hashCode() {
                // For key "a" (hash 97) with a null value, the result is (97 + 61) * 61 = 9638;
                // equal entries always get equal hashes because both methods use key and value.
                int hashCode = getKey().hashCode() + 61;
                hashCode = hashCode * 61 + (getValue()==null ? 0 : getValue().hashCode());
                return hashCode;
            }
        };
    }

    /**
     * A conflict row is removed when the server's new value equals the conflict value. For
     * example, a conflict "blue" with a server "blue" is deleted, but a server "red" keeps it.
     * Only new or modified records are checked, so server deletions never clear conflicts here.
     */
    private void deleteConflictedValuesWhichMatchServerValues(ConflictRecordsTable table) {
        Map<String, Record> conflicts = table.getRecords();
        Set<String> resolved = new HashSet<String>();
        for (Record record: mNewOrModifiedRecords) {
            Record conflict = conflicts.get(record.getKey());
            if (conflict != null && record.getValue().equals(conflict.getValue())) {
                resolved.add(record.getKey());
            }
        }
        table.bulkDelete(resolved);
        
    }
}
