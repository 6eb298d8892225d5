/*
 * Registers the account's push subscription on a given directory uri, sending the request through
 * a SyncRPC built from the injected factory.
 */
package com.amazon.device.sync.rpc;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.device.sync.SyncGuiceHelper;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.device.sync.platform.WhispersyncConfig;
import com.amazon.whispersync.PostDirectorySubscriptionRequest;
import com.amazon.whispersync.Subscription;

import java.io.IOException;

public final class SubscriptionRPC {
    @Inject private Context mContext;
    @Inject private SyncRPC.Factory mRPCFactory;
    @Inject private WhispersyncConfig mWhispersyncConfig;

    private final SyncRPC mRPC;
    private final String mAccountId;

    public SubscriptionRPC(final Context context, String accountId) {
        // Injection has to come before create because mRPCFactory is an injected field.
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(context), this);
        this.mRPC = mRPCFactory.create(accountId);
        this.mAccountId = accountId;
    }

    public boolean createSubscription(final String directoryUri) throws IOException {
        // Returns false without any request when push notifications are unsupported or there is no
        // directory uri. A true result means only that makeRequest returned; its response body is
        // not read.
        if (!this.mWhispersyncConfig.supportsPushNotifications() || directoryUri == null) {
            return false;
        }

        final PostDirectorySubscriptionRequest subscriptionRequest = new PostDirectorySubscriptionRequest();
        final Subscription subscription = this.mWhispersyncConfig.getPushSubscription(this.mAccountId);
        subscriptionRequest.setSubscription(subscription);
        // Server failures propagate without annotation. The subscriber header comes from the
        // subscription being sent, not from WhispersyncConfig.getSubscriberId().
        this.mRPC.makeRequest(
            directoryUri,
            subscriptionRequest,
            SyncCallMetadata.constructInstance(
                    SyncCallMetadata.POST_DIRECTORY_SUBSCRIPTION,
                    subscription.getSubscriberId(),
                    StaticUtils.readConsumerId(this.mContext)),
            "");


        return true;
    }
}
