/*
 * Supplies Whispersync's platform settings where push messaging is unavailable. Push support is
 * reported as false and all three push methods throw UnsupportedOperationException, so callers
 * must check supportsPushNotifications first. Only the engineering-build flag comes from the
 * device; the six-thread pool size and enabled batching are fixed.
 */
package com.amazon.device.sync.platform;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.whispersync.Subscription;

/**
 * Platform dependent code for Whispersync. This is the standard Android implementation,
 * configures items such as threading, variables, push notifications, and other
 * platform specific information.
 */
public class ThirdPartyWhispersyncConfig implements WhispersyncConfig  {
    /**
     * Fixed at 6, the same as the default of the setting AmazonWhispersyncConfig reads.
     */
    private final int mNetworkOperationsThreadPoolSize = 6;

    private final boolean mIsEngBuild;

    @Inject
    public ThirdPartyWhispersyncConfig(DeviceInfo deviceInfo) {
        mIsEngBuild = deviceInfo.getBuildType() == DeviceInfo.BuildType.Eng;
    }

    @Override
    public boolean supportsPushNotifications() {
        return false;
    }

    @Override
    public String getPushNotificationTopic() {
        throw new UnsupportedOperationException("Push notifications are disabled");
    }

    @Override
    public Subscription getPushSubscription(String account) {
        throw new UnsupportedOperationException("Push notifications are disabled");
    }

    @Override
    public String getSubscriberId() {
        throw new UnsupportedOperationException("Push notifications are disabled");
    }

    @Override
    public boolean isEngineeringBuild() {
        return mIsEngBuild;
    }

    @Override
    public int getNetworkOperationsThreadPoolSize() {
        return mNetworkOperationsThreadPoolSize;
    }

    @Override
    public boolean getIsBatchingDisabled() { return false; }

}
