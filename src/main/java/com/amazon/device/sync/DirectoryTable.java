/*
 * Keeps the account's directory links and subscription flag as columns of one row with id 1, read
 * and written one column at a time through the database wrapper. The getters query that row. The
 * setters update it, creating the row the first time any value is written.
 */
package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * The directory table: a single row (_id 1) with the account's directory links and subscription
 * flag. A value not yet written reads as null.
 */
final class DirectoryTable {
    /**
     * Bound as a query argument for reads and updates, and parsed to a long for the insert.
     */
    private static final String ROW_ID = "1";

    private final SQLiteDatabaseWrapper mDb;

    public DirectoryTable(final SQLiteDatabaseWrapper db) {
        mDb = db;
    }

    public String getUpdateUri() {
        return getValue(SyncContract.Directory.DATASETS_UPDATE_URI);
    }

    public void updateDatasetsUpdateUri(final String uri) {
        setValue(SyncContract.Directory.DATASETS_UPDATE_URI, uri);
    }

    public String getDirectorySubscriptionUri() {
        return getValue(SyncContract.Directory.DIRECTORY_SUBSCRIPTION_URI);
    }

    public void updateDirectorySubscriptionUri(final String uri) {
        setValue(SyncContract.Directory.DIRECTORY_SUBSCRIPTION_URI, uri);
    }

    public String getIsSubscribedToDirectory() {
        return getValue(SyncContract.Directory.IS_SUBSCRIBED_TO_DIRECTORY);
    }

    public void updateIsSubscribedToDirectory(final String value) {
        setValue(SyncContract.Directory.IS_SUBSCRIBED_TO_DIRECTORY, value);
    }

    private String getValue(final String column) {
        // The column and table names are formatted into the SQL, while the row id is passed as a
        // bound argument.
        final Cursor cursor = mDb.rawQuery(String.format("SELECT %s FROM %s WHERE %s = ?", column,
                SyncContract.Directory.TABLE_NAME, SyncContract.Directory.ID), new String[] {ROW_ID});
        try {
            // A missing row and a column never written both give null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Updates the row, inserting it first on a new database.
     */
    private void setValue(final String column, final String value) {
        final ContentValues row = new ContentValues();
        row.put(column, value);
        final int updated = mDb.update(SyncContract.Directory.TABLE_NAME, row, SyncContract.Directory.ID + " = ?",
                new String[] {ROW_ID});
        // Zero updated rows means the row does not exist yet. The insert creates it with only this
        // column set, leaving the other columns null until they are written, and insertOrThrow
        // raises if the insert fails.
        if (updated == 0) {
            row.put(SyncContract.Directory.ID, Long.parseLong(ROW_ID));
            mDb.insertOrThrow(SyncContract.Directory.TABLE_NAME, null, row);
        }
    }
}
