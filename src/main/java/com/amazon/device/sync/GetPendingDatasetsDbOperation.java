/*
 * Collects the datasets in one namespace whose pending action is creation or deletion, and claims
 * them for a sync operation. A single transaction resolves or creates the namespace id, reads the
 * matching pending datasets, and marks them in progress under mOperationId. The same transaction
 * then copies identifier, links and owner from the snapshot table into each dataset flagged as
 * deleted. Because reading and marking commit together, a failure before setTransactionSuccessful
 * rolls back the marks as well.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;

import java.util.Map;

/**
 * Fetches the pending datasets.
 *
 */
final class GetPendingDatasetsDbOperation {

    private final Context mContext;
    private final String mAccountId;
    private final String mNamespace;
    private final int mOperationId;

    /**
     * Create a new instance of this operation.
     * @param context Relevant android context
     * @param accountId Local account identifier
     * @param namespace The namespace for the update
     * @param operationId Sync operation id
     */
    public GetPendingDatasetsDbOperation(Context context, String accountId, String namespace, int operationId) {
        this.mContext = context;
        this.mAccountId = accountId;
        this.mNamespace = namespace;
        this.mOperationId = operationId;
    }

    public Map<String, Dataset> execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    private Map<String, Dataset> executeWithDB(SQLiteDatabaseWrapper db) {
        db.beginTransaction();
        try {
            long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);
            Map<String, Dataset> modified = getModifiedDatasets(db, namespaceId);
            populateDatasetsWithSnapshotInformation(db, namespaceId, modified);
            db.setTransactionSuccessful();
            return modified;
        } finally {
            db.endTransaction();
        }
    }

    private Map<String, Dataset> getModifiedDatasets(SQLiteDatabaseWrapper db, long namespaceId) {
        PendingDatasetsTable pendingDatasetsTable = new PendingDatasetsTable(db, mNamespace, namespaceId);
        Map<String, Dataset> modified = pendingDatasetsTable.getDatasetsByPendingAction(
                SyncContract.Datasets.PendingAction.CREATION,
                SyncContract.Datasets.PendingAction.DELETION);
        // Marking is driven by the returned map's key set, so exactly the datasets handed back are
        // tagged with this operation id.
        pendingDatasetsTable.markDatasetsAsInProgress(modified.keySet(), mOperationId);
        return modified;
    }

    private void populateDatasetsWithSnapshotInformation(SQLiteDatabaseWrapper db, long namespaceId, Map<String, Dataset> modified) {
        SnapshotDatasetsTable snapshotTable = new SnapshotDatasetsTable(db, mNamespace, namespaceId);
        for (Map.Entry<String, Dataset> datasetAndName : modified.entrySet()) {
            // Only datasets flagged as deleted are enriched. Creations are returned as read from
            // the pending table.
            if (datasetAndName.getValue().isIsDeleted()) {
                populateWithSnapshotInfo(datasetAndName.getValue(), snapshotTable);
            }
        }
    }

    private void populateWithSnapshotInfo(Dataset modified, SnapshotDatasetsTable snapshotTable) {
        Dataset existing = snapshotTable.getDataset(modified.getName());
        // When no snapshot exists under that name, the deleted dataset is returned without
        // identifier, links or owner from the snapshot.
        if (existing != null) {
            modified.setIdentifier(existing.getIdentifier());
            modified.setLinks(existing.getLinks());
            modified.setOwner(existing.getOwner());
        }
    }
}
