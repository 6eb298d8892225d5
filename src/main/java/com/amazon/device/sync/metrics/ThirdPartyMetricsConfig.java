/*
 * Builds the client metrics configuration for the third-party setup and registers it on the static
 * AndroidMetricsFactoryImpl, along with OAuth signing, a device type and a device id.
 * setMetricsConfig is the entry point. It asks createMetricsConfiguration for an HTTP,
 * protocol-buffer encoded configuration with two batch pipelines: a periodic one for
 * normal-priority metrics and an urgent one for high-priority metrics. It then pushes the
 * per-device values. The injected context and OAuth helper must be in place before
 * setMetricsConfig runs, and the resolved device id is kept in a field.
 */
package com.amazon.device.sync.metrics;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.Priority;
import com.amazon.client.metrics.configuration.BatchPipelineConfiguration;
import com.amazon.client.metrics.configuration.BatchQueueConfiguration;
import com.amazon.client.metrics.configuration.BatchQueueType;
import com.amazon.client.metrics.configuration.BatchTransmitterType;
import com.amazon.client.metrics.configuration.CodecConfiguration;
import com.amazon.client.metrics.configuration.CodecType;
import com.amazon.client.metrics.configuration.HttpConfiguration;
import com.amazon.client.metrics.configuration.HttpRequestSignerType;
import com.amazon.client.metrics.configuration.MetricsBatchPipelineConfiguration;
import com.amazon.client.metrics.configuration.MetricsConfiguration;
import com.amazon.client.metrics.configuration.MetricsConfigurationException;
import com.amazon.client.metrics.configuration.NetworkConfiguration;
import com.amazon.client.metrics.configuration.NetworkType;
import com.amazon.client.metrics.configuration.TransportType;
import com.google.inject.Inject;
import com.amazon.dcp.common.ThirdPartyDeviceUtils;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import javax.inject.Named;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ThirdPartyMetricsConfig {
    /**
     * Limits for the normal-priority pipeline, where sizes are bytes or entry counts and times are
     * milliseconds. For example, 5 * 1024 * 1024 = 5,242,880 bytes of queue, and 20 * 60 * 1000 =
     * 1,200,000 ms between transmissions.
     */
    private static final int PERIODIC_QUEUE_CAPACITY_BYTES = 5 * 1024 * 1024;
    private static final int PERIODIC_MAX_BATCH_SIZE = 64 * 1024;
    private static final int PERIODIC_MAX_ENTRIES_IN_QUEUE = 64 * 1024;
    private static final int PERIODIC_MAX_ENTRIES_PER_BATCH = 64 * 1024;
    /**
     * 7 days = 604,800,000 ms, and the expiry below is 1 day = 86,400,000 ms; the L suffix keeps
     * these products in long arithmetic, so larger factors would not overflow int.
     */
    private static final long PERIODIC_BATCH_DELETION_TIME = 7 * 24 * 60 * 60 * 1000L;
    private static final long PERIODIC_BATCH_EXPIRY_TIME = 1 * 24 * 60 * 60 * 1000L;
    private static final long PERIODIC_MAX_BATCH_OPEN_TIME = 10 * 60 * 1000L;
    private static final long PERIODIC_MAX_BATCH_OPEN_TIME_CHECK = 5 * 60 * 1000L;
    private static final long PERIODIC_METRICS_TRANSMISSION_INTERVAL = 20 * 60 * 1000L;

    /**
     * High-priority limits use a smaller 1,048,576-byte queue and hold batches open at most 1000
     * ms, checked every 500 ms. They transmit every 300,000 ms, against 600,000 ms, 300,000 ms and
     * 1,200,000 ms for normal priority.
     */
    private static final int URGENT_QUEUE_CAPACITY_BYTES = 1024 * 1024;
    private static final int URGENT_MAX_BATCH_SIZE = 64 * 1024;
    private static final int URGENT_MAX_ENTRIES_IN_QUEUE = 64 * 1024;
    private static final int URGENT_MAX_ENTRIES_PER_BATCH = 64 * 1024;
    private static final long URGENT_BATCH_DELETION_TIME = 7 * 24 * 60 * 60 * 1000L;
    private static final long URGENT_BATCH_EXPIRY_TIME = 1 * 24 * 60 * 60 * 1000L;
    private static final long URGENT_MAX_BATCH_OPEN_TIME = 1000L;
    private static final long URGENT_MAX_BATCH_OPEN_TIME_CHECK = 1000L / 2;
    private static final long URGENT_METRICS_TRANSMISSION_INTERVAL = 5 * 60 * 1000L;

    private static final String METRICS_END_POINT_1 = "https://metrics-1.example:443";
    private static final String METRICS_END_POINT_2 = "https://metrics-2.example:443";

    /**
     * Handed to the metrics factory as the device type in setMetricsConfig.
     */
    private final static String DEVICE_TYPE_STOCK_ANDROID = "AY856JYRFVLN2";

    @Inject
    @Named("SystemContext")
    private Context mContext;
    @Inject
    private OAuthHelperImpl mOAuthHelper;
    /**
     * Stays null until setMetricsConfig resolves it and passes it to the metrics factory.
     */
    private String mDeviceId;

    /**
     * The configuration is registered first and the device values after it. If
     * createMetricsConfiguration throws, its unchecked exception escapes before the OAuth helper,
     * device type or device id are set.
     */
    public void setMetricsConfig() {
        AndroidMetricsFactoryImpl.setMetricsConfiguration(createMetricsConfiguration());
        AndroidMetricsFactoryImpl.setOAuthHelper(mContext, mOAuthHelper);
        AndroidMetricsFactoryImpl.setDeviceType(mContext, DEVICE_TYPE_STOCK_ANDROID);

        try {
            // Prefers the serial number held in the device data store; only a
            // DeviceDataStoreException triggers the fallback below, so other runtime failures
            // leave the method.
            mDeviceId = DeviceDataStore.getInstance(mContext).getValue("Device Serial Number");
        } catch (DeviceDataStoreException e) {
            // Fall back to the on-device serial number
            mDeviceId = ThirdPartyDeviceUtils.getSerialNumber(mContext);
        }

        AndroidMetricsFactoryImpl.setDeviceId(mContext, mDeviceId);
    }

    /**
     * Wraps the library's checked MetricsConfigurationException in a RuntimeException, so callers
     * need no throws clause but setMetricsConfig aborts on a rejected configuration.
     */
    private MetricsConfiguration createMetricsConfiguration() {
        try {
            // Network configuration
            final TransportType transportType = TransportType.HTTP;
            // Uploads are limited to the Wi-Fi and Ethernet network types; the anonymous
            // NetworkConfiguration below returns this same set object on each call.
            final Set<NetworkType> networkTypes = new HashSet<NetworkType>();
            networkTypes.add(NetworkType.WIFI);
            networkTypes.add(NetworkType.ETHERNET);

            //CodecConfiguration
            final CodecConfiguration codecConfiguration =
                    new CodecConfiguration(CodecType.PROTOCOL_BUFFERS, "1.0");

            //HttpConfiguration
            final HttpConfiguration httpConfiguration =
                    new HttpConfiguration(HttpRequestSignerType.OAUTH
                                                    , METRICS_END_POINT_1
                                                    , METRICS_END_POINT_2);

            // NetworkConfiguration
            final NetworkConfiguration networkConfiguration =
                    new NetworkConfiguration() {

                        public TransportType getTransportType() {
                            return transportType;
                        }

                        public Set<NetworkType> getNetworkTypes() {
                            return networkTypes;
                        }
                    };

            // BatchQueueConfiguration, stored non-volatile
            final BatchQueueConfiguration batchQueueConfiguration =
                    new BatchQueueConfiguration(BatchQueueType.NON_VOLATILE
                                                    , "com.amazon.device.sync"
                    );

            // Batches Configuration
            final Map<Priority, BatchPipelineConfiguration> batchPipelineConfiguration = new HashMap<Priority, BatchPipelineConfiguration>();
            // Normal priority maps to the periodic transmitter. The constants go in the
            // constructor's order: open time, open-time check, batch size, entries per batch,
            // queue capacity, queue entries, deletion time, expiry time, interval, transmitter
            // type.
            batchPipelineConfiguration.put(Priority.NORMAL
                    , new MetricsBatchPipelineConfiguration(PERIODIC_MAX_BATCH_OPEN_TIME
                            , PERIODIC_MAX_BATCH_OPEN_TIME_CHECK
                            , PERIODIC_MAX_BATCH_SIZE
                            , PERIODIC_MAX_ENTRIES_PER_BATCH
                            , PERIODIC_QUEUE_CAPACITY_BYTES
                            , PERIODIC_MAX_ENTRIES_IN_QUEUE
                            , PERIODIC_BATCH_DELETION_TIME
                            , PERIODIC_BATCH_EXPIRY_TIME
                            , PERIODIC_METRICS_TRANSMISSION_INTERVAL
                            , BatchTransmitterType.PERIODIC
                    )
            );
            // High priority maps to the urgent transmitter with the same argument order, so
            // swapping two constants here silently changes a different limit.
            batchPipelineConfiguration.put(Priority.HIGH
                    , new MetricsBatchPipelineConfiguration(URGENT_MAX_BATCH_OPEN_TIME
                            , URGENT_MAX_BATCH_OPEN_TIME_CHECK
                            , URGENT_MAX_BATCH_SIZE
                            , URGENT_MAX_ENTRIES_PER_BATCH
                            , URGENT_QUEUE_CAPACITY_BYTES
                            , URGENT_MAX_ENTRIES_IN_QUEUE
                            , URGENT_BATCH_DELETION_TIME
                            , URGENT_BATCH_EXPIRY_TIME
                            , URGENT_METRICS_TRANSMISSION_INTERVAL
                            , BatchTransmitterType.URGENT
                    )
            );

            // Return Configuration
            return new MetricsConfiguration(networkConfiguration
                    , batchQueueConfiguration
                    , codecConfiguration
                    , httpConfiguration
                    , batchPipelineConfiguration);
        } catch (MetricsConfigurationException exception) {
            throw new RuntimeException(exception);
        }
    }
}
