// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls, plus getters so a run can read back what it was given.
package com.amazon.client.metrics.configuration;

/**
 * How the batches of one priority are formed, kept and sent. Times in milliseconds.
 */
public interface BatchPipelineConfiguration {
    long getMaxBatchOpenTimeMillis();

    long getCheckBatchOpenTimeMillis();

    int getMaxBatchSizeBytes();

    int getMaxBatchEntries();

    int getQueueCapacityBytes();

    int getMaxQueueEntries();

    long getBatchDeletionTimeMillis();

    long getBatchExpiryTimeMillis();

    long getTransmissionIntervalMillis();

    BatchTransmitterType getTransmitterType();
}
