/*
 * Sends each locally pending dataset change in one namespace to the service, creating datasets
 * that are not marked deleted and deleting those that are. doExecute and
 * executeWithPendingDatasets both read the pending datasets from the database and hand the chosen
 * ones to executeWithDatasets. That method walks them in order, threads the directory URI from one
 * creation response into the next request, and always writes whatever was created or deleted back
 * to the database, even when a request fails part way.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.rpc.DatasetListRPC;
import com.amazon.device.sync.rpc.DatasetRPC;
import com.amazon.device.sync.rpc.DatasetRPCWrapper;
import com.amazon.whispersync.CreateDatasetLinks;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class SendDatasetsSyncOperation extends SyncOperation {

    private final String mAccountId;
    private final String mNamespace;

    public SendDatasetsSyncOperation(final int id, final String accountId, final String namespace, final DCPLog log) {
        super(
                id,
                String.format("Sending datasets in %s", namespace),
                WhispersyncClientException.SyncDirection.UPLOAD,
                Synchronizer.SyncActionScope.DATASETS,
                log);

        this.mAccountId = accountId;
        this.mNamespace = namespace;
    }

    @Override
    protected boolean doExecute(final Context context, final DCPLog log) throws IOException {
        // mId is passed so the database read is tied to this operation's id.
        GetPendingDatasetsDbOperation operation = new GetPendingDatasetsDbOperation(context, mAccountId, mNamespace, mId);
        Map<String, Dataset> result = operation.execute();
        Collection<Dataset> datasets = result.values();
        return executeWithDatasets(context, datasets);
    }

    /**
     * sends the given datasets that are pending.
     *
     * @param pendingDatasetNames names of the datasets to send. names without a pending dataset are skipped.
     * @return true once the datasets have been sent.
     */
    public boolean executeWithPendingDatasets(final Context context, final Collection<String> pendingDatasetNames) throws IOException {

        GetPendingDatasetsDbOperation operation = new GetPendingDatasetsDbOperation(context, mAccountId, mNamespace, mId);
        Map<String, Dataset> allPendingDatasets = operation.execute();
        List<Dataset> pendingDatasetsToExecuteWith = new ArrayList<Dataset>();

        // Names are looked up in the full pending map, so a name with no pending dataset is
        // skipped and a duplicate name adds the same dataset twice.
        for (String pendingDatasetName : pendingDatasetNames) {
            if (allPendingDatasets.containsKey(pendingDatasetName)) {
                pendingDatasetsToExecuteWith.add(allPendingDatasets.get(pendingDatasetName));
            }
        }

        return executeWithDatasets(context, pendingDatasetsToExecuteWith);
    }

    private boolean executeWithDatasets(final Context context, final Collection<Dataset> pendingDatasets) throws IOException {

        final List<DatasetRPC> deletedDatasets = new ArrayList<DatasetRPC>();
        final List<DatasetRPC> createdDatasets = new ArrayList<DatasetRPC>();
        final DatasetListRPC datasetListRPC = new DatasetListRPC(context, mAccountId, mNamespace);
        // The stored directory URI is only the starting value; each successful creation replaces
        // it with the directory link the service returned.
        String directoryUri = getDirectoryUriFromDB(context);
        mLog.i("Sending %d dataset update for '%s' namespace", pendingDatasets.size(), mNamespace);

        try {
            // Requests go one at a time, and the first IOException ends the loop. For example,
            // with pending A (create), B (delete) and C (create), if C fails then A and B are
            // still saved by the finally block, using the directory URI returned for A.
            for (final Dataset dataset : pendingDatasets) {
                final boolean isCreationRequest = !dataset.isIsDeleted();
                try {
                    if (isCreationRequest) {
                        final DatasetRPCWrapper<CreateDatasetLinks> wrapper = createDataset(datasetListRPC, dataset, directoryUri);
                        directoryUri = wrapper.getLinks().getDirectory();
                        createdDatasets.add(wrapper.getRPC());

                        mLog.i("dataset '%s/%s' has been created/subscribed to",
                                mNamespace, dataset.getName());
                    } else {
                        deletedDatasets.add(deleteDataset(datasetListRPC, dataset));
                    }
                } catch (final IOException e) {
                    // Only a failed creation is written to the database here; a failed deletion is
                    // just logged and rethrown.
                    if (isCreationRequest) {
                        // record the failed creation request in the db
                        HandleCreationRequestFailureDbOperation op = new HandleCreationRequestFailureDbOperation(context, mAccountId, mNamespace, dataset.getName());
                        op.execute();
                    }
                    mLog.e("Failed to %s dataset '%s'", isCreationRequest ? "create" : "delete", dataset.getName(), e.getMessage());
                    // Rethrowing skips the return below, so the caller sees the failure while the
                    // finally block still saves the partial results.
                    throw e;
                }
            }
        } finally {

            // save if there is any updates, or their lack of.
            SaveUpdatedDatasetsDbOperation operation = new SaveUpdatedDatasetsDbOperation(context, mAccountId, mNamespace, createdDatasets, deletedDatasets, mId, directoryUri);
            operation.execute();
        }

        // The result is true on every normal return; failure is reported only by the thrown
        // IOException.
        return true;
    }

    private DatasetRPC deleteDataset(final DatasetListRPC datasetListRPC, final Dataset dataset) throws IOException {
        // The local RPC object is built before any network call, so the dataset counts as deleted
        // even when no request is sent.
        final DatasetRPC deletedDatasetRPC = datasetListRPC.createLocalDataset(dataset);
        final DatasetLinks links = dataset.getLinks();

        // attempt to send deletion request if there is link
        if (links != null && links.getSelf() != null) {
            deletedDatasetRPC.delete(links.getSelf());
            mLog.i("Dataset '%s/%s' has been deleted on server", mNamespace, dataset.getName());
        } else {
            mLog.i("Dataset '%s/%s' is not known to be exist on the server. Skip sending deletion request", mNamespace, dataset.getName());
        }
        return deletedDatasetRPC;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final SendDatasetsSyncOperation that = (SendDatasetsSyncOperation) o;

        // Two operations are equal only if the base class agrees and they target the same
        // namespace.
        return this.mNamespace.equals(that.mNamespace);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        return 31 * result + mNamespace.hashCode();
    }

    @Override
    protected String getLockKey() {
        // The lock key names only the scope, so dataset operations for different namespaces share
        // one lock even though they are not equal.
        return Synchronizer.SyncActionScope.DATASETS.toString();
    }

    /**
     * send creation request for the dataset.
     *
     * @param datasetListRPC the wrapper capable of creating DatasetRPC objects
     * @param dataset the dataset to sync
     * @param directoryUri the directory uri as a string
     * @return the created dataset rpc and its links
     * @throws IOException if the creation request fails
     */
    private DatasetRPCWrapper<CreateDatasetLinks> createDataset(final DatasetListRPC datasetListRPC, final Dataset dataset, final String directoryUri) throws IOException {
        return datasetListRPC.createDataset(dataset.getName(), directoryUri);
    }

    private String getDirectoryUriFromDB(final Context context) {
        return new GetDatasetUpdatesUriDbOperation(context, mAccountId).execute();
    }
}
