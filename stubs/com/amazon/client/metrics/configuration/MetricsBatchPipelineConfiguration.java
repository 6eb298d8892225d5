// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls, plus getters so a run can read back what it was given.
package com.amazon.client.metrics.configuration;

public class MetricsBatchPipelineConfiguration implements BatchPipelineConfiguration {
    private final long mMaxBatchOpenTimeMillis;
    private final long mCheckBatchOpenTimeMillis;
    private final int mMaxBatchSizeBytes;
    private final int mMaxBatchEntries;
    private final int mQueueCapacityBytes;
    private final int mMaxQueueEntries;
    private final long mBatchDeletionTimeMillis;
    private final long mBatchExpiryTimeMillis;
    private final long mTransmissionIntervalMillis;
    private final BatchTransmitterType mTransmitterType;

    public MetricsBatchPipelineConfiguration(final long maxBatchOpenTimeMillis, final long checkBatchOpenTimeMillis,
            final int maxBatchSizeBytes, final int maxBatchEntries, final int queueCapacityBytes,
            final int maxQueueEntries, final long batchDeletionTimeMillis, final long batchExpiryTimeMillis,
            final long transmissionIntervalMillis, final BatchTransmitterType transmitterType) {
        mMaxBatchOpenTimeMillis = maxBatchOpenTimeMillis;
        mCheckBatchOpenTimeMillis = checkBatchOpenTimeMillis;
        mMaxBatchSizeBytes = maxBatchSizeBytes;
        mMaxBatchEntries = maxBatchEntries;
        mQueueCapacityBytes = queueCapacityBytes;
        mMaxQueueEntries = maxQueueEntries;
        mBatchDeletionTimeMillis = batchDeletionTimeMillis;
        mBatchExpiryTimeMillis = batchExpiryTimeMillis;
        mTransmissionIntervalMillis = transmissionIntervalMillis;
        mTransmitterType = transmitterType;
    }

    @Override
    public long getMaxBatchOpenTimeMillis() {
        return mMaxBatchOpenTimeMillis;
    }

    @Override
    public long getCheckBatchOpenTimeMillis() {
        return mCheckBatchOpenTimeMillis;
    }

    @Override
    public int getMaxBatchSizeBytes() {
        return mMaxBatchSizeBytes;
    }

    @Override
    public int getMaxBatchEntries() {
        return mMaxBatchEntries;
    }

    @Override
    public int getQueueCapacityBytes() {
        return mQueueCapacityBytes;
    }

    @Override
    public int getMaxQueueEntries() {
        return mMaxQueueEntries;
    }

    @Override
    public long getBatchDeletionTimeMillis() {
        return mBatchDeletionTimeMillis;
    }

    @Override
    public long getBatchExpiryTimeMillis() {
        return mBatchExpiryTimeMillis;
    }

    @Override
    public long getTransmissionIntervalMillis() {
        return mTransmissionIntervalMillis;
    }

    @Override
    public BatchTransmitterType getTransmitterType() {
        return mTransmitterType;
    }
}
