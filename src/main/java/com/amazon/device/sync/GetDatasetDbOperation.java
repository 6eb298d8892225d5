/*
 * Reads the stored snapshot of one dataset, identified by namespace and name, from the account's
 * sync database. execute opens the database, runs the lookup inside a transaction, and closes the
 * database in a finally block even when the lookup throws.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;

/**
 * Fetches the most recent snapshot for the given dataset name
 *
 */
final class GetDatasetDbOperation {

    private final Context mContext;
    private final String mAccountId;
    private final String mNamespace;
    private final String mDatasetName;

    public GetDatasetDbOperation(Context context, String accountId, String namespace, String datasetName) {
        this.mContext = context;
        this.mAccountId = accountId;
        this.mNamespace = namespace;
        this.mDatasetName = datasetName;
    }

    public Dataset execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    private Dataset executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            // getIdOrCreate may insert a namespace row even though this is a read. Marking the
            // transaction successful keeps that row instead of rolling it back.
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);
            SnapshotDatasetsTable snapshotTable = new SnapshotDatasetsTable(db, mNamespace, namespaceId);
            Dataset dataset = snapshotTable.getDataset(mDatasetName);
            db.setTransactionSuccessful();
            return dataset;
        } finally {
            db.endTransaction();
        }

    }
}
