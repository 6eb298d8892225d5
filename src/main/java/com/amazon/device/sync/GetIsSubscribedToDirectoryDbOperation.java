/*
 * Reads the directory subscription flag for an account from its sync database inside a
 * transaction. The flag comes back as a String exactly as the directory table returns it, and the
 * database is closed in a finally block.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * Fetches the subscription flag for the given account id.
 *
 */
public final class GetIsSubscribedToDirectoryDbOperation {

    private final Context mContext;
    private final String mAccountId;

    public GetIsSubscribedToDirectoryDbOperation(Context context, String accountId) {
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
            // Only the account's database selects the data; the directory table is not scoped by
            // namespace.
            DirectoryTable directoryTable = new DirectoryTable(db);
            String isSubscribed = directoryTable.getIsSubscribedToDirectory();
            db.setTransactionSuccessful();
            return isSubscribed;
        } finally {
            db.endTransaction();
        }

    }
}
