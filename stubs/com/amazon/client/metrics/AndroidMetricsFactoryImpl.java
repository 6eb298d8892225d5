// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls, plus getters so a run can read back what it was given.
package com.amazon.client.metrics;

import android.content.Context;

import com.amazon.client.metrics.configuration.MetricsConfiguration;
import com.amazon.client.metrics.transport.OAuthHelper;

/**
 * The process-wide metrics set-up. It keeps the last value given for each part.
 */
public final class AndroidMetricsFactoryImpl {
    private static volatile MetricsConfiguration sMetricsConfiguration;
    private static volatile OAuthHelper sOAuthHelper;
    private static volatile String sDeviceType;
    private static volatile String sDeviceId;

    private AndroidMetricsFactoryImpl() {
    }

    public static void setMetricsConfiguration(final MetricsConfiguration configuration) {
        sMetricsConfiguration = configuration;
    }

    public static void setOAuthHelper(final Context context, final OAuthHelper oAuthHelper) {
        sOAuthHelper = oAuthHelper;
    }

    public static void setDeviceType(final Context context, final String deviceType) {
        sDeviceType = deviceType;
    }

    public static void setDeviceId(final Context context, final String deviceId) {
        sDeviceId = deviceId;
    }

    public static MetricsConfiguration getMetricsConfiguration() {
        return sMetricsConfiguration;
    }

    public static OAuthHelper getOAuthHelper() {
        return sOAuthHelper;
    }

    public static String getDeviceType() {
        return sDeviceType;
    }

    public static String getDeviceId() {
        return sDeviceId;
    }
}
