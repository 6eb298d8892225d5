/*
 * Describes each whispersync HTTP call to the JsonCallMetadata request framework: operation name,
 * HTTP method, response class, base uri, auth type, headers and which status codes count as
 * success. Each static SyncCallMetadataInfo fixes the name, method and response class of one
 * operation, and constructInstance pairs one with per-call header values. Headers are built once
 * in the constructor, and getHeaders adds a fresh Date header every time it is called.
 */
package com.amazon.device.sync.rpc;

import com.amazon.dcp.framework.FeatureHelpers;
import com.amazon.dcp.framework.URIHelpers;
import com.amazon.dcp.framework.auth.DcpAuthType;
import com.amazon.dcp.framework.webrpc.JsonCallMetadata;
import com.amazon.dcp.settings.SettingString;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.whispersync.CreateDatasetResponse;
import com.amazon.whispersync.DeleteDatasetResponse;
import com.amazon.whispersync.DeleteDirectoryResponse;
import com.amazon.whispersync.GetDatasetResponse;
import com.amazon.whispersync.GetDirectoryResponse;
import com.amazon.whispersync.GetRecordsResponse;
import com.amazon.whispersync.PostDirectorySubscriptionResponse;
import com.amazon.whispersync.PostUpdatesResponse;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.cookie.DateUtils;

class SyncCallMetadata<ResponseType> extends JsonCallMetadata<ResponseType> {
    /**
     * The base uri comes from a device-global setting with a built-in default. getBaseUri reads it
     * on every call, so a changed setting applies to the next request.
     */
    private static final SettingString SYNC_BASE_URI = new SettingString(
            SettingsNamespace.DeviceGlobal, "com.amazon.device.sync.SYNC_BASE_URI", "https://api.amazon.com");
    public static final SyncCallMetadataInfo<CreateDatasetResponse> CREATE_DATASET = new SyncCallMetadataInfo
            <CreateDatasetResponse>("CreateDataset", "POST", CreateDatasetResponse.class);
    public static final SyncCallMetadataInfo<GetDatasetResponse> GET_DATASET = new SyncCallMetadataInfo
            <GetDatasetResponse>("GetDataset", "GET", GetDatasetResponse.class);
    public static final SyncCallMetadataInfo<GetDirectoryResponse> GET_DIRECTORY = new SyncCallMetadataInfo
            <GetDirectoryResponse>("GetDirectory", "GET", GetDirectoryResponse.class);
    public static final SyncCallMetadataInfo<GetRecordsResponse> GET_RECORDS = new SyncCallMetadataInfo
            <GetRecordsResponse>("GetRecords", "GET", GetRecordsResponse.class);
    public static final SyncCallMetadataInfo<PostUpdatesResponse> POST_UPDATES = new SyncCallMetadataInfo
            <PostUpdatesResponse>("PostUpdates", "POST", PostUpdatesResponse.class);
    /**
     * These three carry a null response class; their callers in this package do not read a
     * response body.
     */
    public static final SyncCallMetadataInfo<DeleteDatasetResponse> DELETE_DATASET = new SyncCallMetadataInfo
            <DeleteDatasetResponse>("SyncDeleteDataset", "DELETE", null);
    public static final SyncCallMetadataInfo<PostDirectorySubscriptionResponse> POST_DIRECTORY_SUBSCRIPTION = new SyncCallMetadataInfo
            <PostDirectorySubscriptionResponse>("PostDirectorySubscription", "POST", null);
    public static final SyncCallMetadataInfo<DeleteDirectoryResponse> DELETE_ALL_DATASETS = new SyncCallMetadataInfo
            <DeleteDirectoryResponse>("SyncDeleteAllDatasets", "DELETE", null);



    /* If a request's end to end metric is Unknown,
     * it is not sent to the backend.
     */
    private static final String IGNORED_REASON = "Unknown";


    private final SyncCallMetadataInfo<ResponseType> mInfo;
    private final Map<String, String> mHeaders;

    /**
     * Immutable triple of operation name, HTTP method and expected response class; the outer class
     * reads its private fields directly.
     */
    public final static class SyncCallMetadataInfo<ResponseType> {
        private final String mName;
        private final String mMethod;
        private final Class<ResponseType> mResponseClass;

        public SyncCallMetadataInfo(final String name, final String method, final Class<ResponseType> responseClass) {
            this.mName = name;
            this.mMethod = method;
            this.mResponseClass = responseClass;
        }
    }

    /**
     * Protected constructor for static factory {@link #constructInstance(SyncCallMetadata.SyncCallMetadataInfo, String, String)}
     */
    protected SyncCallMetadata(final SyncCallMetadataInfo<ResponseType> info,
                               final String subscriberId,
                               final String endToEndMetricString,
                               final String consumerId) {
        // Example: constructInstance(GET_DATASET, null, "c1") yields only Content-Type and
        // X-WSync-ConsumerId, because the subscriber id is null and the three-argument form passes
        // the ignored reason.
        this.mHeaders = new HashMap<String, String>();
        this.mInfo = info;
        // Request bodies are JSON.
        this.mHeaders.put("Content-Type", "application/json");
        // Subscriber id is null when push notifications are not supported
        if (subscriberId != null) {
            this.mHeaders.put("X-WSync-SubscriberId", subscriberId);
        }

        //Unknown is a special case that doesn't add the ADPReason header.
        if(!IGNORED_REASON.equals(endToEndMetricString)){
            mHeaders.put("X-ADP-Reason", endToEndMetricString);
        }

        if (null != consumerId) {
            mHeaders.put("X-WSync-ConsumerId", consumerId);
        }
    }

    public static <RespType> SyncCallMetadata<RespType> constructInstance(
            SyncCallMetadata.SyncCallMetadataInfo<RespType> info, String subId, String consumerId) {
        // Callers without an end-to-end metric use this form; passing IGNORED_REASON keeps the
        // X-ADP-Reason header off.
        return constructInstance(info, subId, IGNORED_REASON, consumerId);
    }

    public static <RespType> SyncCallMetadata<RespType> constructInstance(
            SyncCallMetadata.SyncCallMetadataInfo<RespType> info, String subId,
               String endToEndMetricString, String consumerId) {
        return new SyncCallMetadata<RespType>(info, subId, endToEndMetricString, consumerId);
    }

    @Override
    public URI getBaseUri() {
        return URIHelpers.parse(SYNC_BASE_URI.getValue());
    }

    @Override
    public String getName() {
        return this.mInfo.mName;
    }

    @Override
    public String getRequestMethod() {
        return this.mInfo.mMethod;
    }

    @Override
    public DcpAuthType getAuthType() {
        // Checked in order, so a device with both MapR5 and LWA uses ADPAuthenticator. OAuth is
        // chosen only when MapR5 is absent and LWA is present, and with none of the three features
        // the call throws.
        if (FeatureHelpers.isMapR5Supported()) {
            return com.amazon.dcp.framework.auth.DcpAuthType.ADPAuthenticator;
        } else if (FeatureHelpers.isLwaSupported()) {
            return com.amazon.dcp.framework.auth.DcpAuthType.OAuth;
        } else if (FeatureHelpers.isSSOSupported()) {
            return com.amazon.dcp.framework.auth.DcpAuthType.ADPAuthenticator;
        } else {
            throw new IllegalStateException("No supported authentication method available.");
        }
    }

    @Override
    public boolean isCompressionEnabled() {
        return false;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Date header in HTTP date format
        final String httpDate = DateUtils.formatDate(new Date(), "EEE, dd MMM yyyy HH:mm:ss zzz");
        // Mutates the shared header map, so repeated calls overwrite Date with the current time
        // and every caller gets the same map instance.
        this.mHeaders.put("Date", httpDate);
        return this.mHeaders;
    }

    @Override
    public boolean isSuccessfulResponseCode(int responseCode) {
        // Examples: 200 and 304 succeed; 307 fails despite being below 400; 199 and 404 fail.
        return responseCode >= 200 && responseCode < 400 && responseCode != 307;
    }

    @Override
    public Class<ResponseType> getResponseClass() {
        return this.mInfo.mResponseClass;
    }

    @Override
    public boolean allowAnonymousCall() {
        return false;
    }

}
