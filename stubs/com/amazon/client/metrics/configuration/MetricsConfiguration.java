// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls, plus getters so a run can read back what it was given.
package com.amazon.client.metrics.configuration;

import com.amazon.client.metrics.Priority;

import java.util.Map;

/**
 * The whole metrics pipeline: network, queue, codec, HTTP and the batch pipeline per priority.
 */
public class MetricsConfiguration {
    private final NetworkConfiguration mNetworkConfiguration;
    private final BatchQueueConfiguration mBatchQueueConfiguration;
    private final CodecConfiguration mCodecConfiguration;
    private final HttpConfiguration mHttpConfiguration;
    private final Map<Priority, BatchPipelineConfiguration> mBatchPipelineConfigurations;

    /**
     * @throws MetricsConfigurationException if a part is missing.
     */
    public MetricsConfiguration(final NetworkConfiguration networkConfiguration,
            final BatchQueueConfiguration batchQueueConfiguration, final CodecConfiguration codecConfiguration,
            final HttpConfiguration httpConfiguration,
            final Map<Priority, BatchPipelineConfiguration> batchPipelineConfigurations)
            throws MetricsConfigurationException {
        if (networkConfiguration == null || batchQueueConfiguration == null || codecConfiguration == null
                || httpConfiguration == null || batchPipelineConfigurations == null) {
            throw new MetricsConfigurationException("Every part of the metrics configuration is required");
        }
        mNetworkConfiguration = networkConfiguration;
        mBatchQueueConfiguration = batchQueueConfiguration;
        mCodecConfiguration = codecConfiguration;
        mHttpConfiguration = httpConfiguration;
        mBatchPipelineConfigurations = batchPipelineConfigurations;
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return mNetworkConfiguration;
    }

    public BatchQueueConfiguration getBatchQueueConfiguration() {
        return mBatchQueueConfiguration;
    }

    public CodecConfiguration getCodecConfiguration() {
        return mCodecConfiguration;
    }

    public HttpConfiguration getHttpConfiguration() {
        return mHttpConfiguration;
    }

    public Map<Priority, BatchPipelineConfiguration> getBatchPipelineConfigurations() {
        return mBatchPipelineConfigurations;
    }
}
