// Stand-in for the sign-in library's com.amazon.identity.auth.device.api.DeviceDataStore (not
// available here). Only the members the library calls, with values read from the device.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Values describing this device, by key.
 */
public final class DeviceDataStore {
    private DeviceDataStore() {
    }

    public static DeviceDataStore getInstance(final Context context) {
        return new DeviceDataStore();
    }

    /**
     * @param key "DeviceType" (the device model) or "Device Serial Number" (Build.SERIAL).
     * @throws DeviceDataStoreException for any other key, and for the serial where the device gives
     *         none ("unknown").
     */
    @SuppressWarnings("deprecation")
    public String getValue(final String key) throws DeviceDataStoreException {
        if ("DeviceType".equals(key)) {
            return Build.MODEL;
        }
        final String serial = Build.SERIAL;
        if ("Device Serial Number".equals(key) && serial != null && !serial.isEmpty()
                && !serial.toLowerCase(Locale.US).equals("unknown")) {
            return serial;
        }
        throw new DeviceDataStoreException("No device data for key " + key);
    }
}
