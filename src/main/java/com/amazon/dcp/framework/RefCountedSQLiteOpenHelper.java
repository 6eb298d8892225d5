/*
 * Shares one SQLiteOpenHelper among many users. getWritableDatabase and release keep mRefCount in
 * step under mLock. The inner helper's callbacks are forwarded to the abstract onCreate and
 * onUpgrade and to onOpen, through wrappers that hold no reference.
 */
package com.amazon.dcp.framework;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An open helper whose database is shared by reference count: each getWritableDatabase() takes a
 * reference that the returned wrapper's close() gives back, and the database is closed when no
 * reference is left. The next getWritableDatabase() then opens it again (and onOpen runs again).
 * Creation and upgrade follow SQLiteOpenHelper: onCreate or onUpgrade inside a transaction, then
 * onOpen outside it.
 */
public abstract class RefCountedSQLiteOpenHelper {
    private final SQLiteOpenHelper mHelper;
    private final Object mLock = new Object();
    /**
     * Number of handed-out wrappers not yet closed; it never goes below zero.
     */
    private int mRefCount;

    public RefCountedSQLiteOpenHelper(final Context context, final String name, final CursorFactory factory,
            final int version) {
        mHelper = new SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // A null owner makes this wrapper's close() do nothing, so callback code that
                // closes it cannot drop a reference.
                RefCountedSQLiteOpenHelper.this.onCreate(new SQLiteDatabaseWrapper(db, null));
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                RefCountedSQLiteOpenHelper.this.onUpgrade(new SQLiteDatabaseWrapper(db, null), oldVersion,
                        newVersion);
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                RefCountedSQLiteOpenHelper.this.onOpen(new SQLiteDatabaseWrapper(db, null));
            }
        };
    }

    public abstract void onCreate(SQLiteDatabaseWrapper db);

    public abstract void onUpgrade(SQLiteDatabaseWrapper db, int oldVersion, int newVersion);

    /**
     * Empty by default. It runs on every open, including a reopen after the count reached zero.
     */
    public void onOpen(SQLiteDatabaseWrapper db) {
    }

    /**
     * Opens (creating or upgrading as needed) the database and takes a reference on it. The caller
     * must close the returned wrapper exactly once.
     */
    public SQLiteDatabaseWrapper getWritableDatabase() {
        synchronized (mLock) {
            // Opened under the lock so an open cannot race with the last release closing the
            // helper. If opening throws, the count is left unchanged.
            final SQLiteDatabase db = mHelper.getWritableDatabase();
            mRefCount++;
            return new SQLiteDatabaseWrapper(db, this);
        }
    }

    /*package*/ void release() {
        synchronized (mLock) {
            // A release at zero is ignored. Two callers raise the count to 2: the first close
            // leaves 1 with the database open, and the second reaches 0 and closes it.
            if (mRefCount > 0 && --mRefCount == 0) {
                mHelper.close();
            }
        }
    }
}
