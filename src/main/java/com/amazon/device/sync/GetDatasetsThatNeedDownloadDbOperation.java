package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;

import java.util.Map;

/**
 * Fetches the datasets to be downloaded. This is basically a wrapper to access
 * SnapshotDatasetsTable#getDatasetsThatNeedDownload()
 */
final class GetDatasetsThatNeedDownloadDbOperation {

    private final Context mContext;
    private final String mAccountId;
    private final String mNamespace;

    /**
     * Create new instance of this operation. No operation is executed at this time.
     * @param context Relevant android context
     * @param accountId Local account identifier
     * @param namespace The namespace for the update
     */
    public GetDatasetsThatNeedDownloadDbOperation(Context context, String accountId, String namespace) {
        this.mContext = context;
        this.mAccountId = accountId;
        this.mNamespace = namespace;
    }

    /**
     * Opens its own connection and reads the datasets that need download for one namespace, inside
     * a transaction.
     */
    public Map<String, Dataset> execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            db.beginTransaction();
            // A namespace that does not exist yet gets a row created here. That row is committed
            // along with the read, so looking up an unknown namespace leaves a row behind.
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);
            SnapshotDatasetsTable snapshotTable = new SnapshotDatasetsTable(db, mNamespace, namespaceId);
            Map<String, Dataset> result = snapshotTable.getDatasetsThatNeedDownload();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
            db.close();
        }
    }

}
