/*
 * Lenient enum parsing that falls back to a default the caller gives instead of throwing.
 */
package com.amazon.dcp.framework;

public final class EnumHelpers {
    private EnumHelpers() {
    }

    /**
     * Returns the constant of the given enum named value, or defaultValue when value is null or
     * names no constant.
     */
    public static <E extends Enum<E>> E parseEnum(Class<E> enumClass, String value, E defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Matching is exact and case-sensitive, so "red" does not find RED and yields
            // defaultValue.
            return Enum.valueOf(enumClass, value);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
