/*
 * Supplies Whispersync's platform settings where the device data store and S2DM push messaging are
 * available. The constructor reads the package name, build type and push support once. Push counts
 * as enabled only when S2DM is supported and exactly one broadcast receiver handles the messaging
 * intent for this package's topic. The subscriber id is built lazily from data store values and
 * cached, while the thread pool size and batching switch come from device-global settings.
 */
package com.amazon.device.sync.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.dcp.framework.FeatureHelpers;
import com.amazon.dcp.messaging.MessagingContract;
import com.amazon.dcp.settings.SettingBoolean;
import com.amazon.dcp.settings.SettingInteger;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.whispersync.Subscription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Platform dependent code for Whispersync. Configures items such as threading, variables, push
 * messages, and other platform specific information.
 */
public class AmazonWhispersyncConfig implements WhispersyncConfig {
    /**
     * Device-global setting defaulting to 6 threads; the batching setting below defaults to false,
     * so batching stays on unless that setting is changed.
     */
    private static final SettingInteger NETWORK_OPERATIONS_THREAD_POOL_SIZE_SETTING =
                new SettingInteger(SettingsNamespace.DeviceGlobal,
                                   "com.amazon.device.sync.NETWORK_OPERATIONS_THREAD_POOL_SIZE",
                                   6);
    private static final SettingBoolean IS_BATCHING_DISABLED =
            new SettingBoolean(SettingsNamespace.DeviceGlobal,
                               "com.amazon.device.sync.IS_BATCHING_DISABLED",
                               false);
    private final boolean mIsEngBuild;

    private final DeviceDataStore mDataStore;
    private final String mTarget;
    private final boolean mIsEnabled;
    private String mSubscriberId;

    @Inject
    public AmazonWhispersyncConfig(final Context context, DeviceInfo deviceInfo) {
        mDataStore = DeviceDataStore.getInstance(context);
        // Must be assigned before the push check, because getPushNotificationTopic builds the
        // topic from mTarget; moved below, the topic would end in null.
        mTarget = context.getPackageName();

        mIsEngBuild = deviceInfo.getBuildType() == DeviceInfo.BuildType.Eng;

        if(FeatureHelpers.isS2DMSupported()) {
            final Intent intent =
                    new Intent(MessagingContract.getMessagingHandlerIntentAction(getPushNotificationTopic()));
            final PackageManager packageManager = context.getPackageManager();
            // A null package manager is treated as a bad context and fails construction instead of
            // just disabling push.
            if(packageManager == null) {
                throw new IllegalArgumentException("Illegal context. context.getPackageManager() returned null.");
            }
            final List<ResolveInfo> list = packageManager.queryBroadcastReceivers(intent, 0);
            // Zero receivers or several both leave push disabled; two packages declaring a
            // receiver for the same topic give size 2 and false.
            this.mIsEnabled = list.size() == 1;
        }
        else {
            this.mIsEnabled = false;
        }
    }

    @Override
    public boolean supportsPushNotifications() {
        return mIsEnabled;
    }

    @Override
    public String getPushNotificationTopic() {
        return "whispersync.notification." + mTarget;
    }

    @Override
    public Subscription getPushSubscription(String account) {
        // The subscription info carries the account, this package as target and a fixed directory
        // consolidation value; getSubscriberId may throw here if the data store fails.
        final Subscription subs = new Subscription();
        subs.setSubscriptionType("S2DM");
        subs.setSubscriberId(getSubscriberId());
        final Map<String, String> info = new HashMap<String, String>();
        info.put("account", account);
        info.put("target", mTarget);
        info.put("consolidation", "directory");
        subs.setSubscriptionInfo(info);
        return subs;
    }

    @Override
    public String getSubscriberId() {
        // Cached after the first success; device type T, serial S and package p give T:S:p. A
        // failure leaves the field null, so the next call queries the data store again.
        if (mSubscriberId == null) {
            try {
                mSubscriberId = mDataStore.getValue("DeviceType")
                                + ":"
                                + mDataStore.getValue("Device Serial Number")
                                + ":"
                                + mTarget;
            } catch (final DeviceDataStoreException e) {
                throw new RuntimeException("Exception while trying to determining the subscriber id from MAP.", e);
            }
        }

        return mSubscriberId;
    }

    @Override
    public boolean isEngineeringBuild() {
        return mIsEngBuild;
    }

    @Override
    public int getNetworkOperationsThreadPoolSize() {
        return NETWORK_OPERATIONS_THREAD_POOL_SIZE_SETTING.getValue();
    }

    @Override
    public boolean getIsBatchingDisabled() {
        return IS_BATCHING_DISABLED.getValue();
    }
}
