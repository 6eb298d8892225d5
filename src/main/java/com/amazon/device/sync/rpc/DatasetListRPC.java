/*
 * Talks to the sync service's per-account dataset directory: it creates, fetches, lists and
 * deletes datasets and wraps each returned Dataset in a DatasetRPC that shares this object's
 * SyncRPC. Every request goes through mRPC.makeRequest with a SyncCallMetadata that carries the
 * operation, the push subscriber id and the consumer id. The subscriber id is present only when
 * push notifications are supported. Server failures are caught as WhispersyncServerException,
 * tagged with a description, a sync direction and sometimes the dataset name, and rethrown.
 * Listing is paginated: getDatasets returns a PaginatedResponse whose pages are fetched lazily,
 * and only the first successful page request carries the end-to-end metric header.
 */
package com.amazon.device.sync.rpc;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.URIHelpers;
import com.amazon.dcp.framework.webrpc.ExecutionResult;
import com.amazon.device.sync.SyncGuiceHelper;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.failures.WhispersyncServerException;
import com.amazon.device.sync.gear.Constants;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.device.sync.platform.WhispersyncConfig;
import org.codehaus.jackson.map.ObjectMapper;
import com.amazon.whispersync.CreateDatasetLinks;
import com.amazon.whispersync.CreateDatasetRequest;
import com.amazon.whispersync.CreateDatasetResponse;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;
import com.amazon.whispersync.EndToEndMetric;
import com.amazon.whispersync.GetDatasetResponse;
import com.amazon.whispersync.GetDirectoryLinks;
import com.amazon.whispersync.GetDirectoryResponse;
import com.amazon.whispersync.Subscription;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DatasetListRPC {
    @Inject private DCPLog mLog;
    @Inject private Context mContext;
    @Inject private SyncRPC.Factory mRPCFactory;
    @Inject private ObjectMapper mObjectMapper;
    @Inject private WhispersyncConfig mWhispersyncConfig;

    /**
     * Built from the injected factory for mAccountId and handed to every DatasetRPC this class
     * creates, so all of them send requests through the same SyncRPC.
     */
    private final SyncRPC mRPC;

    /**
     * Default directory path for the account, used when a caller passes a null directory uri and
     * by deleteAll; for account "a1" it is "/whispersync/v2/data/a1/datasets?quiet=true".
     */
    private final String mDirectoryUri;
    private final String mNamespace;
    private final String mAccountId;

    public DatasetListRPC(final Context context, final String accountId, final String namespace) {
        // Injection has to run first because the line that builds mRPC reads the injected
        // mRPCFactory field, which is unset before this call.
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(context), this);
        this.mAccountId = accountId;
        this.mDirectoryUri = "/whispersync/v2/data/" + accountId + "/datasets?quiet=true";
        this.mNamespace = namespace;
        this.mRPC = mRPCFactory.create(accountId);
    }

    /**
     * Posts a CreateDatasetRequest to dcsDirectory, or to the account's default directory when
     * dcsDirectory is null. The new dataset is wrapped together with the subscription the server
     * returned and the response-level links.
     */
    public DatasetRPCWrapper<CreateDatasetLinks> createDataset(final String name, final String dcsDirectory) throws IOException {
        final CreateDatasetRequest body = new CreateDatasetRequest();
        body.setName(name);
        body.setNamespace(mNamespace);
        if (this.mWhispersyncConfig.supportsPushNotifications()) {
            final Subscription subscription = this.mWhispersyncConfig.getPushSubscription(this.mAccountId);
            body.setSubscription(subscription);
        }
        ExecutionResult<CreateDatasetResponse> result;
        try {
            result = mRPC.makeRequest(this.getDirectoryUri(dcsDirectory,false), body,
                    SyncCallMetadata.constructInstance(
                            SyncCallMetadata.CREATE_DATASET,
                            this.getSubscriberId(),
                            StaticUtils.readConsumerId(this.mContext)),
                    "");
        } catch (WhispersyncServerException exception) {
            // Creation is an upload, so the failure is tagged UPLOAD and names the dataset that
            // could not be created; other IOExceptions from the request pass through untouched.
            exception.setDatasetName(name);
            exception.setDescription("Error creating dataset");
            exception.setSyncDirection(WhispersyncClientException.SyncDirection.UPLOAD);
            throw exception;
        }
        final CreateDatasetResponse response = result.getResponse();
        return new DatasetRPCWrapper<CreateDatasetLinks>(
                new DatasetRPC(this.mRPC,
                        response.getDataset(),
                        response.getSubscription(),
                        this.getSubscriberId(),
                        StaticUtils.readConsumerId(this.mContext)),
                response.getLinks());
    }

    /**
     * Fetches one dataset by its self link. The wrapped DatasetRPC gets a null subscription, so
     * its isSubscribed() reports false, and the wrapper carries the dataset's own links rather
     * than response-level links.
     */
    public DatasetRPCWrapper<DatasetLinks> getDataset(final String datasetSelfLink) throws IOException {
        ExecutionResult<GetDatasetResponse> result;
        try {
            result = mRPC.makeRequest(datasetSelfLink, null,
                    SyncCallMetadata.constructInstance(
                            SyncCallMetadata.GET_DATASET,
                            this.getSubscriberId(),
                            StaticUtils.readConsumerId(this.mContext)),
                            "");
        } catch (WhispersyncServerException exception) {
            exception.setDescription("Error fetching dataset info: " + datasetSelfLink);
            exception.setSyncDirection(WhispersyncClientException.SyncDirection.DOWNLOAD);
            throw exception;
        }
        final GetDatasetResponse response = result.getResponse();
        final Dataset dataset = response.getDataset();
        return new DatasetRPCWrapper<DatasetLinks>(
                new DatasetRPC(this.mRPC,
                        dataset, null,
                        this.getSubscriberId(),
                        StaticUtils.readConsumerId(this.mContext)),
                dataset.getLinks());
    }

    /**
     * Wraps a Dataset the caller already holds without sending any request through mRPC; as with
     * getDataset, the result has no subscription.
     */
    public DatasetRPC createLocalDataset(final Dataset dataset) throws IOException {
        return new DatasetRPC(this.mRPC, dataset, null, this.getSubscriberId(), StaticUtils.readConsumerId(this.mContext));
    }

    /**
     * Nothing is requested here; each page is requested when the returned PaginatedResponse calls
     * createNextPage. A null firstPageUri selects the account's default directory in
     * getDirectoryUri, and getMetricString treats it as a bootstrap. The metric string is computed
     * once, up front, and reused by every page fetch.
     */
    public PaginatedResponse<DatasetRPC, GetDirectoryLinks> getDatasets(final String firstPageUri,
                                                                        final EndToEndMetric endToEndMetric,
                                                                        final boolean embedDatasets) {
        final String endToEndMetricString = this.getMetricString(firstPageUri, endToEndMetric);

        return new PaginatedResponse<DatasetRPC, GetDirectoryLinks>(firstPageUri) {
            // Per-response flag: the end-to-end metric header goes only on the first page request
            // that succeeds.
            boolean mFirstTime = true;

            @Override
            protected Page<DatasetRPC, GetDirectoryLinks> createNextPage(String nextPageUri) throws IOException {
                ExecutionResult<GetDirectoryResponse> result;
                try {
                    result = mRPC.makeRequest(DatasetListRPC.this.getDirectoryUri(nextPageUri,embedDatasets),null,
                            this.mFirstTime ?
                                    SyncCallMetadata.constructInstance(
                                        SyncCallMetadata.GET_DIRECTORY,
                                        DatasetListRPC.this.getSubscriberId(),
                                        endToEndMetricString,
                                        StaticUtils.readConsumerId(DatasetListRPC.this.mContext)) :
                                    SyncCallMetadata.constructInstance(
                                        SyncCallMetadata.GET_DIRECTORY,
                                        DatasetListRPC.this.getSubscriberId(),
                                        StaticUtils.readConsumerId(DatasetListRPC.this.mContext)),
                                        "");
                    // Cleared only after makeRequest returns, so a first request that throws
                    // leaves the flag set and the next page request still carries the metric.
                    this.mFirstTime = false;
                } catch (WhispersyncServerException exception) {
                    // When a metric is present, its string form is appended to the description to
                    // record why the download was attempted.
                    exception.setDescription("Error downloading directory."
                            + ((endToEndMetric != null) ? ",Tried downloading due to :" + endToEndMetric : ""));
                    exception.setSyncDirection(WhispersyncClientException.SyncDirection.DOWNLOAD);
                    throw exception;
                }
                final GetDirectoryResponse response = result.getResponse();

                final List<DatasetRPC> datasetList = new ArrayList<DatasetRPC>();
                for (Dataset dataset : response.getDatasets()) {
                    datasetList.add(new DatasetRPC(mRPC, dataset, null, DatasetListRPC.this.getSubscriberId(), StaticUtils.readConsumerId(DatasetListRPC.this.mContext)));
                }

                return new Page<DatasetRPC, GetDirectoryLinks>(datasetList, response.getLinks());
            }
        };
    }

    /**
     * Serializes the end-to-end metric for a directory request.
     * @param uri the directory uri, null for the default directory
     * @param endToEndMetric the end-to-end metric of the request
     * @return the serialized metric, or null if there is none
     */
    private String getMetricString(final String uri, final EndToEndMetric endToEndMetric) {
        String endToEndMetricString = null;
        // A STUB_REASON metric short-circuits to null even when uri is null, so it is never
        // replaced by BOOTSTRAP.
        if (Constants.STUB_REASON.equals(endToEndMetric)) {
           return endToEndMetricString;
        }

        //a null uri is treated as a BOOTSTRAP request
        EndToEndMetric endToEndMetricObject = endToEndMetric;
        // Worked cases: uri null with any non-stub metric serializes BOOTSTRAP; uri set with a
        // null metric returns null; uri set with a metric serializes that metric with the injected
        // ObjectMapper.
        if (uri == null) {
            endToEndMetricObject = Constants.BOOTSTRAP;
        }

        //serialize the reason.
        if (endToEndMetricObject != null) {
            try {
                endToEndMetricString = this.mObjectMapper.writeValueAsString(endToEndMetricObject);
            } catch (IOException exception) {
                // A serialization failure is logged and swallowed; the method then returns null
                // and the directory request still goes ahead.
                this.mLog.e("IO Exception while serializing endToEndMetric", exception);
            }
        }
        //return the serialized content.
        return endToEndMetricString;
    }

    /**
     * Null unless push notifications are supported; SyncCallMetadata leaves out the subscriber
     * header when it is null.
     */
    private String getSubscriberId() {
        String subscriberId = null;
        if (this.mWhispersyncConfig.supportsPushNotifications()) {
            subscriberId = this.mWhispersyncConfig.getSubscriberId();
        }
        return subscriberId;
    }

    /**
     * Example: uri null with embedDatasets true starts from mDirectoryUri and adds an embed
     * parameter with value records.first_page. An explicit uri, such as a next-page link, is used
     * as given.
     */
    private String getDirectoryUri(final String uri, final boolean embedDatasets) {
        String directoryUri = (uri != null) ? uri : mDirectoryUri;
        if (embedDatasets) {
            directoryUri = URIHelpers.addParameter(directoryUri, "embed", "records.first_page");
        }
        return directoryUri;
    }

    /**
     * Sends DELETE_ALL_DATASETS to the default directory path and ignores any response body;
     * server failures are tagged as uploads before being rethrown.
     */
    public void deleteAll() throws IOException {
        try {
            this.mRPC.makeRequest(this.mDirectoryUri, null,
                    SyncCallMetadata.constructInstance(
                            SyncCallMetadata.DELETE_ALL_DATASETS,
                            this.getSubscriberId(),
                            StaticUtils.readConsumerId(this.mContext)),
                    "");
        } catch (WhispersyncServerException exception) {
            exception.setDescription("Error deleting directory");
            exception.setSyncDirection(WhispersyncClientException.SyncDirection.UPLOAD);
            throw exception;
        }
    }
}
