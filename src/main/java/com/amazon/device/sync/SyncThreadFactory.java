package com.amazon.device.sync;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factory that creates threads for running all sync operations.
 */
class SyncThreadFactory implements ThreadFactory {
    private final AtomicInteger mThreadNum = new AtomicInteger();

    /**
     * Creates new thread to run runnable in.
     *
     * @param runnable The runnable to run.
     */
    @Override
    public Thread newThread(final Runnable runnable) {
        // incrementAndGet starts numbering at 1: "wsync-v2-1", "wsync-v2-2".
        return new Thread(runnable, "wsync-v2-" + mThreadNum.incrementAndGet());
    }
}
