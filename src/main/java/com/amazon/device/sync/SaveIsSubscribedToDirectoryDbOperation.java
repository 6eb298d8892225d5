/*
 * Marks the account's directory as subscribed by opening the sync database, running one
 * DirectoryTable update inside a transaction and always closing the database afterwards.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * Updates the IsSubscribedToDirectory value in Directory table to SUBSCRIBED.
 */
final class SaveIsSubscribedToDirectoryDbOperation {
    private final Context mContext;
    private final String mAccountId;
    
    public SaveIsSubscribedToDirectoryDbOperation(
            Context context,
            String accountId) {
        mContext = context;
        mAccountId = accountId;
    }
    
    public void execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            executeWithDB(db);
        } finally {
            db.close();
        }
    }
    
    private void executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            DirectoryTable directoryTable = new DirectoryTable(db);
            // The update commits only if it returns normally; if it throws, endTransaction rolls
            // it back.
            directoryTable.updateIsSubscribedToDirectory(SyncContract.Directory.DIRECTORY_SUBSCRIPTION_SUBSCRIBED);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
