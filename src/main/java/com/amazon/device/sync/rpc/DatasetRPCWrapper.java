/*
 * Immutable pair of a dataset call's RPC object and its links, built only inside the rpc package
 * and read through the getters.
 */
package com.amazon.device.sync.rpc;

/**
 * A dataset call's result: the dataset and the links the service returned with it.
 */
public class DatasetRPCWrapper<L> {
    private final DatasetRPC mRPC;
    private final L mLinks;

    DatasetRPCWrapper(final DatasetRPC rpc, final L links) {
        mRPC = rpc;
        mLinks = links;
    }

    public DatasetRPC getRPC() {
        return mRPC;
    }

    public L getLinks() {
        return mLinks;
    }
}
