// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls, plus getters so a run can read back what it was given.
package com.amazon.client.metrics.configuration;

/**
 * Where batches wait before they are sent.
 */
public class BatchQueueConfiguration {
    private final BatchQueueType mType;
    private final String mName;

    public BatchQueueConfiguration(final BatchQueueType type, final String name) {
        mType = type;
        mName = name;
    }

    public BatchQueueType getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }
}
