/*
 * Records that a dataset is to be created, as a pending-dataset row in the account's sync
 * database, for later sync operations to act on. execute opens the database and always closes it.
 * Inside one transaction it makes sure the namespace row exists, then either clears a pending
 * deletion or upserts a CREATION entry.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;

import java.util.Collections;

/**
 * Performs a database operation that records a dataset creation as pending for future sync operations
 */
final class CreateDatasetDbOperation {
    private final Context mContext;
    private final String mAccountId;
    private final SyncableDatasetInfo mDatasetInfo;

    /**
     * All three arguments are checked for null, and IllegalArgumentException is thrown before any
     * state is stored.
     */
    public CreateDatasetDbOperation(Context context, String accountId, SyncableDatasetInfo datasetInfo) {
        Checks.checkNotNull(context, IllegalArgumentException.class, "Context is required");
        Checks.checkNotNull(accountId, IllegalArgumentException.class, "AccountId is required");
        Checks.checkNotNull(datasetInfo, IllegalArgumentException.class, "DatasetInfo is required");

        mContext = context;
        mAccountId = accountId;
        mDatasetInfo = datasetInfo;
    }

    /**
     * Writes the dataset that is to be created to the pending datasets table
     */
    public void execute() {
        // The database is opened per account on each call; the finally block closes it even when
        // the transaction throws.
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            executeWithDB(db);
        } finally {
            db.close();
        }
    }

    private void executeWithDB(SQLiteDatabaseWrapper db) {
        // The namespace lookup or creation and the pending-row change commit together, or neither
        // does if an exception skips setTransactionSuccessful.
        db.beginTransaction();
        try {
            String namespace = mDatasetInfo.getNamespace();
            String datasetName = mDatasetInfo.getName();

            NamespacesTable namespacesTable = new NamespacesTable(db);
            // The namespace is created if it is missing, so a pending dataset always has a
            // namespace id to reference.
            long namespaceId = namespacesTable.getIdOrCreate(namespace);

            PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(db, namespace, namespaceId);

            //if the dataset has been requested to delete reset that action to none
            if (pendingDatasetsTable.contains(datasetName)) {
                // The arguments give the names to update, the action to replace (DELETION) and the
                // new action (NONE).
                pendingDatasetsTable.updatePendingAction(
                        Collections.singletonList(datasetName),
                        SyncContract.Datasets.PendingAction.DELETION,
                        SyncContract.Datasets.PendingAction.NONE
                );
            } else {
                // When no pending row exists yet, the dataset is upserted with CREATION.
                pendingDatasetsTable.upsert(datasetName, SyncContract.Datasets.PendingAction.CREATION);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
