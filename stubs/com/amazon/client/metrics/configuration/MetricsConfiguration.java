// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls, plus a getter so a run can read back what it was given.
package com.amazon.client.metrics.configuration;

import com.amazon.client.metrics.Priority;

import java.util.Map;

/**
 * The whole metrics pipeline: network, queue, codec, HTTP and the batch pipeline per priority.
 */
public class MetricsConfiguration {
    private final Map<Priority, BatchPipelineConfiguration> mBatchPipelineConfigurations;

    public MetricsConfiguration(final NetworkConfiguration networkConfiguration,
            final BatchQueueConfiguration batchQueueConfiguration, final CodecConfiguration codecConfiguration,
            final HttpConfiguration httpConfiguration,
            final Map<Priority, BatchPipelineConfiguration> batchPipelineConfigurations)
            throws MetricsConfigurationException {
        mBatchPipelineConfigurations = batchPipelineConfigurations;
    }

    public Map<Priority, BatchPipelineConfiguration> getBatchPipelineConfigurations() {
        return mBatchPipelineConfigurations;
    }
}
