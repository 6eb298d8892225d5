/*
 * An int setting with a key and a default, read fresh from SettingsCache on each call. The one-key
 * constructor uses DeviceGlobal, and the namespace is not stored.
 */
package com.amazon.dcp.settings;

/**
 * An int setting read through {@link SettingsCache} on every {@link #getValue()}.
 */
public class SettingInteger {
    private final String mKey;
    private final int mDefault;

    public SettingInteger(final String key, final int defaultValue) {
        this(SettingsNamespace.DeviceGlobal, key, defaultValue);
    }

    public SettingInteger(final SettingsNamespace namespace, final String key, final int defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public int getValue() {
        // The value is read as a long and then narrowed, so one outside the int range keeps only
        // its low 32 bits.
        return (int) SettingsCache.getInstance().getLongValue(mKey, mDefault);
    }
}
