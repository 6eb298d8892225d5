/*
 * Delegating wrappers for PowerManager. newWakeLock creates a platform wake lock and wraps it in a
 * WakeLockWrapper, whose calls go straight to that lock.
 */
package com.amazon.dcp.framework;

import android.os.PowerManager;

import com.google.inject.Inject;

/**
 * Thin wrapper over PowerManager and its wake locks so callers can substitute them.
 */
public class PowerManagerWrapper {
    private final PowerManager mInner;

    @Inject
    public PowerManagerWrapper(final PowerManager inner) {
        mInner = inner;
    }

    public WakeLockWrapper newWakeLock(final int levelAndFlags, final String tag) {
        // Creates a new lock on each call; levelAndFlags takes PowerManager's level and flag
        // constants.
        return new WakeLockWrapper(mInner.newWakeLock(levelAndFlags, tag));
    }

    public static class WakeLockWrapper {
        private final PowerManager.WakeLock mInner;

        public WakeLockWrapper(final PowerManager.WakeLock inner) {
            mInner = inner;
        }

        public void acquire() {
            // Platform wake locks are reference-counted by default, so each acquire needs its own
            // release.
            mInner.acquire();
        }

        public void release() {
            mInner.release();
        }

        public boolean isHeld() {
            return mInner.isHeld();
        }
    }
}
