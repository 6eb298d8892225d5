/*
 * Reads the directory's datasets update URI from the account's sync database inside a transaction.
 * The database is closed in a finally block, so it is released even when the read throws.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * Fetches the updates uri for the given account id.
 *
 */
final class GetDatasetUpdatesUriDbOperation {

    private final Context mContext;
    private final String mAccountId;

    public GetDatasetUpdatesUriDbOperation(Context context, String accountId) {
        this.mContext = context;
        this.mAccountId = accountId;
    }

    public String execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    private String executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            // The directory table is not scoped by namespace, so the result depends only on the
            // account whose database was opened.
            DirectoryTable directoryTable = new DirectoryTable(db);
            String directoryDatasetsUpdatesUri = directoryTable.getUpdateUri();
            db.setTransactionSuccessful();
            return directoryDatasetsUpdatesUri;
        } finally {
            db.endTransaction();
        }

    }
}
