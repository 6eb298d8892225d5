/*
 * Forwards calls to an Android ConnectivityManager and wraps each returned NetworkInfo in a
 * NetworkInfoWrapper, keeping nulls as null. The manager comes from the injected constructor or
 * the context-based one. ConnectivityUtils reads the active network through getActiveNetworkInfo.
 */
package com.amazon.dcp.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;

public class ConnectivityManagerWrapper {
    private final ConnectivityManager mInner;

    public ConnectivityManagerWrapper() {
        // Leaves no manager, while every method dereferences mInner, so an instance built this way
        // cannot serve calls.
        mInner = null;
    }

    public ConnectivityManagerWrapper(final Context context) {
        // Looks the manager up from the context's system services.
        mInner = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Inject
    public ConnectivityManagerWrapper(final ConnectivityManager inner) {
        mInner = inner;
    }

    @SuppressWarnings("deprecation")
    public void setNetworkPreference(int preference) {
        mInner.setNetworkPreference(preference);
    }

    @SuppressWarnings("deprecation")
    public int getNetworkPreference() {
        return mInner.getNetworkPreference();
    }

    public NetworkInfoWrapper getActiveNetworkInfo() {
        final NetworkInfo inner = mInner.getActiveNetworkInfo();
        // The result is null when no network is active, so callers must test for null before using
        // it.
        return wrapNetworkInfo(inner);
    }

    public NetworkInfoWrapper getNetworkInfo(int networkType) {
        final NetworkInfo inner = mInner.getNetworkInfo(networkType);
        return wrapNetworkInfo(inner);
    }

    public NetworkInfoWrapper[] getAllNetworkInfo() {
        final NetworkInfo[] inner = mInner.getAllNetworkInfo();
        final NetworkInfoWrapper[] retval = new NetworkInfoWrapper[inner.length];
        // The result keeps the source length and order, and null entries stay null.
        for (int i = 0; i < inner.length; i++) {
            retval[i] = wrapNetworkInfo(inner[i]);
        }
        return retval;
    }

    private NetworkInfoWrapper wrapNetworkInfo(final NetworkInfo inner) {
        return inner == null ? null : new NetworkInfoWrapper(inner);
    }

    @SuppressWarnings("deprecation")
    public int startUsingNetworkFeature(int networkType, String feature) {
        return mInner.startUsingNetworkFeature(networkType, feature);
    }

    @SuppressWarnings("deprecation")
    public int stopUsingNetworkFeature(int networkType, String feature) {
        return mInner.stopUsingNetworkFeature(networkType, feature);
    }

    @SuppressWarnings("deprecation")
    public boolean requestRouteToHost(int networkType, int hostAddress) {
        return mInner.requestRouteToHost(networkType, hostAddress);
    }

    public boolean getBackgroundDataSetting() {
        return mInner.getBackgroundDataSetting();
    }

    public boolean isActiveNetworkMetered() {
        return mInner.isActiveNetworkMetered();
    }
}
