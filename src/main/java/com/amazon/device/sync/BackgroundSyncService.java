/*
 * Handles a push message delivered as an Intent by checking its topic, parsing its JSON payload
 * into a DirectoryUpdatedNotification and then downloading the Directory dataset for the message's
 * account. onCreate must finish first: it injects the logger, JSON mapper, config and network
 * listener that onHandleIntent uses, and it refuses to start when push notifications are
 * unsupported. The network listener's last-change time decides whether the sync is tagged as a
 * poll or a push in the EndToEndMetric passed to the download. The outcome is logged and, on
 * engineering builds only, shown as a toast posted to the main thread.
 */
package com.amazon.device.sync;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.messaging.Message;
import com.amazon.dcp.settings.SettingLong;
import com.amazon.dcp.settings.SettingsNamespace;
import com.amazon.device.sync.gear.Constants;
import com.amazon.device.sync.platform.WhispersyncConfig;
import javax.inject.Inject;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import com.amazon.whispersync.EndToEndMetric;
import com.amazon.whispersync.notification.DirectoryUpdatedNotification;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * An intent service that runs a directory sync when an S2DM push message arrives.
 */
public class BackgroundSyncService extends IntentService {

    // Window after a network state change in which a received message is reported as a poll rather than a push
    private static final SettingLong MAX_NETWORK_STATE_TO_S2DM_RECEIVE = new SettingLong(SettingsNamespace.DeviceGlobal,
            "com.amazon.device.sync.MAX_NETWORK_STATE_TO_S2DM_RECEIVE", 10 * 1000);

    @Inject
    DCPLog mLog;

    @Inject
    ObjectMapper mObjectMapper;

    @Inject
    WhispersyncConfig mWhispersyncConfig;

    @Inject
    SyncNetworkStateListener mSyncNetworkStateListener;

    // Placeholder namespace for the data store used to download the directory
    private static final String DUMMY_NAMESPACE = "dummy";

    public BackgroundSyncService() {
        // The name is handed to IntentService, which uses it for the worker thread that runs
        // onHandleIntent.
        super("BackgroundSyncService");

        // Have the intent redelivered if the process dies before it is handled.
        this.setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Injection has to run before anything touches the @Inject fields; mLog is used on the
        // very next line.
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(this), this);

        mLog.pushTag("BackgroundSyncService");

        // Failing here stops the service at creation, so no intent is ever handled on a platform
        // without push support.
        if (!mWhispersyncConfig.supportsPushNotifications()) {
            throw new IllegalStateException("Background sync not supported on this platform. "
                    + "Remove this service from your manifest.");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Message msg = Message.constructMessageFromIntent(intent);
        String syncId = msg.getId();
        String accountId = msg.getAccountId();

        mLog.i("Background sync(%s) started.", syncId);

        // Messages with the wrong topic are dropped after the start line has been logged, without
        // parsing or syncing.
        if (!isValidSyncMessage(msg)) {
            return;
        }

        // The metric starts as Constants.STUB_REASON and is replaced only after the payload
        // parses.
        EndToEndMetric endToEndMetric = Constants.STUB_REASON;
        try {
            DirectoryUpdatedNotification notification = mObjectMapper.readValue(msg.getPayload(),
                    DirectoryUpdatedNotification.class);
            mLog.i("Got a notification for an update on namespace:" + notification.getNamespace());

            endToEndMetric = new EndToEndMetric();
            // Both a null and an empty origin info leave the reason metadata unset.
            if (notification.getOriginInfo() != null && !notification.getOriginInfo().isEmpty()) {
                endToEndMetric.setReasonMetadata(notification.getOriginInfo());
            }

            // This is the elapsed time since the last network change, compared with the setting,
            // whose default is 10000 ms. A change 4000 ms ago gives S2DMPoll; one 15000 ms ago
            // gives S2DMPush.
            if ((System.currentTimeMillis() - this.mSyncNetworkStateListener.getLastNetworkStateChanged())
                    < MAX_NETWORK_STATE_TO_S2DM_RECEIVE.getValue()) {
                endToEndMetric.setReasonType("S2DMPoll");
            } else {
                endToEndMetric.setReasonType("S2DMPush");
            }
        } catch (JsonMappingException e) {
            mLog.e("Json Mapping Exception while trying to read the S2DM payload", e);
            return;
        } catch (JsonParseException e) {
            mLog.e("Json Parsing Exception while trying to read the S2DM payload", e);
            return;
        } catch (IOException e) {
            mLog.e("Io Exception while trying to read the S2DM payload", e);
            return;
        }
        try {
            // The data store is opened under DUMMY_NAMESPACE, because the Directory download does
            // not need a real namespace.
            SyncableDataStore dataStore = SyncableDataStore.getInstance(getApplicationContext(), accountId, DUMMY_NAMESPACE);

            // trigger update
            Boolean result = dataStore.download(DatasetType.Directory, DatasetType.Directory.toString(), endToEndMetric).get();

            if (result) {
                mLog.i("Background sync (%s) finished.", syncId);
                showText(String.format("Background sync (%s) succeeded for %s.", syncId, accountId));
            } else {
                mLog.i("Background sync (%s) failed.", syncId);
                showText(String.format("Background sync (%s) failed for %s.", syncId, accountId));
            }
        } catch (ExecutionException e) {
            // The cause is logged rather than the wrapper, because it holds the real failure of
            // the download.
            mLog.e(e.getCause(), "Background sync(%s) failed.", syncId);
        } catch (InterruptedException e) {
            mLog.e(e, "Background sync(%s) failed.", syncId);
        }
    }

    /**
     * onHandleIntent runs on the IntentService worker thread, so the toast is posted to the main
     * looper instead of being shown directly.
     */
    private void showText(final String text) {
        if (mWhispersyncConfig.isEngineeringBuild()) {
            Handler main = new Handler(Looper.getMainLooper());
            main.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private boolean isValidSyncMessage(Message msg) {
        boolean result = false;
        String syncId = msg.getId();
        String msgTopic = msg.getTopic();
        String expectedTopic = mWhispersyncConfig.getPushNotificationTopic();

        // Calling equals on the expected topic means a null message topic simply fails the check.
        if (expectedTopic.equals(msgTopic)) {
            result = true;
        } else {
            mLog.w("Incorrect topic: %s, expected: %s. " + "Background sync(%s) ignored.", msgTopic,
                    mWhispersyncConfig.getPushNotificationTopic(), syncId);
        }
        return result;
    }
}
