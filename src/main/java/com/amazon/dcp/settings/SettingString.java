/*
 * Holds a key and a String default. The two-argument constructor uses DeviceGlobal, and the
 * namespace is not stored, since SettingsCache reads by key alone.
 */
package com.amazon.dcp.settings;

/**
 * A String setting read through {@link SettingsCache} on every {@link #getValue()}.
 */
public class SettingString {
    private final String mKey;
    private final String mDefault;

    public SettingString(final String key, final String defaultValue) {
        this(SettingsNamespace.DeviceGlobal, key, defaultValue);
    }

    public SettingString(final SettingsNamespace namespace, final String key, final String defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public String getValue() {
        // Any value that is set comes back as is, without trimming.
        return SettingsCache.getInstance().getValue(mKey, mDefault);
    }
}
