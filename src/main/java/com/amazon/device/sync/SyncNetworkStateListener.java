/*
 * Stamps the time of each connectivity broadcast and passes the event on to the Synchronizer
 * singleton; the field is volatile, so readers see the stamp without locking.
 */
package com.amazon.device.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Receives the connectivity broadcasts: records when the network last changed and tells the
 * Synchronizer. One instance is shared by the injector, so the one SyncInit registers is the one
 * BackgroundSyncService reads.
 */
@Singleton
class SyncNetworkStateListener extends BroadcastReceiver {
    /** System.currentTimeMillis() of the last change, 0 before the first. */
    private volatile long mLastNetworkStateChanged;

    @Inject
    SyncNetworkStateListener() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The stamp is set before the Synchronizer is told, so anything it triggers already reads
        // the new time.
        mLastNetworkStateChanged = System.currentTimeMillis();
        Synchronizer.getInstance().onNetworkChanged();
    }

    long getLastNetworkStateChanged() {
        return mLastNetworkStateChanged;
    }
}
