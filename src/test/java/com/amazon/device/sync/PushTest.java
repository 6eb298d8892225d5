/*
 * Runs the push path end to end against a service started for each test. A signed-in account's
 * store downloads the directory, the directory and dataset subscriptions are posted, and the
 * posted bodies are read back through another client of the same service. BackgroundSyncService is
 * built directly and given intents through handle, which runs onHandleIntent off the main thread.
 * The service's last recorded reason shows which intents reached it and why. A variant application
 * removes the topic's receiver to show that the service then refuses to be created.
 */
package com.amazon.device.sync;

import static com.amazon.device.sync.SyncTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.amazon.dcp.messaging.Message;
import com.amazon.dcp.messaging.MessageHandlerReceiver;
import com.amazon.device.sync.platform.WhispersyncConfig;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;
import java.util.Set;

import syncservice.SyncServiceStandIn;

/**
 * Job 14: subscriptions reach the service, and a push message for the app's topic, delivered by
 * the messaging stand-in through the manifest's receiver, makes BackgroundSyncService download the
 * directory.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestSupport.SyncApplication.class)
public class PushTest {
    private static final String ACCOUNT = "push-account";
    /**
     * Messages are matched on this exact topic; a topic with a different suffix is ignored.
     */
    private static final String TOPIC = "whispersync.notification.com.amazon.device.sync";
    /**
     * The payload's originInfo object should come back as the reason's metadata.
     */
    private static final String PAYLOAD = "{\"namespace\":\"games\",\"originInfo\":{\"device\":\"tablet\"}}";

    private final ObjectMapper mMapper = new ObjectMapper();
    private Application mApp;
    private SyncServiceStandIn mService;

    /** An app whose manifest receiver for the topic is gone: push is off. */
    public static class NoPushApplication extends SyncTestSupport.SyncApplication {
        @Override
        public void onCreate() {
            shadowOf(getPackageManager()).removeReceiver(new ComponentName(this, MessageHandlerReceiver.class));
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Sign-in happens before the service starts, so the account exists for every call the
        // tests make.
        SyncTestSupport.signIn(mApp, ACCOUNT);
        mService = SyncTestSupport.startService();
    }

    @After
    public void tearDown() {
        SyncTestSupport.stopService(mService);
    }

    @Test
    public void directoryAndDatasetSubscriptionsAreSent() throws Exception {
        final SyncableDataStore store = offMain(() -> SyncableDataStore.getInstance(mApp, ACCOUNT, "games"));
        // The directory fetch stores the subscription link; the directory subscription is posted there once.
        assertTrue(offMain(() -> store.download().get()));
        offMain(() -> Synchronizer.getInstance().sendDirectorySubscription(ACCOUNT).get());
        final com.amazon.whispersync.Subscription expected =
                SyncGuiceHelper.getInstance(mApp, WhispersyncConfig.class).getPushSubscription(ACCOUNT);
        // The subscription the service stored is mapped back into the library type and compared
        // with the one WhispersyncConfig builds for the account.
        assertEquals(expected, subscription(get("subscriptions")));
        // A second send answers false because the subscription was already posted.
        assertFalse(offMain(() -> Synchronizer.getInstance().sendDirectorySubscription(ACCOUNT).get()));

        // Subscribing to a string map creates it on the service with its dataset subscription.
        final Subscription mapSubscription = offMain(() -> store.subscribeToSyncableStringMap("scores",
                new SyncableDatasetListener<Map.Entry<String, String>>() {
                    @Override
                    public void onChanges(SyncableDatasetInfo info, Set<Change<Map.Entry<String, String>>> changes) {
                    }

                    @Override
                    public void onConflicts(SyncableDatasetInfo info, Set<Conflict<Map.Entry<String, String>>> conflicts) {
                    }
                }));
        // The status future turning true means the map and its dataset subscription now exist on
        // the service.
        assertTrue(offMain(() -> mapSubscription.getSubscriptionStatus().get()));
        // The first dataset in the service's listing is taken to be the new map, and its
        // identifier gives the path of its subscriptions.
        final String id = get("datasets").get("datasets").get(0).get("identifier").getTextValue();
        assertEquals(expected, subscription(get("datasets/" + id + "/subscriptions")));
    }

    @Test
    public void pushMessageForTheTopicDownloadsTheDirectory() throws Exception {
        // create() runs the service's startup check, which passes here because the default
        // application keeps the topic's receiver.
        final BackgroundSyncService service = Robolectric.buildService(BackgroundSyncService.class).create().get();

        // Another topic is ignored, a payload that is not JSON dropped without an exception that would
        // end the process: neither reaches the service.
        offMain(() -> handle(service, Message.createIntent("m1", "whispersync.notification.other", ACCOUNT, PAYLOAD)));
        offMain(() -> handle(service, Message.createIntent("m2", TOPIC, ACCOUNT, "not json")));
        // The last reason stays null because neither message reached the service.
        assertNull(mService.getLastReason());

        // The messaging stand-in broadcasts the message; the manifest's receiver starts the service with it.
        mApp.sendBroadcast(Message.createIntent("m3", TOPIC, ACCOUNT, PAYLOAD));
        // Broadcasts are delivered on the main looper, so the looper must be idled before the
        // started service shows up.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(BackgroundSyncService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records that the service was started, so the recorded intent is handed
        // to the service built above.
        offMain(() -> handle(service, started));
        // The reason is a JSON string holding reasonType S2DMPush and the payload's originInfo as
        // reasonMetadata.
        JsonNode reason = mMapper.readTree(mService.getLastReason());
        assertEquals("S2DMPush", reason.get("reasonType").getTextValue());
        assertEquals("tablet", reason.get("reasonMetadata").get("device").getTextValue());

        // Within 10 seconds of a connectivity change the message counts as a poll.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The same intent is handled again, this time after the connectivity broadcast has been
        // delivered.
        offMain(() -> handle(service, started));
        reason = mMapper.readTree(mService.getLastReason());
        assertEquals("S2DMPoll", reason.get("reasonType").getTextValue());
    }

    @Test
    @Config(application = NoPushApplication.class)
    public void withoutPushSupportTheServiceWontStart() {
        try {
            // create() throws IllegalStateException when no receiver handles the topic; reaching
            // fail means it did not throw.
            Robolectric.buildService(BackgroundSyncService.class).create();
            fail("no receiver handles the topic");
        } catch (IllegalStateException expected) {
        }
    }

    /**
     * Returns Void so the call can be the value of an offMain lambda.
     */
    private static Void handle(final BackgroundSyncService service, final Intent intent) {
        service.onHandleIntent(intent);
        return null;
    }

    private JsonNode get(final String path) throws Exception {
        // Calls the service as a separate client would, under the same account, to see what the
        // app stored there.
        return new SyncTestSupport.OtherClient(mService, ACCOUNT).call("GET", path, null);
    }

    private com.amazon.whispersync.Subscription subscription(final JsonNode response) throws Exception {
        // Only the response's subscription field is parsed, into the library's Subscription type.
        return mMapper.readValue(response.get("subscription"), com.amazon.whispersync.Subscription.class);
    }
}
