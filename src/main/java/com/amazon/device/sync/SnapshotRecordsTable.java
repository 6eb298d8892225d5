package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Record;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the class for the table that holds records that we have confirmed as downloaded from
 * the server.
 */
final class SnapshotRecordsTable extends RecordsTable {
    private static final String TABLE_NAME = SyncContract.Records.SNAPSHOT_TABLE_NAME;
    private static final String DATASET_ID_NAME = SyncContract.Records.SNAPSHOT_DATASET_ID;

    public SnapshotRecordsTable(final SQLiteDatabaseWrapper db, final long datasetId) {
        super(db, datasetId);
    }

    /**
     * This inserts a new downloaded record into the records table or updates it if it's already present.
     * @param record The record.
     * @return The row id of the inserted record.
     */
    public long upsert(final Record record) {
        final ContentValues recordRow = createRecordRow(record);
        // The key is passed separately so that an existing row for it is updated instead of a
        // second one being inserted.
        return upsertRecordRow(recordRow, record.getKey());
    }

    /**
     * This inserts a collection of new downloaded records into the records table.
     * @param records The list of records.
     * @return The ids by key that were used for the upsert.
     */
    public Map<String, Long> bulkUpsert(final Collection<Record> records) {
        // The map goes from record key to row id, and with duplicate keys the
        // last upserted id wins. Each record is upserted on its own, with no transaction opened
        // here.
        final Map<String, Long> keyToIdMap = new HashMap<>();

        for (final Record record : records) {
            final long id = upsert(record);
            keyToIdMap.put(record.getKey(), id);
        }

        return keyToIdMap;
    }

    @Override
    protected ContentValues createRecordRow(final Record record) {
        final ContentValues recordRow = new ContentValues();
        // Every row is tagged with the dataset id given to the constructor.
        recordRow.put(getDatasetIdColumnName(), mDatasetId);
        recordRow.put(SyncContract.Records.KEY, record.getKey());
        recordRow.put(getValueColumnName(), record.getValue());
        recordRow.put(SyncContract.Records.SERVER_SYNC_COUNT, record.getServerSyncCount());
        recordRow.put(SyncContract.Records.DELETED, record.isIsDeleted());
        return recordRow;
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
        return DATASET_ID_NAME;
    }

    @Override
    protected Record createRecord(final Cursor cursor) {
        final Record record = new Record();
        final String key = DBHelpers.getString(cursor, SyncContract.Records.KEY);
        final String value = DBHelpers.getString(cursor, getValueColumnName());
        // The count is written as a long and read back as one.
        final long serverCount = DBHelpers.getLong(cursor, SyncContract.Records.SERVER_SYNC_COUNT);
        final boolean isDeleted = DBHelpers.getBool(cursor, SyncContract.Records.DELETED);
        record.setKey(key);
        record.setValue(value);
        record.setServerSyncCount(serverCount);
        record.setIsDeleted(isDeleted);
        return record;
    }
}
