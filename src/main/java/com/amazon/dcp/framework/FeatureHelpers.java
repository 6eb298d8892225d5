package com.amazon.dcp.framework;

/**
 * Checks whether optional features are available by looking up their classes on the classpath.
 */

public final class FeatureHelpers {
    private FeatureHelpers() {
        //Prevent instantiation.
    }

    /**
     * @return true if the MAP register API can be found on the classpath.
     */
    public static boolean isMapR5Supported() {
        return isClassFound("com.amazon.identity.auth.device.api.MAPAccountManager");
    }

    public static boolean isLwaSupported() {
        return isClassFound("com.amazon.identity.auth.device.authorization.api.AmazonAuthorizationManager");
    }

    public static boolean isSSOSupported() {
        return isClassFound("com.amazon.dcp.sso.AmazonAccountManager");
    }

    public static boolean isDCMFor3PSupported() {
        return isClassFound("com.amazon.client.metrics.transport.OAuthHelper");
    }

    public static boolean isS2DMSupported() {
        return isClassFound("com.amazon.dcp.messaging.MessagingHelper");
    }

    /**
     * Class.forName also initialises the class, so its static initialisers run on the first check.
     * Only ClassNotFoundException is caught; linkage errors still propagate.
     */
    private static boolean isClassFound(final String className) {
        try {
            Class.forName(className);
            return true;
        } catch (final ClassNotFoundException e) {
            return false;
        }
    }
}
