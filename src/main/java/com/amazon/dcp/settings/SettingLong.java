/*
 * Holds a key and a long default. The two-argument constructor uses DeviceGlobal, and the
 * namespace is not stored, since SettingsCache reads by key alone.
 */
package com.amazon.dcp.settings;

/**
 * A long setting read through {@link SettingsCache} on every {@link #getValue()}.
 */
public class SettingLong {
    private final String mKey;
    private final long mDefault;

    public SettingLong(final String key, final long defaultValue) {
        this(SettingsNamespace.DeviceGlobal, key, defaultValue);
    }

    public SettingLong(final SettingsNamespace namespace, final String key, final long defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public long getValue() {
        // An absent or unparsable value returns the default.
        return SettingsCache.getInstance().getLongValue(mKey, mDefault);
    }
}
