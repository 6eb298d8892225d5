/*
 * Extracts one value from text with a regex.
 */
package com.amazon.dcp.framework;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringHelpers {
    private StringHelpers() {
    }

    /**
     * Returns the first capture group of the first match of regex in input, or null when input is
     * null or nothing matches.
     */
    public static String findMatch(String regex, String input) {
        if (input == null) {
            return null;
        }
        // The pattern is compiled on every call, and find searches anywhere in the input.
        Matcher matcher = Pattern.compile(regex).matcher(input);
        if (!matcher.find()) {
            return null;
        }
        // For regex "v(\\d+)" and input "app v12" this gives "12"; with no group, the whole match
        // is returned.
        return matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group();
    }
}
