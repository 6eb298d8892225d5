/*
 * Wraps one Dataset together with the SyncRPC, subscriber id and consumer id it was built with. It
 * exposes the dataset's fields plus three dataset-level calls: delete, paginated record download
 * and record upload. Instances come from DatasetListRPC through the package-private constructor,
 * so they share that object's SyncRPC. Each call sends SyncCallMetadata built from the stored ids,
 * and server failures are tagged with the dataset name, a description and a direction before being
 * rethrown.
 */
package com.amazon.device.sync.rpc;

import com.amazon.dcp.framework.webrpc.ExecutionResult;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.failures.WhispersyncServerException;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;
import com.amazon.whispersync.DirectoryRequestLinks;
import com.amazon.whispersync.GetRecordsLinks;
import com.amazon.whispersync.GetRecordsResponse;
import com.amazon.whispersync.PostUpdatesRequest;
import com.amazon.whispersync.PostUpdatesResponse;
import com.amazon.whispersync.Record;
import com.amazon.whispersync.Subscription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class DatasetRPC {
    private final SyncRPC mRPC;
    private final Dataset mDataset;
    /**
     * Captured when the instance is built and may be null; in that case requests carry no
     * subscriber header.
     */
    private final String mDirSubscriberId;
    private final String mConsumerId;
    /**
     * Null for every instance except the one createDataset builds from the server's returned
     * subscription; isSubscribed tests exactly this.
     */
    private final Subscription mSubscription;

    DatasetRPC(final SyncRPC rpc, final Dataset dataset,
               final Subscription subscription, final String directorySubscriberId,
               final String consumerId) {
        this.mRPC = rpc;
        this.mDataset = dataset;
        this.mSubscription = subscription;
        this.mDirSubscriberId = directorySubscriberId;
        this.mConsumerId = consumerId;
    }

    public String getName() {
        return this.mDataset.getName();
    }

    public String getNamespace() {
        return this.mDataset.getNamespace();
    }

    public String getIdentifier() {
        return this.mDataset.getIdentifier();
    }

    public String getOwner() {
        return this.mDataset.getOwner();
    }

    public boolean isDeleted() {
        return this.mDataset.isIsDeleted();
    }

    public Dataset getDataset() {
        return this.mDataset;
    }

    public Subscription getSubscription() {
        return this.mSubscription;
    }

    public boolean isSubscribed() {
        return mSubscription != null;
    }

    /**
     * The caller supplies the dataset's self uri; it is not derived from mDataset. Any response
     * body is ignored.
     */
    public void delete(final String datasetSelfUri) throws IOException {
        try {
            this.mRPC.makeRequest(datasetSelfUri, null,
                    SyncCallMetadata.constructInstance(
                            SyncCallMetadata.DELETE_DATASET,
                            this.mDirSubscriberId,
                            this.mConsumerId),
                    "");
        } catch (WhispersyncServerException exception) {
            exception.setDatasetName(this.getName());
            exception.setDescription("Error deleting dataset");
            exception.setSyncDirection(WhispersyncClientException.SyncDirection.UPLOAD);
            throw exception;
        }
    }

    /**
     * Pages are fetched lazily, and each page uri, starting with firstPageUri, is requested as
     * given with no default applied. The server returns records keyed in a map, and a page lists
     * that map's values in the map's iteration order.
     */
    public PaginatedResponse<Record, GetRecordsLinks> getRecords(final String firstPageUri) {
        return new PaginatedResponse<Record, GetRecordsLinks>(firstPageUri) {
            @Override
            protected Page<Record, GetRecordsLinks> createNextPage(final String nextPageUri) throws IOException {
                ExecutionResult<GetRecordsResponse> result;
                try {
                    result = mRPC.makeRequest(
                            nextPageUri, null, SyncCallMetadata.constructInstance(SyncCallMetadata.GET_RECORDS, mDirSubscriberId, mConsumerId), "");
                } catch (WhispersyncServerException exception) {
                    exception.setDatasetName(DatasetRPC.this.getName());
                    exception.setDescription("Error fetching records");
                    exception.setSyncDirection(WhispersyncClientException.SyncDirection.DOWNLOAD);
                    throw exception;
                }

                final GetRecordsResponse response = result.getResponse();
                final Map<String, Record> recordsMap = response.getRecords();

                return new Page<Record, GetRecordsLinks>(
                        new ArrayList<Record>(recordsMap.values()),
                        response.getLinks());
            }
        };
    }

    public DatasetLinks getLinks(){
        return this.mDataset.getLinks();
    }

    public PostUpdatesResponse updateRecords(final Collection<Record> changes,
                                             final String datasetUri,
                                             final String directoryUri)
            throws IOException {
        // Keyed by record key, so when two changes share a key the later one in the collection's
        // iteration order replaces the earlier. An empty collection sends an empty update map.
        final Map<String, Record> recordMap = new HashMap<String, Record>();
        for (Record record : changes) {
            recordMap.put(record.getKey(), record);
        }

        final PostUpdatesRequest postUpdatesRequest = new PostUpdatesRequest();
        postUpdatesRequest.setUpdates(recordMap);
        // The directory uri travels inside the request body as a link, separate from datasetUri,
        // which is the request target.
        postUpdatesRequest.setLinks(new DirectoryRequestLinks());
        postUpdatesRequest.getLinks().setDirectory(directoryUri);

        ExecutionResult<PostUpdatesResponse> result;
        try {
            result = this.mRPC.makeRequest(datasetUri, postUpdatesRequest,
                    SyncCallMetadata.constructInstance(SyncCallMetadata.POST_UPDATES,
                            this.mDirSubscriberId, this.mConsumerId),
                            "");
        } catch (WhispersyncServerException exception) {
            exception.setDescription("Uploading records");
            exception.setDatasetName(this.getName());
            exception.setSyncDirection(WhispersyncClientException.SyncDirection.UPLOAD);
            throw exception;
        }

        // Server failures never reach this line because they are rethrown above; other
        // IOExceptions also propagate.
        return result.getResponse();
    }
}
