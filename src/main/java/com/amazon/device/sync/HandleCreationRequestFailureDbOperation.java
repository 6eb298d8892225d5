package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

import java.util.Collections;

/**
 * Utility class for handling creation request failure.
 */
class HandleCreationRequestFailureDbOperation {

    private final Context mContext;

    private final String mAccountId;

    private final String mNamespace;

    private final String mDatasetName;

    /**
     * @param context The context of the operation
     * @param accountId The id of the account owning dataset.
     * @param namespace The namespace owning dataset.
     * @param datasetName The name of dataset that failed to create.
     */
    public HandleCreationRequestFailureDbOperation(
            final Context context,
            final String accountId,
            final String namespace,
            final String datasetName) {

        mContext = context;
        mAccountId = accountId;
        mNamespace = namespace;
        mDatasetName = datasetName;
    }

    /**
     * Handle creation request failure by checking the actual state of pending datasets and
     * eventually removing the dataset that corresponds to the failed request. The dataset will not
     * be removed if it was already created.
     */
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

            // A namespace row created here is kept, because this transaction is committed below.
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

            // nothing is removed from pending datasets if the dataset already exists
            // as a snapshot dataset
            SnapshotDatasetsTable snapshotDatasetsTable =
                    new SnapshotDatasetsTable(db, mNamespace, namespaceId);

            // The snapshot check and the delete run in the same transaction, so both act on the
            // same database state.
            if (!snapshotDatasetsTable.contains(mDatasetName)) {

                PendingDatasetsTable pendingDatasetsTable =
                        new PendingDatasetsTable(db, mNamespace, namespaceId);

                // Only the pending entry with this name and the DELETION action is removed.
                // Entries with other pending actions stay.
                pendingDatasetsTable.deleteByNameAndPendingAction(
                        Collections.singleton(mDatasetName),
                        SyncContract.Datasets.PendingAction.DELETION);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
