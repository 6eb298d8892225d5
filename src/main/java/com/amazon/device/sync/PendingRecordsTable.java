/*
 * Stores the records changed locally for one pending dataset, identified by the dataset row id
 * given at construction, and hands them to uploads. Lookups, queries and batched deletes come from
 * RecordsTable, which this class drives by supplying its table and column names and its row
 * mapping. An upload reads the rows held by no operation, claims them with
 * markRecordsAsInProgress, and afterwards either removes the sent ones with bulkDeleteByOpId or
 * frees them with markRecordsAsNotInProgressByOpId. Every local write resets the operation id, so
 * a change made during an upload outlives it.
 */
package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Record;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The table of records changed locally and not yet uploaded. A removal is kept as a deleted record.
 * A row belongs to an upload while its operation_id is that operation's id.
 */
final class PendingRecordsTable extends RecordsTable {
    private static final String TABLE_NAME = SyncContract.Records.PENDING_TABLE_NAME;

    public PendingRecordsTable(final SQLiteDatabaseWrapper db, final long pendingDatasetId) {
        super(db, pendingDatasetId);
    }

    /**
     * Frees the records of every dataset that the operation holds.
     */
    public static void markRecordsAsNotInProgressByOpId(final SQLiteDatabaseWrapper db, final int operationId) {
        // Matches the operation id across all pending datasets. Rows rewritten since the claim
        // already carry NOT_IN_PROGRESS and are not touched.
        db.update(TABLE_NAME, notInProgress(), SyncContract.Records.OPERATION_ID + " = ?",
                new String[] {String.valueOf(operationId)});
    }

    public static void markAllRecordsAsNotInProgress(final SQLiteDatabaseWrapper db) {
        // Has no where clause, so every record of every dataset is released.
        db.update(TABLE_NAME, notInProgress(), null, null);
    }

    /**
     * Reads the record of the cursor's current row.
     */
    public static Record createPendingRecord(final Cursor cursor) {
        final Record record = new Record();
        // Reads columns by name through DBHelpers, so the cursor must include all five, as the
        // SELECT * in queryRecords does.
        record.setKey(DBHelpers.getString(cursor, SyncContract.Records.KEY));
        record.setValue(DBHelpers.getString(cursor, SyncContract.Records.VALUE));
        record.setServerSyncCount(DBHelpers.getLong(cursor, SyncContract.Records.SERVER_SYNC_COUNT));
        record.setLastUpdatedTime(DBHelpers.getString(cursor, SyncContract.Records.LAST_UPDATED_UTC_TIME));
        record.setIsDeleted(DBHelpers.getBool(cursor, SyncContract.Records.DELETED));
        return record;
    }

    /**
     * Writes local changes. A rewritten row leaves any upload holding it, so the upload's end does
     * not drop the newer change.
     */
    public void bulkUpsert(final Collection<Record> records) {
        for (final Record record : records) {
            // Each record is its own lookup and write keyed by record key. If a key appears twice
            // in the collection, the last record's values remain.
            upsertRecordRow(createRecordRow(record), record.getKey());
        }
    }

    public void upsertAsDeleted(final Record record) {
        final ContentValues row = createRecordRow(record);
        // Overrides whatever deleted flag the record carries, so the row is kept as a removal to
        // upload.
        row.put(SyncContract.Records.DELETED, true);
        upsertRecordRow(row, record.getKey());
    }

    public void deleteAll() {
        // Removes every pending record of this dataset, whether or not an operation holds it.
        mDb.delete(TABLE_NAME, getDatasetIdColumnName() + " = ?", new String[] {String.valueOf(mDatasetId)});
    }

    public Map<String, Record> getRecordsNotMarkedAsInProgress() {
        // Only rows that no upload holds are returned, so a record claimed by a running operation
        // is not handed out twice.
        return queryRecords(SyncContract.Records.OPERATION_ID + " = ?",
                new String[] {String.valueOf(SyncContract.Records.NOT_IN_PROGRESS)});
    }

    public void markRecordsAsInProgress(final Set<String> keys, final int operationId) {
        final ContentValues values = new ContentValues();
        values.put(SyncContract.Records.OPERATION_ID, operationId);
        for (final String key : keys) {
            // Matches dataset and key only. A key with no row is skipped, and a row already held
            // by another operation is taken over.
            mDb.update(TABLE_NAME, values, String.format("%s = ? AND %s = ?", getDatasetIdColumnName(),
                    SyncContract.Records.KEY), new String[] {String.valueOf(mDatasetId), key});
        }
    }

    /**
     * Deletes the records with these keys that the operation still holds.
     */
    public void bulkDeleteByOpId(final List<String> keys, final int operationId) {
        // The extra condition keeps any row rewritten after the claim, because createRecordRow
        // reset its operation id. For example, key k claimed by operation 7 and then edited
        // carries NOT_IN_PROGRESS and survives bulkDeleteByOpId([k], 7).
        deleteByKeys(keys, SyncContract.Records.OPERATION_ID + " = ?", new String[] {String.valueOf(operationId)});
    }

    public void deleteRecordsPendingDeletion() {
        // Drops every removal row of this dataset, whatever its operation id.
        mDb.delete(TABLE_NAME, String.format("%s = ? AND %s = 1", getDatasetIdColumnName(),
                SyncContract.Records.DELETED), new String[] {String.valueOf(mDatasetId)});
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getValueColumnName() {
        return SyncContract.Records.VALUE;
    }

    @Override
    protected String getDatasetIdColumnName() {
        return SyncContract.Records.PENDING_DATASET_ID;
    }

    @Override
    protected ContentValues createRecordRow(final Record record) {
        final ContentValues row = new ContentValues();
        row.put(getDatasetIdColumnName(), mDatasetId);
        row.put(SyncContract.Records.KEY, record.getKey());
        row.put(getValueColumnName(), record.getValue());
        row.put(SyncContract.Records.SERVER_SYNC_COUNT, record.getServerSyncCount());
        row.put(SyncContract.Records.LAST_UPDATED_UTC_TIME, record.getLastUpdatedTime());
        row.put(SyncContract.Records.DELETED, record.isIsDeleted());
        // Every write clears the claim, which is what lets bulkDeleteByOpId and
        // markRecordsAsNotInProgressByOpId skip rows changed during an upload.
        row.put(SyncContract.Records.OPERATION_ID, SyncContract.Records.NOT_IN_PROGRESS);
        return row;
    }

    @Override
    protected Record createRecord(final Cursor cursor) {
        return createPendingRecord(cursor);
    }

    private static ContentValues notInProgress() {
        final ContentValues values = new ContentValues();
        values.put(SyncContract.Records.OPERATION_ID, SyncContract.Records.NOT_IN_PROGRESS);
        return values;
    }
}
