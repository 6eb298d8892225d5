/*
 * Delegating wrapper over a NetworkInfo that must be non-null, because each call goes straight to
 * it.
 */
package com.amazon.dcp.framework;

import android.net.NetworkInfo;

/**
 * Thin wrapper over NetworkInfo so callers can substitute it.
 */
public class NetworkInfoWrapper {
    private final NetworkInfo mInner;

    public NetworkInfoWrapper(final NetworkInfo inner) {
        mInner = inner;
    }

    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        return mInner.isConnected();
    }

    @SuppressWarnings("deprecation")
    public int getType() {
        // Returns the network's ConnectivityManager TYPE_* constant.
        return mInner.getType();
    }
}
