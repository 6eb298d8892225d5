/*
 * Maps a namespace string to its row id in the namespaces table, creating the row the first time
 * the namespace is seen. The instance method uses the database handle given at construction. The
 * static form serves callers that already hold a handle, such as one inside an open transaction.
 * The lookup runs before the insert, so repeated calls for one name return the same id.
 */
package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * The table of namespaces; each row gives a namespace its id.
 */
final class NamespacesTable {
    private final SQLiteDatabaseWrapper mDb;

    public NamespacesTable(final SQLiteDatabaseWrapper db) {
        mDb = db;
    }

    public long getIdOrCreate(final String namespace) {
        return getIdOrCreate(mDb, namespace);
    }

    /**
     * @return the id of the namespace, inserting a row for it if there is none
     */
    public static long getIdOrCreate(final SQLiteDatabaseWrapper db, final String namespace) {
        final Cursor cursor = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = ?",
                SyncContract.Namespaces.ID, SyncContract.Namespaces.TABLE_NAME, SyncContract.Namespaces.NAMESPACE),
                new String[] {namespace});
        try {
            // Only the first column of the first matching row is read, and the cursor is closed
            // before any insert runs.
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }

        final ContentValues row = new ContentValues();
        row.put(SyncContract.Namespaces.NAMESPACE, namespace);
        return db.insertOrThrow(SyncContract.Namespaces.TABLE_NAME, null, row);
    }
}
