/*
 * Detects whether the code runs under Robolectric.
 */
package com.amazon.dcp.framework;

import android.os.Build;

public final class UnitTestUtils {
    private static final String ROBOLECTRIC_FINGERPRINT = "robolectric";

    private UnitTestUtils() {
    }

    /**
     * True when running on the JVM under Robolectric rather than on a device.
     */
    public static boolean isRunningInUnitTest() {
        // Robolectric reports Build.FINGERPRINT as "robolectric". Comparing from the constant
        // gives false for a null fingerprint.
        return ROBOLECTRIC_FINGERPRINT.equals(Build.FINGERPRINT);
    }
}
