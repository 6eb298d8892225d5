// Stand-in for the device platform's secret store, com.lab126.idme.Idme (not available outside the
// platform), which AmazonDeviceInfo finds by name. Only the member the library calls.
package com.lab126.idme;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's identity data.
 */
public final class Idme {
    private static final String PREFERENCES = "com.lab126.idme.Idme";
    private static final String SECRET = "secret";

    private Idme() {
    }

    /**
     * @return This device's secret: made at random on first use and kept in the app's shared
     *         preferences, so the same one comes back afterwards.
     */
    public static synchronized String readSecret(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String secret = preferences.getString(SECRET, null);
        if (secret == null) {
            secret = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(SECRET, secret).commit();
        }
        return secret;
    }
}
