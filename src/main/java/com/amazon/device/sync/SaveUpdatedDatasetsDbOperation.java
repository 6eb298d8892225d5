/*
 * Applies the server's lists of created and deleted datasets for one namespace to the local tables
 * in one transaction. Created datasets are handled before deleted ones, so a name in both lists is
 * added to the snapshot and then removed. Afterwards, pending datasets tagged with the given
 * operation id are marked as not in progress, and the directory's dataset update URI is stored.
 * The constructor rejects a null account id or null lists.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.SyncContract.Datasets.PendingAction;
import com.amazon.device.sync.rpc.DatasetRPC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Updates local database with the dataset changes received from the server.
 */
final class SaveUpdatedDatasetsDbOperation {
    
    private final Context mContext;
    private final String mAccountId;
    private final String mNamespace;
    private final List<DatasetRPC> mCreated;
    private final List<DatasetRPC> mDeleted;
    private final int mOperationId;
    private String mDirectoryUri;

    
    public SaveUpdatedDatasetsDbOperation(Context context, String accountId, 
            String namespace, List<DatasetRPC> created, List<DatasetRPC> deleted, 
            int lastOperationId, String directoryUri) { 
        Checks.checkNotNull(accountId, IllegalArgumentException.class, "accountId cannot be null");
        Checks.checkNotNull(created, IllegalArgumentException.class, "created cannot be null");
        Checks.checkNotNull(deleted, IllegalArgumentException.class, "deleted cannot be null");
        mContext = context;
        mAccountId = accountId;
        mNamespace = namespace;
        mCreated = created;
        mDeleted = deleted;
        mOperationId = lastOperationId;
        mDirectoryUri = directoryUri;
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
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);
            processCreated(db, namespaceId);
            processDeleted(db, namespaceId);
            // Runs even when both lists are empty, so the in-progress flag for this operation id
            // is always cleared once the transaction commits.
            resetOperationId(db, namespaceId);
            storeDirectoryUri(db, mDirectoryUri);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void storeDirectoryUri(SQLiteDatabaseWrapper db, String updatesUri) {
        new DirectoryTable(db).updateDatasetsUpdateUri(updatesUri);
    }

    private void resetOperationId(SQLiteDatabaseWrapper db, long namespaceId) {
        PendingDatasetsTable pendingDatasets = new PendingDatasetsTable(db, mNamespace, namespaceId);
        pendingDatasets.markDatasetsAsNotInProgressById(mOperationId);
    }

    private void processCreated(SQLiteDatabaseWrapper db, long namespaceId) {
        // Empty lists skip creating the table helpers.
        if (!mCreated.isEmpty()) {
            SnapshotDatasetsTable snapshotDatasets = new SnapshotDatasetsTable(db, mNamespace, namespaceId);
            PendingDatasetsTable pendingDatasets = new PendingDatasetsTable(db, mNamespace, namespaceId);

            for (DatasetRPC dataset : mCreated) {
                // A snapshot row is inserted only when none exists for the name, so an existing
                // snapshot dataset keeps its stored state; new rows are marked subscribed.
                if (snapshotDatasets.getDataset(dataset.getName()) == null) {
                    snapshotDatasets.upsert(dataset.getDataset(), SyncContract.Datasets.DATASET_SUBSCRIPTION_SUBSCRIBED);
                }
                // Updates the pending action for just this name, passing CREATION and NONE, now
                // that the server lists the dataset as created.
                pendingDatasets.updatePendingAction(
                        Collections.singleton(dataset.getName()), 
                        PendingAction.CREATION, 
                        PendingAction.NONE);
            }
        }
    }
    
    private void processDeleted(SQLiteDatabaseWrapper db, long namespaceId) {
        if (!mDeleted.isEmpty()) {
            List<String> names = getDatasetNames(mDeleted);
            
            SnapshotDatasetsTable snapshotDatasets = new SnapshotDatasetsTable(db, mNamespace, namespaceId);
            // Removes the snapshot rows of all deleted names in one bulk call.
            snapshotDatasets.bulkDelete(names.toArray(new String[names.size()]));
            
            PendingDatasetsTable pendingDatasets = new PendingDatasetsTable(db, mNamespace, namespaceId);
            // Pending datasets that were waiting to be deleted are removed outright, since the
            // server already lists them as deleted.
            pendingDatasets.deleteByNameAndPendingAction(names, PendingAction.DELETION);
            // Remaining pending datasets with these names get their action updated with NONE and
            // CREATION, in the opposite argument order to processCreated.
            pendingDatasets.updatePendingAction(names, PendingAction.NONE, PendingAction.CREATION);
            
            // For each deleted name that still has a pending dataset, its records waiting for
            // deletion are dropped; names with no pending dataset are skipped.
            for (DatasetRPC dataset : mDeleted) {
                long id = pendingDatasets.getId(dataset.getName());
                if (id != SyncDb.NOT_EXIST_ID) {
                    PendingRecordsTable pendingRecords = new PendingRecordsTable(db, id);
                    pendingRecords.deleteRecordsPendingDeletion();
                }
            }
        }
    }

    private List<String> getDatasetNames(List<DatasetRPC> datasets) {
        List<String> names = new ArrayList<String>(datasets.size());
        for (DatasetRPC dataset : datasets) {
            names.add(dataset.getName());
        }
        return names;
    }

}
