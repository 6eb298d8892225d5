/*
 * Tests ConnectivityUtils and ConnectivityEnforcer against Robolectric's shadow
 * ConnectivityManager. activeNetwork sets what the manager reports, broadcast sends
 * CONNECTIVITY_ACTION and runs the main looper so receivers fire, and listening tells whether the
 * enforcer has a receiver registered. The wait test runs waitForConnectivity on a worker thread,
 * so the test thread can change the network and send broadcasts while the wait blocks.
 */
package com.amazon.dcp.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Job 21: connectivity checks and waiting for a connection. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityEnforcerTest {
    /**
     * Shared by broadcast and listening, so the receiver lookup matches the intent that is
     * actually sent.
     */
    private static final Intent CONNECTIVITY_CHANGE = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Single worker for the blocking wait; shutdownNow after each test interrupts a wait that is
     * still running.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private ConnectivityManager mManager;

    @Before
    public void setUp() {
        mManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @After
    public void tearDown() {
        mExecutor.shutdownNow();
    }

    private void activeNetwork(Integer type) {
        // null clears the active network, which the enforcer reads as no connection; otherwise the
        // manager reports a connected network of the given type.
        shadowOf(mManager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Wraps the shadow manager and sets the timeout in ms and the network type to wait for;
     * TYPE_ANY accepts any connected network.
     */
    private ConnectivityEnforcer enforcer(long timeoutMs, int type) {
        final ConnectivityEnforcer.Builder builder = new ConnectivityEnforcer.Builder();
        builder.setContext(mContext);
        builder.setConnectivityManager(new ConnectivityManagerWrapper(mManager));
        builder.setWaitForConnectivityTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        builder.setNetworkType(type);
        return builder.build();
    }

    private void broadcast() {
        mContext.sendBroadcast(CONNECTIVITY_CHANGE);
        // Receivers run on the main looper, which Robolectric advances only when told to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean listening() {
        return shadowOf(mContext).hasReceiverForIntent(CONNECTIVITY_CHANGE);
    }

    @Test
    public void connectivityUtilsLookAtTheActiveNetwork() {
        final ConnectivityManagerWrapper manager = new ConnectivityManagerWrapper(mManager);
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(ConnectivityUtils.isConnected(manager));
        assertTrue(ConnectivityUtils.isConnectedToMeteredNetwork(manager));
        assertFalse(ConnectivityUtils.isWifiConnected(manager));
        activeNetwork(null);
        assertFalse(ConnectivityUtils.isConnected(manager));
        try {
            // An empty type list is rejected with IllegalArgumentException rather than answering
            // false.
            ConnectivityUtils.isConnectedToAny(manager, new Integer[0]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void returnsAtOnceWhenConnected() {
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        final long start = System.nanoTime();
        assertTrue(enforcer(60000, ConnectivityUtils.TYPE_ANY).waitForConnectivity());
        // A 10 s bound against the 60 s timeout shows that the call waited for neither a broadcast
        // nor the timeout.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }

    @Test
    public void waitsUntilABroadcastReportsTheRequestedType() throws Exception {
        activeNetwork(null);
        final Future<Boolean> result = mExecutor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return enforcer(60000, ConnectivityManager.TYPE_WIFI).waitForConnectivity();
            }
        });
        final long deadline = System.currentTimeMillis() + 10000;
        // Poll for up to 10 s until the enforcer has registered its receiver, so the broadcasts
        // below are not sent before anything listens.
        while (!listening() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(listening());

        // Another network type coming up does not end the wait.
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        broadcast();
        try {
            // A call still blocked after 300 ms means the mobile broadcast was ignored.
            result.get(300, TimeUnit.MILLISECONDS);
            fail("returned before the wifi broadcast");
        } catch (TimeoutException expected) {
        }

        activeNetwork(ConnectivityManager.TYPE_WIFI);
        broadcast();
        assertTrue(result.get(10, TimeUnit.SECONDS));
        // The receiver is unregistered once the wait succeeds.
        assertFalse(listening());
    }

    @Test
    public void timesOutWhenNoConnectionComes() {
        activeNetwork(null);
        assertFalse(enforcer(200, ConnectivityUtils.TYPE_ANY).waitForConnectivity());
        // The receiver is also unregistered after a timeout.
        assertFalse(listening());
    }
}
