/*
 * Tells whether the calling thread is the main looper's thread.
 */
package com.amazon.dcp.framework;

import android.os.Looper;

public final class ThreadHelpers {
    private ThreadHelpers() {
    }

    public static boolean isRunningOnMainThread() {
        // With no main looper, the answer is false.
        return Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
