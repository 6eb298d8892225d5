/*
 * Downloads the records of one dataset from the service and stores them in the account's local
 * sync database. doExecute first resolves the dataset through getDataset. That method reads the
 * local snapshot and, if it is missing, runs a send sync for this dataset name and then a full
 * dataset fetch, re-reading the database after each attempt. With a dataset in hand, doExecute
 * requests records from the dataset's records link. saveUpdates then splits each page into
 * deletions and modifications and saves them. The operation reports false only when no local
 * dataset can be found even after both resync attempts.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.rpc.DatasetListRPC;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.device.sync.rpc.PaginatedResponse;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.GetRecordsLinks;
import com.amazon.whispersync.Record;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class FetchRecordsSyncOperation extends AbstractDatasetSyncOperation {

    private final String mAccountId;
    private final String mNamespace;
    private final String mDatasetName;
    private final Context mContext;

    public FetchRecordsSyncOperation(
            int sequenceNumber,
            String accountId,
            String namespace,
            String datasetName,
            DCPLog log,
            Context context) {
        // The description shown for this operation is built from namespace and dataset name. The
        // base class is told this is a DOWNLOAD at RECORDS scope.
        super(sequenceNumber,
                String.format("Fetching records in %s/%s", namespace, datasetName),
                accountId,
                namespace,
                datasetName,
                WhispersyncClientException.SyncDirection.DOWNLOAD,
                Synchronizer.SyncActionScope.RECORDS,
                log);
        mAccountId = accountId;
        mNamespace = namespace;
        mDatasetName = datasetName;
        mContext = context;
    }

    @Override
    protected boolean doExecute(Context context, DCPLog log) throws IOException {
        boolean result = true;
        Dataset dataset = getDataset(context);
        if (dataset == null) {
            result = false;
        }
        else {
            DatasetListRPC datasetListRPC = new DatasetListRPC(context, mAccountId, mNamespace);
            DatasetRPC datasetRPC = datasetListRPC.createLocalDataset(dataset);
            PaginatedResponse<Record, GetRecordsLinks> response = datasetRPC.getRecords(dataset.getLinks().getRecords());
            do {
                List<Record> updates = response.next();
                // Each page is saved by its own db operation, together with the links the response
                // reports after that page was read.
                saveUpdates(context, datasetRPC, updates, response.getLinks());
            } while(response.hasNext());
        }
        return result;
    }

    private void saveUpdates(Context context, DatasetRPC datasetRPC, List<Record> updates, GetRecordsLinks links) {
        // Records are routed only by their deleted flag, so each record lands in exactly one of
        // the two sets. Duplicates collapse according to Record equality.
        Set<Record> deletedRecords = new HashSet<Record>();
        Set<Record> modifications = new HashSet<Record>();
        for (Record update : updates) {
            if (update.isIsDeleted()) {
                deletedRecords.add(update);
            } else {
                modifications.add(update);
            }
        }
        SaveFetchedRecordsDbOperation saveFetchedRecords = new SaveFetchedRecordsDbOperation(context, mAccountId, datasetRPC, deletedRecords, modifications, links);
        saveFetchedRecords.execute();
    }

    private Dataset getDataset(Context context) throws IOException {
        GetDatasetDbOperation getDatasetDbOperation = new GetDatasetDbOperation(context, mAccountId, mNamespace, mDatasetName);
        Dataset dataset = getDatasetDbOperation.execute();
        // The same db operation object is re-run after each attempt because it holds only
        // identifiers and opens the database anew on each execute. If both attempts leave the
        // table without this dataset, null is returned.
        if (dataset == null) {
            // if there were no dataset for the datasetName in the local db, try resync with the service first
            SendDatasetsSyncOperation sendDatasetsSyncOperation = new SendDatasetsSyncOperation(mId, mAccountId, mNamespace, mLog);
            sendDatasetsSyncOperation.executeWithPendingDatasets(context, Collections.singletonList(mDatasetName));
            dataset = getDatasetDbOperation.execute();
            if (dataset == null) {
                // if there was still no dataset in the local db, perform a resync with fetch
                FetchDatasetsSyncOperation fetchDatasetsSyncOperation = new FetchDatasetsSyncOperation(mId, mAccountId, mLog, false, mContext);
                fetchDatasetsSyncOperation.execute(context, mLog);
                dataset = getDatasetDbOperation.execute();
            }
        }
        return dataset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Beyond the superclass check, two operations match when namespace and dataset name match.
        // hashCode mixes the same two fields, so equal operations hash equally.
        if (!super.equals(o)) return false;

        FetchRecordsSyncOperation that = (FetchRecordsSyncOperation) o;

        if (!mDatasetName.equals(that.mDatasetName)) return false;
        if (!mNamespace.equals(that.mNamespace)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mNamespace.hashCode();
        result = 31 * result + mDatasetName.hashCode();
        return result;
    }

    @Override
    protected String getLockKey() {
        // The key is the dataset name alone, so operations on same-named datasets in different
        // namespaces share a lock key.
        return mDatasetName;
    }
}
