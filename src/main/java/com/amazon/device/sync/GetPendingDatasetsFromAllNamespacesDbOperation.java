/*
 * Collects pending dataset creations and deletions across every namespace, groups them by
 * namespace name, and claims them for a sync operation. createQuery builds one SQL statement that
 * joins the pending, namespaces and snapshot tables, capped by a device setting. executeWithDB
 * runs that query inside a transaction and turns each row into a Dataset whose deleted flag comes
 * from its pending action. It collects each row's pending id and finally marks those rows in
 * progress under mOperationId before committing.
 */
package com.amazon.device.sync;

import android.content.Context;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.Task;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.whispersync.Dataset;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fetches pending datasets from all namespaces.
 *
 */
final class GetPendingDatasetsFromAllNamespacesDbOperation {
    /**
     * The cap is read from the device-global setting each time createQuery runs, falling back to
     * 10 when the setting is absent.
     */
    private static final int DEFAULT_MAX_DATASETS_IN_UPDATE = 10;
    private static final SettingInteger MAX_DATASETS_IN_UPDATE = new SettingInteger(SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.MAX_DATASETS_IN_UPDATE", DEFAULT_MAX_DATASETS_IN_UPDATE);

    private final Context mContext;
    private final String mAccountId;
    private final int mOperationId;

    /**
     * Create new instance of this operation. No operation is executed at this time.
     * @param context Relevant android context
     * @param accountId Local account identifier
     * @param operationId Sync operation id
     */
    public GetPendingDatasetsFromAllNamespacesDbOperation(Context context, String accountId, int operationId) {
        this.mContext = context;
        this.mAccountId = accountId;
        this.mOperationId = operationId;
    }

    public Map<String, Set<Dataset>> execute() {
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            return executeWithDB(db);
        } finally {
            db.close();
        }
    }

    private Map<String, Set<Dataset>> executeWithDB(SQLiteDatabaseWrapper db) {
        Map<String, Set<Dataset>> modified;
        db.beginTransaction();
        try {
            String allPendingDatasets = createQuery();
            // No selection arguments are passed because every value is already formatted into the
            // query string.
            Cursor result = db.rawQuery(allPendingDatasets, null);
            final Set<Long> ids = new HashSet<Long>();
            modified = DBHelpers.runWithCursorOrThrow(result, new Task<Map<String, Set<Dataset>>, Cursor>() {
                @Override
                public Map<String, Set<Dataset>> execute(Cursor cursor) {
                    Map<String, Set<Dataset>> namespaceToDatasetMap = new HashMap<String, Set<Dataset>>();
                    while (cursor.moveToNext()) {
                        // This is the pending table's id, because the projection selects the
                        // pending dataset's _id column.
                        ids.add(DBHelpers.getLong(cursor, "_id"));
                        String namespace = DBHelpers.getString(cursor, "namespace");
                        // Because the snapshot table is outer-joined, a pending dataset with no
                        // snapshot row yields null values in the snapshot URI columns of this row.
                        Dataset dataset = SnapshotDatasetsTable.createDataset(cursor, namespace);

                        String pendingAction = DBHelpers.getString(cursor, "pending_action");
                        // Only the DELETION value sets the flag. CREATION, the other action the
                        // query admits, leaves it false.
                        boolean isDelete = SyncContract.Datasets.PendingAction.DELETION.value().equals(pendingAction);
                        dataset.setIsDeleted(isDelete);

                        // Rows (A, d1), (B, d2), (A, d3) produce {A: {d1, d3}, B: {d2}}, with a
                        // set created the first time a namespace is seen.
                        Set<Dataset> datasets = namespaceToDatasetMap.get(namespace);
                        if (datasets == null) {
                            datasets = new HashSet<Dataset>();
                            namespaceToDatasetMap.put(namespace, datasets);
                        }
                        datasets.add(dataset);
                    }
                    return namespaceToDatasetMap;
                }
            });
            // Rows are marked only after the whole cursor is read, using the collected ids, and
            // within the same transaction as the query.
            PendingDatasetsTable.markDatasetsInProgress(db, mOperationId, ids);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return modified;
    }

    /**
     * The pending table is inner joined to namespaces on namespace id and left outer joined to the
     * snapshot table. Rows are filtered to creation or deletion actions with no claiming
     * operation, then limited.
     */
    private String createQuery() {
        String namespace = SyncDb.getNamespaceColumnName("namespace");
        String namespaceTableId = SyncDb.getNamespaceColumnName("_id");

        String pendingNamespaceId = SyncDb.getPendingDatasetColumnName("namespace_id");
        String pendingDatasetId = SyncDb.getPendingDatasetColumnName("_id");
        String pendingDatasetName = SyncDb.getPendingDatasetColumnName("dataset_name");
        String pendingAction = SyncDb.getPendingDatasetColumnName("pending_action");
        String pendingOperationId = SyncDb.getPendingDatasetColumnName("operation_id");

        String snapshotNamespaceId = SyncDb.getSnapshotDatasetColumnName("namespace_id");
        String snapshotDatasetName = SyncDb.getSnapshotDatasetColumnName("dataset_name");
        String selfUri = SyncDb.getSnapshotDatasetColumnName("self_uri");
        String recordsUri = SyncDb.getSnapshotDatasetColumnName("records_uri");
        String subscriptionUri = SyncDb.getSnapshotDatasetColumnName("subscription_uri");

        // The columns are: namespace name, pending dataset name, pending action, the three
        // snapshot URIs, then the pending row id that the cursor loop reads as _id.
        String projection = String.format("%s, %s, %s, %s, %s, %s, %s", namespace,
                pendingDatasetName, pendingAction,
                selfUri, recordsUri, subscriptionUri,
                pendingDatasetId);

        String namespaceTableJoinCondition = String.format("%s = %s", namespaceTableId, pendingNamespaceId);
        String pendingDatasetJoinCondition = String.format("%s = %s", pendingNamespaceId, snapshotNamespaceId);
        String snapshotDatasetJoinCondition = String.format("%s = %s", pendingDatasetName, snapshotDatasetName);
        String namespaceJoin = join("namespaces", namespaceTableJoinCondition);
        // Both conditions must hold for a snapshot match, so a same-named dataset in another
        // namespace is not joined.
        String snapshotJoinCondition = String.format("(%s AND %s)", pendingDatasetJoinCondition, snapshotDatasetJoinCondition);
        String snapshotJoin = join(SyncContract.Datasets.SNAPSHOT_TABLE_NAME, snapshotJoinCondition);

        String creationPending = SyncContract.Datasets.PendingAction.CREATION.value();
        String deletionPending = SyncContract.Datasets.PendingAction.DELETION.value();
        // Rows whose operation id differs from NOT_IN_PROGRESS are excluded, as are pending
        // actions other than creation and deletion.
        String filter = String.format("(%s = '%s' OR %s = '%s') AND %s = %d", pendingAction, creationPending, pendingAction, deletionPending, pendingOperationId, SyncContract.Datasets.NOT_IN_PROGRESS);

        // LIMIT caps rows, not namespaces. With the default of 10, at most ten datasets come back
        // in total, however many namespaces hold them.
        String statement = "SELECT %s FROM %s INNER JOIN %s LEFT OUTER JOIN %s WHERE %s LIMIT %d";
        return String.format(statement,
                projection,
                SyncContract.Datasets.PENDING_TABLE_NAME,
                namespaceJoin,
                snapshotJoin,
                filter, MAX_DATASETS_IN_UPDATE.getValue());
    }

    /**
     * The result is "table ON condition", which the statement template places after its INNER JOIN
     * and LEFT OUTER JOIN keywords.
     */
    private String join(String table, String condition) {
        return String.format("%s ON %s", table, condition);
    }

}
