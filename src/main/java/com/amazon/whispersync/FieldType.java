/*
 * Names three field types as public string constants and exposes them together through values();
 * the private constructor prevents instances.
 */
package com.amazon.whispersync;

public class FieldType {
    public static final String Boolean = "Boolean";
    public static final String Long = "Long";
    public static final String String = "String";

    /**
     * The order is Boolean, Long, String, and each values() call returns this same array instance.
     */
    private static final String[] values = new String[] { Boolean, Long, String, };

    public static String[] values() {
        return values;
    }

    private FieldType() {
        // Restrict instantiation
        throw new UnsupportedOperationException();
    }
}
