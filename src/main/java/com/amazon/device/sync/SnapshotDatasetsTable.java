/*
 * Keeps, per namespace, the datasets the cloud has reported, with their self, records and
 * subscription links, a needs-download flag and a subscription status. Every statement filters on
 * the namespace id given at construction through whereName and args. query builds its WHERE clause
 * by appending a condition string after the namespace filter. Rows come back as Dataset objects
 * through createDataset, keyed by name. A directory fetch inserts or refreshes rows and flags them
 * for download, and markAsDownloaded clears the flag.
 */
package com.amazon.device.sync;

import android.content.ContentValues;
import android.database.Cursor;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The table of datasets known to exist in the cloud, with their links, for one namespace.
 */
final class SnapshotDatasetsTable {
    private static final String TABLE_NAME = SyncContract.Datasets.SNAPSHOT_TABLE_NAME;

    private final SQLiteDatabaseWrapper mDb;
    private final String mNamespace;
    /**
     * The first bound argument of every statement, keeping namespaces apart.
     */
    private final long mNamespaceId;

    public SnapshotDatasetsTable(final SQLiteDatabaseWrapper db, final String namespace, final long namespaceId) {
        mDb = db;
        mNamespace = namespace;
        mNamespaceId = namespaceId;
    }

    /**
     * @return the id of the dataset, or -1 if there is no row for it
     */
    public static long getId(final SQLiteDatabaseWrapper db, final String namespace, final long namespaceId,
            final String datasetName) {
        // Builds a short-lived instance so the static form uses the same namespace-and-name
        // filter.
        return new SnapshotDatasetsTable(db, namespace, namespaceId).getId(datasetName);
    }

    /**
     * Builds a dataset from the name and link columns of the cursor's current row.
     */
    public static Dataset createDataset(final Cursor cursor, final String namespace) {
        final DatasetLinks links = new DatasetLinks();
        // Columns are read by name, so the cursor must include the three link columns and the
        // name, as the SELECT * in query does.
        links.setSelf(DBHelpers.getString(cursor, SyncContract.Datasets.SELF_URI));
        links.setRecords(DBHelpers.getString(cursor, SyncContract.Datasets.RECORDS_URI));
        links.setSubscription(DBHelpers.getString(cursor, SyncContract.Datasets.SUBSCRIPTION_URI));

        final Dataset dataset = new Dataset();
        dataset.setName(DBHelpers.getString(cursor, SyncContract.Datasets.NAME));
        dataset.setNamespace(namespace);
        dataset.setLinks(links);
        return dataset;
    }

    public boolean contains(final String name) {
        // Relies on getId returning SyncDb.NOT_EXIST_ID for a missing row.
        return getId(name) != SyncDb.NOT_EXIST_ID;
    }

    /**
     * @return the number of rows deleted; its records and conflicts go with it
     */
    public int delete(final String name) {
        // Returns 0 when the name has no row; SaveFetchedDatasetsDbOperation adds this count when
        // deciding whether to report a deletion.
        return mDb.delete(TABLE_NAME, whereName(), args(name));
    }

    public void bulkDelete(final String... names) {
        for (final String name : names) {
            // Each name is its own DELETE and the counts are discarded; no names delete nothing.
            delete(name);
        }
    }

    /**
     * @return the ids of those of the names that have a row
     */
    public Map<String, Long> getDatasetsIDs(final Set<String> names) {
        final Map<String, Long> ids = new HashMap<String, Long>();
        for (final String name : names) {
            final long id = getId(name);
            // Names without a row are left out, so the map may be smaller than the set.
            if (id != SyncDb.NOT_EXIST_ID) {
                ids.put(name, id);
            }
        }
        return ids;
    }

    /**
     * @return the dataset, or null if there is no row for it
     */
    public Dataset getDataset(final String name) {
        // The extra argument binds the name after the namespace id. When no row matches the map is
        // empty, so get returns null.
        return query(" AND " + SyncContract.Datasets.NAME + " = ?", name).get(name);
    }

    /**
     * @return all datasets of the namespace, by name, in a map the caller may change
     */
    public Map<String, Dataset> getDatasets() {
        // An empty condition leaves only the namespace filter.
        return query("");
    }

    public Map<String, Dataset> getDatasetsThatNeedDownload() {
        // Compares against 1, the value SQLite stores for a true flag written through
        // ContentValues.
        return query(" AND " + SyncContract.Datasets.NEEDS_DOWNLOAD + " = 1");
    }

    public void updateRecordsLink(final String name, final String uri) {
        update(name, SyncContract.Datasets.RECORDS_URI, uri);
    }

    public void updateSelfLink(final String name, final String uri) {
        update(name, SyncContract.Datasets.SELF_URI, uri);
    }

    public void markAsDownloaded(final String name) {
        final ContentValues values = new ContentValues();
        values.put(SyncContract.Datasets.NEEDS_DOWNLOAD, false);
        // Like every update here, a name with no row changes nothing and raises no error.
        mDb.update(TABLE_NAME, values, whereName(), args(name));
    }

    public void markAsNeedsDownload(final String name) {
        final ContentValues values = new ContentValues();
        values.put(SyncContract.Datasets.NEEDS_DOWNLOAD, true);
        mDb.update(TABLE_NAME, values, whereName(), args(name));
    }

    /**
     * Inserts the dataset with its links, or updates them; a null subscription status leaves the
     * stored one.
     */
    public void upsert(final Dataset dataset, final String subscriptionStatus) {
        final ContentValues row = new ContentValues();
        // Namespace id and name are also written on update, with the same values the where clause
        // matched, so they stay as they were.
        row.put(SyncContract.Datasets.NAMESPACE_ID, mNamespaceId);
        row.put(SyncContract.Datasets.NAME, dataset.getName());
        // Each link is read from getLinks() directly, so the dataset must carry a non-null links
        // object.
        row.put(SyncContract.Datasets.SELF_URI, dataset.getLinks().getSelf());
        row.put(SyncContract.Datasets.RECORDS_URI, dataset.getLinks().getRecords());
        row.put(SyncContract.Datasets.SUBSCRIPTION_URI, dataset.getLinks().getSubscription());
        // For example, a directory fetch passes null, so a stored subscription status survives the
        // refresh, and a new row gets the table default for it.
        if (subscriptionStatus != null) {
            row.put(SyncContract.Datasets.IS_SUBSCRIBED_TO_DATASET, subscriptionStatus);
        }
        // The check is by name within this namespace, so an insert happens only when no row exists
        // here.
        if (contains(dataset.getName())) {
            mDb.update(TABLE_NAME, row, whereName(), args(dataset.getName()));
        } else {
            mDb.insertOrThrow(TABLE_NAME, null, row);
        }
    }

    private long getId(final String name) {
        final Cursor cursor = mDb.rawQuery(String.format("SELECT %s FROM %s WHERE %s", SyncContract.Datasets.ID,
                TABLE_NAME, whereName()), args(name));
        try {
            // Returns the first matching row's id, or SyncDb.NOT_EXIST_ID.
            return cursor.moveToFirst() ? cursor.getLong(0) : SyncDb.NOT_EXIST_ID;
        } finally {
            cursor.close();
        }
    }

    private void update(final String name, final String column, final String value) {
        final ContentValues values = new ContentValues();
        values.put(column, value);
        // Shared by the link setters, this writes one string column of the named dataset's row.
        mDb.update(TABLE_NAME, values, whereName(), args(name));
    }

    /**
     * The datasets of the namespace that match the condition, bound with the extra arguments.
     */
    private Map<String, Dataset> query(final String condition, final String... extraArgs) {
        // Slot 0 is the namespace id, and the extra arguments follow in order, matching the
        // placeholders the condition adds.
        final String[] queryArgs = new String[extraArgs.length + 1];
        queryArgs[0] = String.valueOf(mNamespaceId);
        System.arraycopy(extraArgs, 0, queryArgs, 1, extraArgs.length);
        // The condition must be empty or start with " AND ", since it is appended right after the
        // namespace placeholder.
        final Cursor cursor = mDb.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?%s", TABLE_NAME,
                SyncContract.Datasets.NAMESPACE_ID, condition), queryArgs);
        final Map<String, Dataset> datasets = new HashMap<String, Dataset>();
        try {
            while (cursor.moveToNext()) {
                final Dataset dataset = createDataset(cursor, mNamespace);
                // Keyed by name, so a later row with the same name replaces an earlier one.
                datasets.put(dataset.getName(), dataset);
            }
        } finally {
            cursor.close();
        }
        return datasets;
    }

    private static String whereName() {
        return String.format("%s = ? AND %s = ?", SyncContract.Datasets.NAMESPACE_ID, SyncContract.Datasets.NAME);
    }

    private String[] args(final String name) {
        return new String[] {String.valueOf(mNamespaceId), name};
    }
}
