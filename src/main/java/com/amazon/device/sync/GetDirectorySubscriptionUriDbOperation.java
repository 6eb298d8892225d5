/*
 * Reads the directory subscription URI from the account's sync database inside a transaction. The
 * database is closed in a finally block even if the read fails, and the value is returned as the
 * directory table yields it.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * Fetches the subscription uri for the given account id.
 *
 */
public final class GetDirectorySubscriptionUriDbOperation {

    private final Context mContext;
    private final String mAccountId;

    public GetDirectorySubscriptionUriDbOperation(Context context, String accountId) {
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
            // No namespace is involved, so the account chosen in the constructor fully determines
            // which row is read.
            DirectoryTable directoryTable = new DirectoryTable(db);
            String subscriptionUri = directoryTable.getDirectorySubscriptionUri();
            db.setTransactionSuccessful();
            return subscriptionUri;
        } finally {
            db.endTransaction();
        }

    }
}
