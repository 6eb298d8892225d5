/*
 * Reports whether a dataset with the given name exists in the pending datasets table of one
 * namespace in one account's database. execute opens the database and closes it afterwards.
 * executeWithDB resolves the namespace id and asks a PendingDatasetsTable scoped to that namespace
 * whether it contains the name.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

/**
 * Return true if dataset with given name has been created in DB (meaning it is subscribed).
 */
class GetSubscriptionStatusOperation {

    private final Context mContext;

    private final String mAccountId;

    private final String mNamespace;

    private final String mDatasetName;

    GetSubscriptionStatusOperation(
            Context context,
            String accountId,
            String namespace,
            String datasetName) {

        mContext = context;
        mAccountId = accountId;
        mNamespace = namespace;
        mDatasetName = datasetName;
    }

    public boolean execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            return executeWithDB(db);
        }
        finally {
            db.close();
        }
    }

    private boolean executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {

            // The namespace id scopes the lookup, so the same dataset name in another namespace
            // does not count.
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);
            PendingDatasetsTable datasetsTable = new PendingDatasetsTable(db, mNamespace, namespaceId);

            return datasetsTable.contains(mDatasetName);
        }
        finally {
            db.endTransaction();
        }
    }
}
