/*
 * Downloads the dataset directory for an account page by page and stores each page's datasets
 * together with its updates and subscription URIs. When embedding is enabled, it also splits each
 * dataset's embedded records into deleted and new or modified sets and saves them with the
 * dataset's links. The download starts from the updates URI already stored in the database, and
 * each page writes a new one.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.gear.Constants;
import com.amazon.device.sync.platform.WhispersyncConfig;
import com.amazon.device.sync.rpc.DatasetListRPC;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.device.sync.rpc.PaginatedResponse;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.EndToEndMetric;
import com.amazon.whispersync.GetDirectoryLinks;
import com.amazon.whispersync.GetRecordsLinks;
import com.amazon.whispersync.Record;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sync operation that downloads the dataset directory and, when records are embedded, saves the datasets' records.
 */
class FetchDatasetsSyncOperation extends SyncOperation {
    /**
     * This field is injected in the constructor and read there right away to decide on embedding.
     */
    @Inject
    private WhispersyncConfig mWhispersyncConfig;

    private final String mAccountId;
    private final EndToEndMetric mEndToEndMetric;
    private final boolean mShouldEmbedRecords;

    public FetchDatasetsSyncOperation(int operationId, String accountId, final DCPLog log, boolean shouldEmbedRecords, Context context) {
        // This overload uses Constants.STUB_REASON as the metric.
        this(operationId, accountId, Constants.STUB_REASON, log, shouldEmbedRecords, context);
    }

    public FetchDatasetsSyncOperation(int operationId, String accountId, EndToEndMetric endToEndMetric, final DCPLog log, boolean shouldEmbedRecords, Context context) {
        super(operationId, "Fetching datasets", WhispersyncClientException.SyncDirection.DOWNLOAD,
                Synchronizer.SyncActionScope.DATASETS, log);

        mAccountId = accountId;
        mEndToEndMetric = endToEndMetric;
        // Injection must come before the next line, which reads mWhispersyncConfig.
        SyncGuiceHelper.injectMembers(context, this);
        // Records are embedded only if the caller asks for them and batching is not disabled. For
        // example, shouldEmbedRecords true with batching disabled gives false.
        mShouldEmbedRecords = !mWhispersyncConfig.getIsBatchingDisabled() && shouldEmbedRecords;
    }

    @Override
    protected boolean doExecute(final Context context, DCPLog log) throws IOException {
        DatasetListRPC datasetListRPC = new DatasetListRPC(context, mAccountId, null);

        // Starting from the stored updates URI continues from wherever the previous fetch left
        // off.
        String directoryUri = this.getDirectoryUriFromDB(context);
        PaginatedResponse<DatasetRPC, GetDirectoryLinks> paginatedDatasets = datasetListRPC.getDatasets(directoryUri, mEndToEndMetric, mShouldEmbedRecords);
        // A do-while loop processes the first page before hasNext is checked.
        do {
            List<DatasetRPC> fetchedDatasets = paginatedDatasets.next();
            // The URIs are read after next() so they belong to the page just fetched. They are
            // saved with that page, which moves the stored starting point forward page by page.
            directoryUri = paginatedDatasets.getUpdatesUri();
            String subscriptionUri = paginatedDatasets.getSubscriptionUri();

            SaveFetchedDatasetsDbOperation saveFetchedDatasetsDbOperation = new SaveFetchedDatasetsDbOperation(context,
                    mAccountId, fetchedDatasets, directoryUri, subscriptionUri);
            saveFetchedDatasetsDbOperation.execute();

            if (mShouldEmbedRecords) {
                for (DatasetRPC datasetRPC: fetchedDatasets) {
                    final Dataset dataset = datasetRPC.getDataset();
                    // A dataset is skipped only when it has no records and no future link. A
                    // future link alone is still saved, with empty record sets.
                    if ((dataset.getRecords() == null || dataset.getRecords().isEmpty())&&
                           (dataset.getLinks().getFuture() == null)) {
                        continue;
                    }

                    final Set<Record> deletedRecords = new HashSet<>();
                    final Set<Record> newOrModifiedRecords = new HashSet<>();

                    // Records can be null here when the dataset was kept only for its future link.
                    if (dataset.getRecords() != null) {
                        for (Record record : dataset.getRecords().values()) {
                            if (record.isIsDeleted()) {
                                deletedRecords.add(record);
                            } else {
                                newOrModifiedRecords.add(record);
                            }
                        }
                    }

                    //if there are no records but the dataset has a future link we process that
                    GetRecordsLinks links = new GetRecordsLinks();
                    links.setDataset(dataset.getLinks().getSelf());
                    links.setFuture(dataset.getLinks().getFuture());
                    links.setNext(dataset.getLinks().getNext());
                    links.setPrev(dataset.getLinks().getPrev());

                    // If a dataset is no longer available, only that dataset's records are
                    // skipped, and the loop goes on with the rest.
                    try {
                        new SaveFetchedRecordsDbOperation(context, 
                                mAccountId, datasetRPC, deletedRecords, newOrModifiedRecords, links).execute();
                    } catch (ResourceNotAvailableException e) {
                        // The dataset is no longer available; its records are skipped
                    }
                }
            }

        } while (paginatedDatasets.hasNext());
        // An IOException from the RPC or the saves propagates to the caller instead of giving a
        // false result.
        return true;
    }

    private String getDirectoryUriFromDB(Context context) {
        // read the stored directory updates URI from the internal database
        GetDatasetUpdatesUriDbOperation getDatasetUpdatesUriDbOperation = new GetDatasetUpdatesUriDbOperation(context, mAccountId);
        return getDatasetUpdatesUriDbOperation.execute();
    }

    @Override
    protected String getLockKey() {
        // The key is the same DATASETS scope that is passed to the superclass constructor.
        return Synchronizer.SyncActionScope.DATASETS.toString();
    }
}
