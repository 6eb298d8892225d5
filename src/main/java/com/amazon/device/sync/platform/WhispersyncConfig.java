/*
 * Supplies the platform's sync settings: push topic, subscription and subscriber id, build kind,
 * network thread pool size and whether batching is off.
 */
package com.amazon.device.sync.platform;

import com.amazon.whispersync.Subscription;

/**
 * Platform dependent settings of sync. The push getters may only be called when
 * supportsPushNotifications() is true.
 */
public interface WhispersyncConfig {
    boolean supportsPushNotifications();

    String getPushNotificationTopic();

    Subscription getPushSubscription(String account);

    String getSubscriberId();

    boolean isEngineeringBuild();

    int getNetworkOperationsThreadPoolSize();

    boolean getIsBatchingDisabled();
}
