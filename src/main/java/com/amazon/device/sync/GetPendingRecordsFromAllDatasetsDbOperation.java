/*
 * Reads the pending records of all namespaces and datasets in one account's database, skipping
 * records whose operation_id is not NOT_IN_PROGRESS and datasets that have a pending action other
 * than NONE. It returns the records grouped by namespace and then by dataset name. execute opens
 * the database, and executionImpl runs one joined query, built by createQuery, inside a
 * transaction. A cursor callback builds the nested maps row by row, and the database is closed
 * only after the transaction has ended.
 */
package com.amazon.device.sync;

import android.content.Context;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.Task;
import com.amazon.whispersync.Record;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for getting all the pending records from all datasets.
 */
final class GetPendingRecordsFromAllDatasetsDbOperation {

    /**
     * Passed to SyncDb.open together with the account id to reach that account's database.
     */
    private final Context mContext;

    private final String mAccountId;

    /**
     * @param context The context of this operation.
     * @param accountId The account id.
     */
    public GetPendingRecordsFromAllDatasetsDbOperation(final Context context,
                                                       final String accountId) {
        mContext = context;
        mAccountId = accountId;
    }

    /**
     * Get all the pending records from all datasets and group them by namespace and dataset name.
     *
     * @return Grouped map of every pending record, key of returned map is namespace and key of the
     *         inner map is dataset name. The empty map should be returned, if there is no pending
     *         records.
     */
    public Map<String, Map<String, Set<Record>>> execute() {
        // Opened for each call and closed in the finally block, so the connection is released even
        // when the query or the grouping throws.
        SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            return executionImpl(db);
        } finally {
            db.close();
        }
    }

    private Map<String, Map<String, Set<Record>>> executionImpl(final SQLiteDatabaseWrapper db) {

        // The single read runs inside a transaction so that every row comes from one consistent
        // database state.
        db.beginTransaction();
        try {

            String query = createQuery();
            final Cursor queryResult = db.rawQuery(query, null);
            final Set<Long> ids = new HashSet<Long>();

            // The task's return value becomes resultMap; when the query matches no rows the while
            // loop never runs and an empty outer map is returned.
            Map<String, Map<String, Set<Record>>> resultMap =
                DBHelpers.runWithCursorOrThrow(
                        queryResult,
                        new Task<Map<String, Map<String, Set<Record>>>, Cursor>() {

                    @Override
                    public Map<String, Map<String, Set<Record>>> execute(final Cursor cursor) {

                        Map<String, Map<String, Set<Record>>> namespaceToDatasetMap =
                            new HashMap<String, Map<String, Set<Record>>>();

                        while (cursor.moveToNext()) {

                            // collects the ids of the processed pending records
                            ids.add(DBHelpers.getLong(cursor, "_id"));

                            // These two columns are the grouping keys, so rows that share both a
                            // namespace and a dataset name end up in the same set.
                            String namespace = DBHelpers.getString(cursor, "namespace");
                            String datasetName = DBHelpers.getString(cursor, "dataset_name");

                            Record pendingRecord =
                                PendingRecordsTable.createPendingRecord(cursor);

                            Map<String, Set<Record>> datasetToRecordsMap =
                                namespaceToDatasetMap.get(namespace);

                            // The inner map is created on the first row seen for a namespace. For
                            // example, rows (A, x), (A, y) and (B, x) give {A: {x, y}, B: {x}}.
                            if (datasetToRecordsMap == null) {
                                datasetToRecordsMap = new HashMap<String, Set<Record>>();
                                namespaceToDatasetMap.put(namespace, datasetToRecordsMap);
                            }

                            Set<Record> pendingRecords = datasetToRecordsMap.get(datasetName);
                            if (pendingRecords == null) {
                                pendingRecords = new HashSet<Record>();
                                datasetToRecordsMap.put(datasetName, pendingRecords);
                            }

                            // A HashSet is used, so two rows that produce Records equal under
                            // Record.equals are kept only once.
                            pendingRecords.add(pendingRecord);
                        }

                        return namespaceToDatasetMap;
                    }
                });

            // Reached only when the cursor task returns normally; if it throws, the transaction
            // ends without being marked successful.
            db.setTransactionSuccessful();
            return resultMap;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Lists three tables in FROM and places the join conditions in WHERE rather than using JOIN
     * syntax. Column references come from per-table SyncDb helpers because _id appears in all
     * three tables and must be told apart.
     */
    private String createQuery() {
        String tables = String.format(
                "%s, %s, %s",
                "namespaces",
                SyncContract.Datasets.PENDING_TABLE_NAME,
                SyncContract.Records.PENDING_TABLE_NAME);

        String namespace = SyncDb.getNamespaceColumnName("namespace");
        String namespaceId = SyncDb.getNamespaceColumnName("_id");

        String pendingDatasetNamespaceId =
            SyncDb.getPendingDatasetColumnName("namespace_id");
        String pendingDatasetName =
            SyncDb.getPendingDatasetColumnName("dataset_name");
        String pendingDatasetId = SyncDb.getPendingDatasetColumnName("_id");
        String pendingDatasetAction =
            SyncDb.getPendingDatasetColumnName("pending_action");

        String pendingRecordId = SyncDb.getPendingRecordColumnName("_id");
        String pendingRecordDatasetId =
            SyncDb.getPendingRecordColumnName("pending_dataset_id");
        String recordKey = SyncDb.getPendingRecordColumnName("record_key");
        String recordValue = SyncDb.getPendingRecordColumnName("record_value");
        String recordServerSyncCount =
            SyncDb.getPendingRecordColumnName("server_sync_count");
        String recordLastUpdatedUtcTime =
            SyncDb.getPendingRecordColumnName("last_updated_utc_time");
        String recordIsDeleted = SyncDb.getPendingRecordColumnName("is_deleted");
        String operationId = SyncDb.getPendingRecordColumnName("operation_id");

        // Namespace and dataset name serve as grouping keys. Key, value, server sync count,
        // last-updated time and the deleted flag describe the record, and the record _id is
        // collected into ids.
        String columns = String.format(
                "%s, %s, %s, %s, %s, %s, %s, %s",
                namespace,
                pendingDatasetName,
                recordKey,
                recordValue,
                recordServerSyncCount,
                recordLastUpdatedUtcTime,
                recordIsDeleted,
                pendingRecordId);

        // Links each namespace to its pending datasets, and the next condition links each pending
        // dataset to its pending records.
        String namespaceJoinSelection =
            String.format("%s = %s", namespaceId, pendingDatasetNamespaceId);
        String recordsJoinSelection =
            String.format("%s = %s", pendingDatasetId, pendingRecordDatasetId);
        // NOT_IN_PROGRESS is inserted without quotes, so it is compared as a literal, and rows
        // whose operation_id holds any other value are left out.
        String notInProgressSelection =
            String.format("%s = %s", operationId, SyncContract.Records.NOT_IN_PROGRESS);
        // The action value is quoted as a SQL string literal, so a dataset whose pending action is
        // anything other than NONE contributes no records.
        String noPendingActionSelection =
            String.format("%s = '%s'", pendingDatasetAction,
                    SyncContract.Datasets.PendingAction.NONE.value());
        String selection = String.format(
                "%s AND %s AND %s AND %s",
                namespaceJoinSelection, recordsJoinSelection,
                notInProgressSelection, noPendingActionSelection);

        // Every value is embedded in the query text, which is why rawQuery receives null selection
        // arguments.
        String query = String.format(
                "SELECT %s FROM %s WHERE %s",
                columns, tables, selection);

        return query;
    }
}
