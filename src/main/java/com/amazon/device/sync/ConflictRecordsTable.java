package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.whispersync.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * CRUD manager for {@link Record}s in the Conflict Datasets.
 *
 * Note that the creation/update of {@link Record}s in the Conflict Datasets is always considered
 * an "Upsert" operation - we never just Update or Insert individually.
 */
class ConflictRecordsTable extends RecordsTable {
    /**
     * Conflict records for all datasets live in one table. Rows are scoped by the
     * snapshot_dataset_id column.
     */
    private static final String TABLE_NAME = SyncContract.Records.CONFLICT_TABLE_NAME;

    public ConflictRecordsTable(SQLiteDatabaseWrapper db, long datasetId) {
        super(db, datasetId);
    }

    /**
     * Update or insert a {@link Record} from a Snapshot Dataset into its corresponding
     * Conflict Dataset.
     *
     * @param conflictRecord the conflicted {@link Record}
     * @param snapshotRecordId the primary key of the the snapshot {@link Record}
     *
     * @return the primary key of the relevant Conflict Dataset {@link Record}
     */
    public long upsert(Record conflictRecord, long snapshotRecordId) {
        // The row links back to its snapshot record through snapshot_record_id. The upsert matches
        // on the record key within this dataset.
        ContentValues values = createConflictRow(conflictRecord, snapshotRecordId);
        return upsertRecordRow(values, conflictRecord.getKey());
    }

    private ContentValues createConflictRow(Record record, long snapshotRecordId) {
        ContentValues values = createRecordRow(record);
        values.put("snapshot_record_id", snapshotRecordId);
        return values;
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    protected String getValueColumnName() {
        return "record_conflicted_client_value";
    }

    @Override
    protected String getDatasetIdColumnName() {
        // In this table the dataset id refers to the snapshot dataset the conflict belongs to.
        return "snapshot_dataset_id";
    }

    @Override
    protected ContentValues createRecordRow(Record record) {
        ContentValues values = new ContentValues();
        // createRecordRow does not include snapshot_record_id; only createConflictRow adds it.
        values.put(getDatasetIdColumnName(), mDatasetId);
        values.put("record_key", record.getKey());
        values.put(getValueColumnName(), record.getValue());
        values.put("is_deleted", record.isIsDeleted());
        return values;
    }

    @Override
    protected Record createRecord(Cursor cursor) {
        // Only the key, value and deletion flag are restored. Other Record fields keep their
        // defaults.
        Record record = new Record();

        String key = DBHelpers.getString(cursor, "record_key");
        String value = DBHelpers.getString(cursor, getValueColumnName());
        boolean isDeleted = DBHelpers.getBool(cursor, "is_deleted");
        record.setKey(key);
        record.setValue(value);
        record.setIsDeleted(isDeleted);
        return record;
    }

    /**
     * Bulk-delete all conflict {@link Record}s with the given snapshot record IDs.
     */
    public static void dropWithSnapshotRecordIDs(final SQLiteDatabaseWrapper db,
            final Collection<Long> snapshotRecordIDs) {

        final String columnName = "snapshot_record_id";

        dropConflicts(db, columnName, snapshotRecordIDs);
    }

    /**
     * This deletes across every dataset, not just one, matching on columnName. An empty collection
     * does nothing, so no "IN ()" statement is ever built. It runs inside whatever transaction the
     * caller has open.
     */
    public static void dropConflicts(final SQLiteDatabaseWrapper db,
            final String columnName, final Collection<Long> idsToDrop) {

        if (!idsToDrop.isEmpty()) {
            // The ids are turned into strings because delete binds its arguments as a String
            // array.
            final List<String> ids = new ArrayList<String>(idsToDrop.size());
            for (long id: idsToDrop) {
                ids.add(String.valueOf(id));
            }
            // Batching keeps the number of placeholders in each statement within
            // MAX_KEYS_IN_RECORDS_SQL. For example, 2,500 ids with a limit of 1,000 produce three
            // deletes of 1,000, 1,000 and 500.
            Collection<Collection<String>> batches = StaticUtils.splitCollection(ids,
                    MAX_KEYS_IN_RECORDS_SQL.getValue());
            for (Collection<String> batch : batches) {
                String in = generateINStatementPlaceholders(batch.size());
                String where = String.format("%s IN (%s)", columnName, in);

                db.delete(
                        TABLE_NAME,
                        where,
                        batch.toArray(new String[batch.size()])
                        );
            }
        }
    }
}
