/*
 * Gets the push config that the injector binds and checks its topic, its subscription and its
 * subscriber id, which combines Build.MODEL, the fixed serial and the package name. It also shows
 * that a subscriber id lookup that fails is not kept. The second test builds the no-push config
 * directly from DeviceInfo and expects every push getter to throw UnsupportedOperationException.
 */
package com.amazon.device.sync.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Build;

import com.amazon.dcp.framework.DeviceInfo;
import com.amazon.device.sync.SyncGuiceHelper;
import com.amazon.device.sync.SyncTestSupport;
import com.amazon.whispersync.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Job 15: the platform config SyncModule binds (the sign-in library is present) and the one for
 * devices without push.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestSupport.SyncApplication.class)
public class PlatformConfigTest {
    /**
     * The package name that the topic, the subscriber id and the subscription's target all carry.
     */
    private static final String PACKAGE = "com.amazon.device.sync";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void amazonConfigGivesTopicSubscriptionAndSubscriberId() {
        final WhispersyncConfig config = SyncGuiceHelper.getInstance(mApp, WhispersyncConfig.class);
        assertTrue(config instanceof AmazonWhispersyncConfig);
        assertTrue(config.supportsPushNotifications());
        assertEquals("whispersync.notification." + PACKAGE, config.getPushNotificationTopic());

        // Built as model, serial and package joined by colons; for a model "M" this gives "M:" +
        // SERIAL + ":com.amazon.device.sync".
        final String subscriberId = Build.MODEL + ":" + SyncTestSupport.SERIAL + ":" + PACKAGE;
        final Subscription subscription = config.getPushSubscription("platform-account");
        assertEquals("S2DM", subscription.getSubscriptionType());
        assertEquals(subscriberId, subscription.getSubscriberId());
        // The subscription info must equal these three entries exactly: no more, no fewer.
        final Map<String, String> info = new HashMap<String, String>();
        info.put("account", "platform-account");
        info.put("target", PACKAGE);
        info.put("consolidation", "directory");
        assertEquals(info, subscription.getSubscriptionInfo());

        // While the data store has no serial the id fails, and nothing is kept: the next call asks again.
        final WhispersyncConfig fresh = SyncGuiceHelper.getInstance(mApp, AmazonWhispersyncConfig.class);
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
        try {
            // With Build.UNKNOWN as the serial, any RuntimeException counts as the expected
            // failure.
            fresh.getSubscriberId();
            fail("no serial in the data store");
        } catch (RuntimeException expected) {
        } finally {
            // Restored before the next call, which must then succeed on the same instance.
            ReflectionHelpers.setStaticField(Build.class, "SERIAL", SyncTestSupport.SERIAL);
        }
        // The same instance now gives the full id, so the earlier failure left nothing stored.
        assertEquals(subscriberId, fresh.getSubscriberId());
    }

    @Test
    public void thirdPartyConfigHasPushOff() {
        final WhispersyncConfig config =
                new ThirdPartyWhispersyncConfig(SyncGuiceHelper.getInstance(mApp, DeviceInfo.class));
        assertFalse(config.supportsPushNotifications());
        // Each getter is wrapped in a Runnable so one loop checks all three. A getter that returns
        // normally reaches fail, whose AssertionError the UnsupportedOperationException catch does
        // not swallow.
        for (final Runnable getter : new Runnable[] {
                () -> config.getPushNotificationTopic(),
                () -> config.getPushSubscription("platform-account"),
                () -> config.getSubscriberId() }) {
            try {
                getter.run();
                fail("push getters throw");
            } catch (UnsupportedOperationException expected) {
            }
        }
    }
}
