/*
 * A single stateless instance that reads JVM system properties as text, long or boolean, falling
 * back to the caller's default when a property is missing.
 */
package com.amazon.dcp.settings;

/**
 * Reads settings by key. The value of a setting is the Java system property of the same name,
 * read on every call so a change applies to the next read; an absent or unparsable value gives
 * the default.
 */
public final class SettingsCache {
    private static final SettingsCache INSTANCE = new SettingsCache();

    private SettingsCache() {
    }

    public static SettingsCache getInstance() {
        return INSTANCE;
    }

    public String getValue(final String key, final String defaultValue) {
        final String value = System.getProperty(key);
        return value == null ? defaultValue : value;
    }

    public long getLongValue(final String key, final long defaultValue) {
        final String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " gives 42, while "4.2" gives the
            // default.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBooleanValue(final String key, final boolean defaultValue) {
        final String value = System.getProperty(key);
        // Only "true", ignoring case, gives true. Any other set value, such as "yes", gives false
        // rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
