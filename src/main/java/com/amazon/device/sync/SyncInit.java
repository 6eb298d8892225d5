/*
 * Sets up sync at application start: it runs framework init, injects this object's fields,
 * optionally configures third-party metrics, initializes Synchronizer and registers the network
 * listener for connectivity broadcasts. Injection must come before pushTag and registerReceiver,
 * because both use injected fields.
 */
package com.amazon.device.sync;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.inject.Inject;
import com.amazon.dcp.framework.DCPLog;
import com.amazon.dcp.framework.FeatureHelpers;
import com.amazon.dcp.framework.FrameworkInit;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.device.sync.metrics.ThirdPartyMetricsConfig;

public final class SyncInit {
    private static final String TAG = "Sync";

    /**
     * Static, so one FrameworkInit is shared by every SyncInit instance.
     */
    private static final FrameworkInit FRAMEWORK_INIT = new FrameworkInit();

    @Inject
    private SyncNetworkStateListener mSyncNetworkStateListener;
    @Inject
    private DcpAccountManager mDcpAccountManager;
    @Inject
    private DCPLog mLog;

    public void onCreate(final Application application) {
        FRAMEWORK_INIT.onCreate(application);
        SyncGuiceHelper.injectMembers(application, this);
        mLog.pushTag(TAG);

        final Context context = application.getApplicationContext();

        // The metrics config is set up only when both feature checks pass, and it is injected with
        // the application context before use.
        if (FeatureHelpers.isDCMFor3PSupported() && FeatureHelpers.isMapR5Supported()) {
            final ThirdPartyMetricsConfig thirdPartyMetricsConfig = new ThirdPartyMetricsConfig();
            SyncGuiceHelper.injectMembers(context, thirdPartyMetricsConfig);
            thirdPartyMetricsConfig.setMetricsConfig();
        }

        // Initialize the Synchronizer
        Synchronizer.initialize(context);

        // register the intents here itself
        registerSyncUpdateListenerWithIntents(context);
    }

    private void registerSyncUpdateListenerWithIntents(final Context context) {
        registerSyncUpdateListenerWithConnectivityChangeIntent(context);
    }

    private void registerSyncUpdateListenerWithConnectivityChangeIntent(final Context context) {
        final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so the listener receives CONNECTIVITY_ACTION
        // broadcasts independent of any single activity.
        context.registerReceiver(mSyncNetworkStateListener, intentFilter);
    }
}
