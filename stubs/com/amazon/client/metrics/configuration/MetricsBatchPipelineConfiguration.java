// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls, plus a getter so a run can read back what it was given.
package com.amazon.client.metrics.configuration;

public class MetricsBatchPipelineConfiguration implements BatchPipelineConfiguration {
    private final BatchTransmitterType mTransmitterType;

    public MetricsBatchPipelineConfiguration(final long maxBatchOpenTimeMillis, final long checkBatchOpenTimeMillis,
            final int maxBatchSizeBytes, final int maxBatchEntries, final int queueCapacityBytes,
            final int maxQueueEntries, final long batchDeletionTimeMillis, final long batchExpiryTimeMillis,
            final long transmissionIntervalMillis, final BatchTransmitterType transmitterType) {
        mTransmitterType = transmitterType;
    }

    public BatchTransmitterType getTransmitterType() {
        return mTransmitterType;
    }
}
