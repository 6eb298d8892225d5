/*
 * Builds the in-memory listing of one namespace's datasets for an account: it reads the persisted
 * snapshot of datasets, adds those created offline and drops those deleted offline. execute opens
 * the account's database and closes it afterwards, while executeWithDB does the work on a database
 * the caller supplies and leaves it open. The result maps each dataset name to info typed as a
 * string map.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the logic for calculating the in-memory directory contents for a namespace, given the
 * persistence tables.
 *
 */
final class OpenDirectoryOperation {

  private final Context mContext;

  private final String mAccountId;

  private final String mNamespace;

  /**
   * Constructs the OpenDirectoryOperation.
   *
   * @param context
   *          The context
   * @param accountId
   *          The account id
   * @param namespace
   *          The namespace to open
   */
  public OpenDirectoryOperation(final Context context, final String accountId,
      final String namespace) {
    mContext = context;
    mAccountId = accountId;
    mNamespace = namespace;
  }

  /**
   * Execute the operation.
   *
   * @return A map of dataset info for the datasets in this namespace, keyed by the dataset name
   */
  public Map<String, SyncableDatasetInfo> execute() {

    SQLiteDatabaseWrapper db = SyncDb.open(mContext, mAccountId);
    try {
      return executeWithDB(db);
    } finally {
      db.close();
    }
  }

  /** @see #execute() */
  public Map<String, SyncableDatasetInfo> executeWithDB(final SQLiteDatabaseWrapper db) {

    // The lookup and reads share one transaction; setTransactionSuccessful is reached only if no
    // step throws, so endTransaction otherwise ends it without marking it successful.
    db.beginTransaction();
    try {
      Map<String, Dataset> datasets;
      Map<String, SyncableDatasetInfo> datasetsInfo;
      long namespaceId = NamespacesTable.getIdOrCreate(db, mNamespace);

      if (SyncDb.isNamespaceExist(namespaceId)) {
        datasets = mergeSnapshotAndPendingDatasets(db, namespaceId);
        datasetsInfo = convertDatasetsToDatasetInfo(datasets);
      } else {
        // An unknown namespace yields an immutable empty map, unlike the mutable HashMap from the
        // other branch.
        datasetsInfo = Collections.<String, SyncableDatasetInfo>emptyMap();
      }

      db.setTransactionSuccessful();
      return datasetsInfo;
    } finally {
      db.endTransaction();
    }
  }

  private Map<String, Dataset> mergeSnapshotAndPendingDatasets(
      final SQLiteDatabaseWrapper db, final long namespaceId) {

    SnapshotDatasetsTable snapshot = new SnapshotDatasetsTable(db, mNamespace, namespaceId);
    PendingDatasetsTable pending = new PendingDatasetsTable(db, mNamespace, namespaceId);

    Map<String, Dataset> datasets = snapshot.getDatasets();
    Map<String, Dataset> pendingCreatedDatasets = pending.getDatasetsCreatedOffline();
    Map<String, Dataset> pendingRemovedDatasets = pending.getDatasetsDeletedOffline();

    // Removals are applied after additions, so a name both created and deleted offline ends up
    // absent; for example, snapshot {a}, created {b} and deleted {a, b} give an empty map.
    datasets.putAll(pendingCreatedDatasets);
    for (String key : pendingRemovedDatasets.keySet()) {
      datasets.remove(key);
    }
    return datasets;
  }

  private Map<String, SyncableDatasetInfo> convertDatasetsToDatasetInfo(
      final Map<String, Dataset> datasets) {

    Map<String, SyncableDatasetInfo> datasetsInfo = new HashMap<String, SyncableDatasetInfo>();
    for (Dataset dataset : datasets.values()) {
      String datasetName = dataset.getName();
      SyncableDatasetInfo datasetInfo =
              new SyncableDatasetInfo(
                      dataset.getNamespace(), DatasetType.StringMap, datasetName);
      // Keys come from each dataset's own name, not from the merged map's keys, so datasets
      // sharing a name keep only the last one iterated.
      datasetsInfo.put(datasetName, datasetInfo);
    }
    return datasetsInfo;
  }

}
