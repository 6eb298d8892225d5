// Stand-in for the sign-in library's com.amazon.identity.auth.device.api.DeviceDataStore (not
// available here). Only the members the library calls, with values read from the device.
package com.amazon.identity.auth.device.api;

import android.content.Context;
import android.os.Build;

import com.amazon.dcp.common.ThirdPartyDeviceUtils;

import java.util.Locale;

/**
 * Values describing this device, by key.
 */
public final class DeviceDataStore {
    private final Context mContext;

    private DeviceDataStore(final Context context) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public static DeviceDataStore getInstance(final Context context) {
        return new DeviceDataStore(context);
    }

    /**
     * @param key "DeviceType" (the device model) or "Device Serial Number" (Build.SERIAL, or the
     *            serial kept by ThirdPartyDeviceUtils where the device gives none).
     * @throws DeviceDataStoreException for any other key.
     */
    @SuppressWarnings("deprecation")
    public String getValue(final String key) throws DeviceDataStoreException {
        if ("DeviceType".equals(key)) {
            return Build.MODEL;
        }
        if ("Device Serial Number".equals(key)) {
            final String serial = Build.SERIAL;
            if (serial == null || serial.isEmpty() || serial.toLowerCase(Locale.US).equals("unknown")) {
                return ThirdPartyDeviceUtils.getSerialNumber(mContext);
            }
            return serial;
        }
        throw new DeviceDataStoreException("No device data for key " + key);
    }
}
