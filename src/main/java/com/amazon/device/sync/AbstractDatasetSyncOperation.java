/*
 * Holds the account, namespace and dataset name for a sync operation on one dataset and decides
 * what happens when the remote store reports that dataset as unavailable. In that case it deletes
 * the dataset's local rows from the snapshot and pending tables in one transaction. If any row was
 * removed, it publishes a single DELETED change for the namespace's data directory. Equality and
 * hashing extend the superclass's with the dataset name, so two otherwise equal operations on
 * different datasets stay distinct.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.failures.LocalStoreException;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.util.Collections;
import java.util.Set;

abstract class AbstractDatasetSyncOperation extends SyncOperation {
	private final String mAccountId;
	private final String mNamespace;
	private final String mDatasetName;

	protected AbstractDatasetSyncOperation(final int id, final String description, final String accountId,
			final String namespace, final String datasetName,
			final WhispersyncClientException.SyncDirection syncDirection,
			final Synchronizer.SyncActionScope syncActionScope, final DCPLog log) {
		super(id, description, syncDirection, syncActionScope, log);

		// All three values must be non-null, because mDatasetName is dereferenced later in equals
		// and hashCode and the others feed database and notification calls.
		Checks.checkNotNull(accountId, IllegalArgumentException.class, "AccountId cannot be null");

		Checks.checkNotNull(namespace, IllegalArgumentException.class, "Namespace cannot be null");

		Checks.checkNotNull(datasetName, IllegalArgumentException.class, "Datasetname cannot be null");

		mAccountId = accountId;
		mNamespace = namespace;
		mDatasetName = datasetName;
	}

	@Override
	protected LocalStoreException generateLocalStoreException() {
		// The dataset name is included so a local storage failure identifies which dataset it hit.
		return new LocalStoreException(mDescription, mDatasetName, mSyncDirection);
	}

	@Override
	protected void handleResourceNotAvailableException(final Context context, final ResourceNotAvailableException e) {
		// dataset was deleted in the remote store.
		// delete it from the local store, then notify the data store change

		final int deletedCount = deleteDatasetFromSnapshotAndPendingTables(context);

		// only notify if deletion
		if (deletedCount > 0) {
			// The notification describes the dataset as a string-map dataset inside its namespace,
			// with a single DELETED entry.
			final Set<Change<SyncableDatasetInfo>> changes = Collections.singleton(
					new Change<SyncableDatasetInfo>(new SyncableDatasetInfo(mNamespace, DatasetType.StringMap,
							mDatasetName), null, Change.Type.DELETED));

			Notifications.notifyChanges(mAccountId, SyncableDatasetInfo.getSyncableDataDirectoryInfo(mNamespace),
					changes);
		}
	}

	/*
	 * deletes the dataset record from the Dataset Snapshot and the Dataset Pending tables.
	 */
	private int deleteDatasetFromSnapshotAndPendingTables(final Context context) {
		int deletedCount = 0;
		// The database is opened per account and always closed in the finally block; if a table
		// call throws, the transaction ends without being marked successful, so neither deletion
		// is kept.
		SQLiteDatabaseWrapper db = SyncDb.open(context, mAccountId);
		try {
			db.beginTransaction();

			// get the namespace id
			final long namespaceId = new NamespacesTable(db).getIdOrCreate(mNamespace);

			// delete from the snapshot table
			deletedCount += new SnapshotDatasetsTable(db, mNamespace, namespaceId).delete(mDatasetName);

			// remove it from the Pending table if its pending action is deletion or none
			deletedCount += new PendingDatasetsTable(db, mNamespace, namespaceId).deleteByNameAndPendingAction(
					Collections.singleton(mDatasetName), SyncContract.Datasets.PendingAction.DELETION,
					SyncContract.Datasets.PendingAction.NONE);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}

		return deletedCount;
	}

	@Override
	public boolean equals(final Object o) {
		boolean equals = false;
		if (this == o) {
			equals = true;
		} else if (o != null && getClass() == o.getClass()) {
			if (super.equals(o)) {
				AbstractDatasetSyncOperation that = (AbstractDatasetSyncOperation) o;
				// The dataset name is compared only after the exact runtime class matches and the
				// superclass fields are equal.
				equals = this.mDatasetName.equals(that.mDatasetName);
			}
		}

		return equals;

	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Combines the hashes with a multiplier of 31 over the same fields equals uses, which
		// keeps equal objects hashing equally.
		return 31 * result + mDatasetName.hashCode();
	}
}
