/*
 * Delegates each database call to the wrapped SQLiteDatabase. Only close() adds behaviour, giving
 * the owner's reference back at most once.
 */
package com.amazon.dcp.framework;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Wraps an open SQLiteDatabase. A wrapper handed out by RefCountedSQLiteOpenHelper.getWritableDatabase
 * holds one reference on its helper, which close() gives back; a wrapper for the helper's own
 * callbacks (onCreate, onUpgrade, onOpen) holds none and its close() does nothing.
 */
public class SQLiteDatabaseWrapper {
    private final SQLiteDatabase mDb;
    /**
     * Null for wrappers made for the helper's own callbacks.
     */
    private final RefCountedSQLiteOpenHelper mOwner;
    /**
     * Guarded by this and set once, by the first close.
     */
    private boolean mClosed;

    /*package*/ SQLiteDatabaseWrapper(final SQLiteDatabase db, final RefCountedSQLiteOpenHelper owner) {
        mDb = db;
        mOwner = owner;
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public void execSQL(final String sql) {
        mDb.execSQL(sql);
    }

    public void execSQL(final String sql, final Object[] bindArgs) {
        mDb.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        return mDb.rawQuery(sql, selectionArgs);
    }

    public long insertOrThrow(final String table, final String nullColumnHack, final ContentValues values) {
        return mDb.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(final String table, final ContentValues values, final String whereClause,
            final String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    /**
     * Gives this wrapper's reference back to its helper; the database itself is closed when the
     * last reference goes. A transaction this thread left open is rolled back first. Closing twice
     * has no further effect.
     */
    public void close() {
        synchronized (this) {
            // Owner-less and already-closed wrappers return here, so a second close never releases
            // a second reference.
            if (mOwner == null || mClosed) {
                return;
            }
            mClosed = true;
        }
        try {
            // Ending without setTransactionSuccessful rolls the transaction back. The loop unwinds
            // nested transactions, and inTransaction reports only the calling thread's
            // transaction.
            while (mDb.isOpen() && mDb.inTransaction()) {
                mDb.endTransaction();
            }
        } finally {
            // In finally, so the reference is returned even if ending a transaction throws.
            mOwner.release();
        }
    }
}
