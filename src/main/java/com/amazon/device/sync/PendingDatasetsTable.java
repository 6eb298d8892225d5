/*
 * Tracks, per namespace, the datasets that carry local changes not yet sent to the cloud. Each row
 * holds a name, a pending action and the id of the operation working on it. Instance methods scope
 * every statement to the namespace id given at construction through whereName and args, while the
 * static helpers match by row id, name or operation id in any namespace. An upload claims rows
 * with markDatasetsAsInProgress or markDatasetsInProgress and releases them with
 * markDatasetsAsNotInProgressById. Readers turn rows into Dataset objects that carry the namespace
 * string held by the instance.
 */
package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.SyncContract.Datasets;
import com.amazon.device.sync.SyncContract.Datasets.PendingAction;
import com.amazon.whispersync.Dataset;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The table of datasets with local changes, for one namespace: the pending action (creation,
 * deletion or none) and the operation that holds the dataset, if any. Its records are in
 * {@link PendingRecordsTable}.
 */
final class PendingDatasetsTable {
    private static final String TABLE_NAME = Datasets.PENDING_TABLE_NAME;

    private final SQLiteDatabaseWrapper mDb;
    private final String mNamespace;
    /**
     * Bound as the first argument of every instance statement, so instances for different
     * namespaces see disjoint rows.
     */
    private final long mNamespaceId;

    public PendingDatasetsTable(final SQLiteDatabaseWrapper db, final String namespace, final long namespaceId) {
        mDb = db;
        mNamespace = namespace;
        mNamespaceId = namespaceId;
    }

    /**
     * @return the id of the dataset, or -1 if there is no row for it
     */
    public static long getId(final SQLiteDatabaseWrapper db, final String namespace, final long namespaceId,
            final String datasetName) {
        // Builds a short-lived instance so the static lookup shares the namespace-and-name filter
        // of getId.
        return new PendingDatasetsTable(db, namespace, namespaceId).getId(datasetName);
    }

    /**
     * Marks the rows with these ids as held by the operation.
     */
    public static void markDatasetsInProgress(final SQLiteDatabaseWrapper db, final int operationId,
            final Set<Long> ids) {
        final ContentValues values = new ContentValues();
        values.put(Datasets.OPERATION_ID, operationId);
        for (final Long id : ids) {
            // Issues one UPDATE per id, matched on the row id alone, so rows of any namespace can
            // be claimed. An empty set changes nothing.
            db.update(TABLE_NAME, values, Datasets.ID + " = ?", new String[] {String.valueOf(id)});
        }
    }

    /**
     * Adds one to the attempt count of the datasets with this name.
     */
    public static void incrementRetryCount(final SQLiteDatabaseWrapper db, final String datasetName) {
        // The increment happens inside SQL, so no read is needed first. The match is by name only,
        // so same-named datasets in every namespace are incremented.
        db.execSQL(String.format("UPDATE %s SET %s = %s + 1 WHERE %s = ?", TABLE_NAME, Datasets.ATTEMPT_COUNT,
                Datasets.ATTEMPT_COUNT, Datasets.NAME), new Object[] {datasetName});
    }

    public static void markAllDatasetsNotInProgress(final SQLiteDatabaseWrapper db) {
        // The null where clause makes this update every row in every namespace, whatever operation
        // held it.
        db.update(TABLE_NAME, operation(Datasets.NOT_IN_PROGRESS), null, null);
    }

    public long getId(final String name) {
        final Cursor cursor = mDb.rawQuery(String.format("SELECT %s FROM %s WHERE %s", Datasets.ID, TABLE_NAME,
                whereName()), args(name));
        try {
            // A name with no row gives SyncDb.NOT_EXIST_ID rather than throwing, and contains and
            // both upserts rely on that sentinel.
            return cursor.moveToFirst() ? cursor.getLong(0) : SyncDb.NOT_EXIST_ID;
        } finally {
            cursor.close();
        }
    }

    public boolean contains(final String name) {
        return getId(name) != SyncDb.NOT_EXIST_ID;
    }

    /**
     * Inserts the dataset with the action, or sets the action of its row.
     *
     * @return the row id
     */
    public long upsert(final String name, final PendingAction action) {
        final ContentValues values = new ContentValues();
        values.put(Datasets.PENDING_ACTION, action.value());
        // The lookup and the write are separate statements, so together they are atomic only
        // inside a caller's transaction.
        final long id = getId(name);
        if (id == SyncDb.NOT_EXIST_ID) {
            // On this path, insert adds the namespace id and name to values, on top of the action
            // already put there.
            return insert(name, values);
        }
        // An existing row keeps its operation id and other columns; only its pending action is
        // rewritten.
        mDb.update(TABLE_NAME, values, Datasets.ID + " = ?", new String[] {String.valueOf(id)});
        return id;
    }

    /**
     * Inserts the dataset with the default action if it has no row.
     *
     * @return the row id
     */
    public long upsert(final String name) {
        final long id = getId(name);
        // An existing row is returned untouched, keeping its pending action. A new row gets the
        // table defaults for every column besides namespace id and name.
        return id != SyncDb.NOT_EXIST_ID ? id : insert(name, new ContentValues());
    }

    /**
     * Sets the action to "to" for those of the names whose action is "from".
     */
    public void updatePendingAction(final Collection<String> names, final PendingAction from,
            final PendingAction to) {
        final ContentValues values = new ContentValues();
        values.put(Datasets.PENDING_ACTION, to.value());
        for (final String name : names) {
            // The three arguments fill the namespace and name placeholders from whereName, then
            // the action. For example, names {a, b} with a at CREATION and b at DELETION, moved
            // from CREATION to NONE, changes only a.
            mDb.update(TABLE_NAME, values, whereName() + " AND " + Datasets.PENDING_ACTION + " = ?",
                    new String[] {String.valueOf(mNamespaceId), name, from.value()});
        }
    }

    /**
     * Deletes those of the names whose action is one of the actions.
     *
     * @return the number of rows deleted
     */
    public int deleteByNameAndPendingAction(final Collection<String> names, final PendingAction... actions) {
        int deleted = 0;
        for (final String name : names) {
            for (final PendingAction action : actions) {
                // Each name-and-action pair is a separate DELETE whose count is added. For
                // example, names {a} with actions DELETION and NONE issue two deletes and return 1
                // if a had either action, or 0 if it had CREATION.
                deleted += mDb.delete(TABLE_NAME, whereName() + " AND " + Datasets.PENDING_ACTION + " = ?",
                        new String[] {String.valueOf(mNamespaceId), name, action.value()});
            }
        }
        return deleted;
    }

    /**
     * Deletes the dataset; its pending records go with it.
     */
    public void delete(final String name) {
        mDb.delete(TABLE_NAME, whereName(), args(name));
    }

    public Set<String> getDatasetNamesInProgress() {
        final Set<String> names = new HashSet<String>();
        // A row counts as held when its operation id differs from NOT_IN_PROGRESS, and the HashSet
        // drops repeated names.
        final Cursor cursor = mDb.rawQuery(String.format("SELECT %s FROM %s WHERE %s = ? AND %s != ?",
                Datasets.NAME, TABLE_NAME, Datasets.NAMESPACE_ID, Datasets.OPERATION_ID),
                new String[] {String.valueOf(mNamespaceId), String.valueOf(Datasets.NOT_IN_PROGRESS)});
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return names;
    }

    /**
     * @return the datasets with one of the actions, by name; those to delete are flagged deleted
     */
    public Map<String, Dataset> getDatasetsByPendingAction(final PendingAction... actions) {
        final Map<String, Dataset> datasets = new HashMap<String, Dataset>();
        // Runs one query per action in argument order; with no actions the map is empty.
        for (final PendingAction action : actions) {
            final Cursor cursor = mDb.rawQuery(String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?",
                    Datasets.NAME, TABLE_NAME, Datasets.NAMESPACE_ID, Datasets.PENDING_ACTION),
                    new String[] {String.valueOf(mNamespaceId), action.value()});
            try {
                while (cursor.moveToNext()) {
                    final Dataset dataset = new Dataset();
                    dataset.setName(DBHelpers.getString(cursor, Datasets.NAME));
                    dataset.setNamespace(mNamespace);
                    // The deleted flag comes from the action being queried, not from a column of
                    // the row.
                    dataset.setIsDeleted(action == PendingAction.DELETION);
                    // Keyed by name alone, which is enough because every row read here shares the
                    // namespace.
                    datasets.put(dataset.getName(), dataset);
                }
            } finally {
                cursor.close();
            }
        }
        return datasets;
    }

    public Map<String, Dataset> getDatasetsCreatedOffline() {
        return getDatasetsByPendingAction(PendingAction.CREATION);
    }

    public Map<String, Dataset> getDatasetsDeletedOffline() {
        return getDatasetsByPendingAction(PendingAction.DELETION);
    }

    public void markDatasetsAsInProgress(final Set<String> names, final int operationId) {
        for (final String name : names) {
            // Unlike the static markDatasetsInProgress, this matches by namespace and name, so a
            // name without a row is skipped silently.
            mDb.update(TABLE_NAME, operation(operationId), whereName(), args(name));
        }
    }

    /**
     * Frees the datasets the operation holds.
     */
    public void markDatasetsAsNotInProgressById(final int operationId) {
        // Matches on operation id alone, so one call releases what the operation claimed in every
        // namespace, not only this one.
        mDb.update(TABLE_NAME, operation(Datasets.NOT_IN_PROGRESS), Datasets.OPERATION_ID + " = ?",
                new String[] {String.valueOf(operationId)});
    }

    private long insert(final String name, final ContentValues values) {
        // Namespace id and name are added to the caller's ContentValues in place before the
        // insert.
        values.put(Datasets.NAMESPACE_ID, mNamespaceId);
        values.put(Datasets.NAME, name);
        return mDb.insertOrThrow(TABLE_NAME, null, values);
    }

    /**
     * Builds the single-column change used both to claim rows and to release them.
     */
    private static ContentValues operation(final int operationId) {
        final ContentValues values = new ContentValues();
        values.put(Datasets.OPERATION_ID, operationId);
        return values;
    }

    /**
     * Two placeholders, namespace id first and name second, in the order args produces.
     */
    private static String whereName() {
        return String.format("%s = ? AND %s = ?", Datasets.NAMESPACE_ID, Datasets.NAME);
    }

    private String[] args(final String name) {
        return new String[] {String.valueOf(mNamespaceId), name};
    }
}
