/*
 * Answers whether the device's single active network is connected and is of a given type or type
 * group, using a ConnectivityManagerWrapper. Each check reduces to isConnected(manager, type),
 * which looks only at the active network. Asking about several types therefore asks whether the
 * active network's type is among them.
 */
package com.amazon.dcp.framework;

import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.List;

public final class ConnectivityUtils {

    /**
     * Not an Android type constant; isConnected treats it as a wildcard.
     */
    public static final int TYPE_ANY = -1;
    public static final List<Integer> TYPE_WAN  = Arrays.asList(ConnectivityManager.TYPE_MOBILE,
            ConnectivityManager.TYPE_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_HIPRI, ConnectivityManager.TYPE_MOBILE_MMS,
            ConnectivityManager.TYPE_MOBILE_SUPL, ConnectivityManager.TYPE_WIMAX);
    public static final List<Integer> TYPE_NON_METERED = Arrays.asList(ConnectivityManager.TYPE_WIFI,
            ConnectivityManager.TYPE_BLUETOOTH, ConnectivityManager.TYPE_ETHERNET);

    private ConnectivityUtils() {
        // Helper
    }

    public static boolean isWifiConnected(final ConnectivityManagerWrapper manager) {
        return isConnected(manager, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedToMeteredNetwork (final ConnectivityManagerWrapper manager) {
        return isConnectedToAny(manager, TYPE_WAN.toArray(new Integer[TYPE_WAN.size()]));
    }

    public static boolean isConnectedToNonMeteredNetwork (final ConnectivityManagerWrapper manager) {
        return isConnectedToAny(manager, TYPE_NON_METERED.toArray(new Integer[TYPE_NON_METERED.size()]));
    }

    public static boolean isConnected(final ConnectivityManagerWrapper manager) {
        return isConnected(manager, TYPE_ANY);
    }

    public static boolean isConnectedToAny(final ConnectivityManagerWrapper manager, final Integer... types) {
        boolean retval = false;
        // The List overload returns false for an empty list, but an empty array here goes to
        // Checks.checkNotEmpty with IllegalArgumentException.
        Checks.checkNotEmpty(types, IllegalArgumentException.class, "types may not be empty");
        // Each Integer is unboxed and the loop stops at the first match; with an active, connected
        // Wi-Fi network and types MOBILE then WIFI, the second type matches.
        for (final int type : types) {
            if (isConnected(manager, type)) {
                retval = true;
                break;
            }
        }
        return retval;
    }

    public static boolean isConnected(
            final ConnectivityManagerWrapper manager,
            final int type) {
        final NetworkInfoWrapper ni = manager.getActiveNetworkInfo();
        // True only when an active network exists, is connected, and either type is TYPE_ANY or
        // type equals the active network's type.
        return (ni != null && ni.isConnected() && (type == TYPE_ANY || type == ni.getType()));
    }

    public static boolean isConnectedToAny(final ConnectivityManagerWrapper manager, final List<String> networkTypes) {
        for (final String networkType : networkTypes) {
            // Entries must be decimal numbers: a non-numeric entry throws NumberFormatException,
            // and "-1" acts as TYPE_ANY.
            final int type = Integer.parseInt(networkType);
            if (isConnected(manager, type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWanNetworkType(final String type) {
        return isWanNetworkType(Integer.parseInt(type));
    }

    public static boolean isWanNetworkType(final int type) {
        // The int is boxed, and List.contains compares by value.
        return TYPE_WAN.contains(type);
    }
}
