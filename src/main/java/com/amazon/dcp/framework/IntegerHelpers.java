/*
 * Parses hexadecimal text to an int, giving null instead of throwing.
 */
package com.amazon.dcp.framework;

public final class IntegerHelpers {
    private IntegerHelpers() {
    }

    /**
     * Parses a hexadecimal string; null when it is null or not hexadecimal.
     */
    public static Integer hexToDecimal(String hex) {
        if (hex == null) {
            return null;
        }
        try {
            // "ff" gives 255 and "-1a" gives -26. "0x1f" and "ffffffff" (beyond int range) give
            // null.
            return Integer.valueOf(hex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
