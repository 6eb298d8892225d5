// Stand-in for the device platform's com.amazon.dcp.common.ThirdPartyDeviceUtils (not available
// outside the platform). Only the member the library calls.
package com.amazon.dcp.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device facts for devices that do not report them themselves.
 */
public final class ThirdPartyDeviceUtils {
    private static final String PREFERENCES = "com.amazon.dcp.common.ThirdPartyDeviceUtils";
    private static final String SERIAL_NUMBER = "serial_number";

    private ThirdPartyDeviceUtils() {
    }

    /**
     * @return A serial number for this device: generated on first use and kept in the app's
     *         shared preferences, so the same one comes back afterwards.
     */
    public static synchronized String getSerialNumber(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String serial = preferences.getString(SERIAL_NUMBER, null);
        if (serial == null) {
            serial = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(SERIAL_NUMBER, serial).commit();
        }
        return serial;
    }
}
