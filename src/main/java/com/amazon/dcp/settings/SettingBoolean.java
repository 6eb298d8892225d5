/*
 * Wraps a key and a default for a boolean setting. The namespace argument is not kept, because
 * SettingsCache reads by key alone.
 */
package com.amazon.dcp.settings;

/**
 * A boolean setting read through {@link SettingsCache} on every {@link #getValue()}.
 */
public class SettingBoolean {
    private final String mKey;
    private final boolean mDefault;

    public SettingBoolean(final SettingsNamespace namespace, final String key, final boolean defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public boolean getValue() {
        return SettingsCache.getInstance().getBooleanValue(mKey, mDefault);
    }
}
