/*
 * Writes one page of fetched dataset metadata into the account's sync database, then tells
 * directory listeners which datasets appeared or disappeared. execute opens the database, runs
 * executeWithDB inside one transaction and closes the database. Only after that does it send
 * notifications, one per namespace, so listeners never hear of changes that were rolled back. For
 * each fetched dataset, the namespace id is looked up or created, and that namespace's snapshot
 * and pending tables decide whether the entry is a deletion, a known dataset or a new one.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.SyncContract.Datasets.PendingAction;
import com.amazon.device.sync.rpc.DatasetRPC;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Saves one fetched page of the directory: datasets new to the snapshot are inserted, listed
 * datasets are marked as needing download, datasets deleted in the cloud are removed locally,
 * and the directory's updates and subscription links are stored. The page may span namespaces.
 * Directory listeners hear of added and deleted datasets once the page is saved.
 */
final class SaveFetchedDatasetsDbOperation {
    private final Context mContext;
    private final String mAccountId;
    private final List<DatasetRPC> mFetchedDatasets;
    private final String mDirectoryUpdatesUri;
    private final String mSubscriptionUri;

    public SaveFetchedDatasetsDbOperation(final Context context, final String accountId,
            final List<DatasetRPC> fetchedDatasets, final String directoryUpdatesUri,
            final String subscriptionUri) {
        mContext = context;
        mAccountId = accountId;
        mFetchedDatasets = fetchedDatasets;
        mDirectoryUpdatesUri = directoryUpdatesUri;
        mSubscriptionUri = subscriptionUri;
    }

    public void execute() {
        final Map<String, Set<Change<SyncableDatasetInfo>>> changes;
        // If executeWithDB throws, the database is still closed and no notification is sent.
        final SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
        try {
            changes = executeWithDB(db);
        } finally {
            db.close();
        }

        // Sends one notification per namespace, carrying every change of that namespace from this
        // page.
        for (final Map.Entry<String, Set<Change<SyncableDatasetInfo>>> namespaceChanges : changes.entrySet()) {
            Notifications.notifyChanges(mAccountId,
                    SyncableDatasetInfo.getSyncableDataDirectoryInfo(namespaceChanges.getKey()),
                    namespaceChanges.getValue());
        }
    }

    /**
     * @return the directory changes, by namespace
     */
    private Map<String, Set<Change<SyncableDatasetInfo>>> executeWithDB(final SQLiteDatabaseWrapper db) {
        final Map<String, Set<Change<SyncableDatasetInfo>>> changes =
                new HashMap<String, Set<Change<SyncableDatasetInfo>>>();
        // Every write, including the directory links, commits together or not at all.
        db.beginTransaction();
        try {
            for (final DatasetRPC dataset : mFetchedDatasets) {
                final String namespace = dataset.getNamespace();
                // Creates the namespace row on first sight inside the transaction, so a rollback
                // removes it too.
                final long namespaceId = NamespacesTable.getIdOrCreate(db, namespace);
                final SnapshotDatasetsTable snapshot = new SnapshotDatasetsTable(db, namespace, namespaceId);
                final PendingDatasetsTable pending = new PendingDatasetsTable(db, namespace, namespaceId);
                final SyncableDatasetInfo info =
                        new SyncableDatasetInfo(namespace, DatasetType.StringMap, dataset.getName());

                Change<SyncableDatasetInfo> change = null;
                if (dataset.isDeleted()) {
                    // As for a dataset found deleted by a records call: a pending creation stays.
                    final int deleted = snapshot.delete(dataset.getName())
                            + pending.deleteByNameAndPendingAction(Collections.singleton(dataset.getName()),
                                    PendingAction.DELETION, PendingAction.NONE);
                    // The count adds snapshot and pending deletions, so DELETED is reported only
                    // if the dataset existed locally in one of them. A cloud deletion of a dataset
                    // unknown here stays silent.
                    if (deleted > 0) {
                        change = new Change<SyncableDatasetInfo>(info, null, Change.Type.DELETED);
                    }
                } else if (snapshot.contains(dataset.getName())) {
                    // An already known dataset reports no change; it is only flagged for download
                    // again.
                    snapshot.markAsNeedsDownload(dataset.getName());
                } else {
                    // A dataset with a pending row was already known locally, so listeners are not
                    // told it was added.
                    if (!pending.contains(dataset.getName())) {
                        change = new Change<SyncableDatasetInfo>(null, info, Change.Type.ADDED);
                    }
                    // The null subscription status leaves that column out of the row written.
                    snapshot.upsert(dataset.getDataset(), null);
                }

                if (change != null) {
                    // Namespace sets are created lazily, so a namespace with no change gets no
                    // entry and no notification.
                    Set<Change<SyncableDatasetInfo>> namespaceChanges = changes.get(namespace);
                    if (namespaceChanges == null) {
                        namespaceChanges = new HashSet<Change<SyncableDatasetInfo>>();
                        changes.put(namespace, namespaceChanges);
                    }
                    namespaceChanges.add(change);
                }
            }

            final DirectoryTable directory = new DirectoryTable(db);
            directory.updateDatasetsUpdateUri(mDirectoryUpdatesUri);
            directory.updateDirectorySubscriptionUri(mSubscriptionUri);

            // This is skipped if any step throws, so endTransaction rolls everything back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return changes;
    }
}
