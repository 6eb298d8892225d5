/*
 * Looks up SystemProperties.get once, in the constructor, and reuses that Method for every read.
 * get turns every failure into "", and getInt builds on get.
 */
package com.amazon.dcp.framework;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, reached by reflection because it
 * is not public API). A property that is missing, or cannot be read, gives "" from get and the
 * default from getInt.
 */
public class SystemPropertiesWrapper {
    private static final String TAG = SystemPropertiesWrapper.class.getName();

    private final ReflectionHelper mReflectionHelper = new ReflectionHelper();
    /**
     * Null when the class or method was not found; every get then returns "".
     */
    private final Method mGet;

    public SystemPropertiesWrapper() {
        final Class<?> systemProperties = mReflectionHelper.getHiddenClass("android.os.SystemProperties");
        Method get = null;
        if (systemProperties != null) {
            try {
                // getMethod finds public methods only.
                get = systemProperties.getMethod("get", String.class);
            } catch (NoSuchMethodException e) {
                Log.w(TAG, "SystemProperties.get is not available", e);
            }
        }
        mGet = get;
    }

    public String get(final String key) {
        if (mGet == null) {
            return "";
        }
        try {
            // Static method, so the target is null.
            final String value = (String) mReflectionHelper.invoke(mGet, null, key);
            return value == null ? "" : value;
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "Failed to read system property " + key, e);
            return "";
        }
    }

    public int getInt(final String key, final int def) {
        final String value = get(key);
        if (value.isEmpty()) {
            return def;
        }
        try {
            // " 42 " gives 42, while "abc", "" or all spaces give def.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
