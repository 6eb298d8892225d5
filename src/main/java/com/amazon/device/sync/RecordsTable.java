/*
 * Holds the record lookup, upsert, query and batched delete shared by the records tables, each
 * scoped to one dataset id. Subclasses supply the table name, the dataset id column, how a Record
 * becomes a row and how a cursor row becomes a Record. Every statement here binds mDatasetId first
 * and then any caller arguments in order. Deletes by key are split into batches so that one
 * statement never binds more keys than the setting allows.
 */
package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.whispersync.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Common base of the records tables: the rows of one dataset, keyed by record key.
 */
abstract class RecordsTable {
    /**
     * The most keys bound in one "IN (...)" statement.
     */
    static final SettingInteger MAX_KEYS_IN_RECORDS_SQL = new SettingInteger(SettingsNamespace.DeviceGlobal,
            "com.amazon.device.sync.MAX_KEYS_IN_RECORDS_SQL", 500);

    protected final SQLiteDatabaseWrapper mDb;
    /**
     * The dataset row id that every statement binds as its first argument.
     */
    protected final long mDatasetId;

    protected RecordsTable(final SQLiteDatabaseWrapper db, final long datasetId) {
        mDb = db;
        mDatasetId = datasetId;
    }

    protected abstract String getTableName();

    protected abstract String getValueColumnName();

    protected abstract String getDatasetIdColumnName();

    protected abstract ContentValues createRecordRow(Record record);

    protected abstract Record createRecord(Cursor cursor);

    /**
     * @return every record of this dataset, by key
     */
    public Map<String, Record> getRecords() {
        // A null condition adds no clause, so only the dataset filter applies.
        return queryRecords(null, new String[0]);
    }

    /**
     * Deletes the records of this dataset with the given keys.
     */
    public void bulkDelete(final Set<String> keys) {
        // With no extra condition, any row of the dataset with a listed key is deleted, whoever
        // holds it.
        deleteByKeys(keys, null, new String[0]);
    }

    /**
     * Updates the row of this dataset with the record key, or inserts it.
     *
     * @return the row id
     */
    protected long upsertRecordRow(final ContentValues row, final String recordKey) {
        // The key is matched within this dataset only, so the same key in another dataset is a
        // separate row. The lookup and the write are two statements.
        final long id = getRowId(recordKey);
        if (id == SyncDb.NOT_EXIST_ID) {
            return mDb.insertOrThrow(getTableName(), null, row);
        }
        // Updates by row id with the full row, so every column the subclass put is overwritten.
        mDb.update(getTableName(), row, SyncContract.Records.ID + " = ?", new String[] {String.valueOf(id)});
        return id;
    }

    private long getRowId(final String recordKey) {
        final Cursor cursor = mDb.rawQuery(String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?",
                SyncContract.Records.ID, getTableName(), getDatasetIdColumnName(), SyncContract.Records.KEY),
                new String[] {String.valueOf(mDatasetId), recordKey});
        try {
            // Takes the first matching row; a key with no row gives SyncDb.NOT_EXIST_ID.
            return cursor.moveToFirst() ? cursor.getLong(0) : SyncDb.NOT_EXIST_ID;
        } finally {
            cursor.close();
        }
    }

    /**
     * The records of this dataset that also match the condition (if any) with its arguments.
     */
    protected Map<String, Record> queryRecords(final String condition, final String[] args) {
        final List<String> allArgs = new ArrayList<String>();
        // The dataset id is always the first placeholder, so the condition's placeholders follow
        // it in the order of args.
        allArgs.add(String.valueOf(mDatasetId));
        for (String arg : args) {
            allArgs.add(arg);
        }
        // For condition "x = ?", table t and dataset column d, the SQL is SELECT * FROM t WHERE d
        // = ? AND x = ?; a null condition ends after d = ?.
        final Cursor cursor = mDb.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?%s", getTableName(),
                getDatasetIdColumnName(), condition == null ? "" : " AND " + condition),
                allArgs.toArray(new String[allArgs.size()]));
        final Map<String, Record> records = new HashMap<String, Record>();
        try {
            while (cursor.moveToNext()) {
                final Record record = createRecord(cursor);
                // Keyed by record key, so a later row with the same key replaces an earlier one.
                records.put(record.getKey(), record);
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * Deletes the rows of this dataset whose key is among keys and that match the condition (if
     * any), in batches of at most MAX_KEYS_IN_RECORDS_SQL keys. No keys delete nothing.
     */
    protected void deleteByKeys(final Collection<String> keys, final String condition, final String[] args) {
        // Each batch is its own DELETE, so the batches commit together only inside a caller's
        // transaction.
        for (Collection<String> batch : StaticUtils.splitCollection(keys, MAX_KEYS_IN_RECORDS_SQL.getValue())) {
            final List<String> allArgs = new ArrayList<String>();
            allArgs.add(String.valueOf(mDatasetId));
            for (String arg : args) {
                allArgs.add(arg);
            }
            // Argument order must match the SQL: dataset id, then condition arguments, then the
            // batch keys for the IN list. For two keys and condition "op = ?" with argument 7, the
            // SQL is d = ? AND op = ? AND key IN (?, ?), bound with [dataset id, 7, k1, k2].
            allArgs.addAll(batch);
            mDb.delete(getTableName(), String.format("%s = ?%s AND %s IN (%s)", getDatasetIdColumnName(),
                    condition == null ? "" : " AND " + condition, SyncContract.Records.KEY,
                    generateINStatementPlaceholders(batch.size())),
                    allArgs.toArray(new String[allArgs.size()]));
        }
    }

    /**
     * @return "?, ?, ?" for a count of 3
     */
    static String generateINStatementPlaceholders(final int count) {
        final StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The first slot is a bare ? and later ones add ", ?", so there is no leading comma; a
            // count of 0 gives an empty string.
            placeholders.append(i == 0 ? "?" : ", ?");
        }
        return placeholders.toString();
    }
}
