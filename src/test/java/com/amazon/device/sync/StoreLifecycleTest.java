/*
 * Covers what surrounds the stores rather than their sync traffic: the connectivity receiver
 * registered when the application starts, one store per account and namespace, argument checks in
 * getInstance, and clearing local storage for one account or for all. setUp starts a fresh service
 * for each test and tearDown stops it. Store calls run through offMain. Only one test signs in,
 * because the two-argument getInstance uses the signed-in account and must fail when there is
 * none.
 */
package com.amazon.device.sync;

import static com.amazon.device.sync.SyncTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.amazon.dcp.framework.RoboContextWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import syncservice.SyncServiceStandIn;

/** Jobs 1, 2, 11 and 13: start-up, opening stores, clearing local storage, network changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestSupport.SyncApplication.class)
public class StoreLifecycleTest {
    private Application mApp;
    private SyncServiceStandIn mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Opening a directory sends its subscription: keep it on this machine.
        mService = SyncTestSupport.startService();
    }

    @After
    public void tearDown() {
        SyncTestSupport.stopService(mService);
    }

    @Test
    public void applicationStartRegistersTheConnectivityReceiver() {
        // The receiver is registered by the application class named in Config when Robolectric
        // starts it.
        assertTrue(Shadows.shadowOf(mApp).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void connectivityBroadcastReachesTheListenerTheBackgroundServiceReads() {
        final SyncNetworkStateListener listener = SyncGuiceHelper.getInstance(mApp, SyncNetworkStateListener.class);
        final long before = System.currentTimeMillis();
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so idling it runs the receiver before the
        // timestamp is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The listener's last-change time comes from the same clock, so it is at least the time
        // taken just before sending.
        assertTrue(listener.getLastNetworkStateChanged() >= before);
        // BackgroundSyncService is injected through a RoboContextWrapper: it gets the same instance.
        assertSame(listener, SyncGuiceHelper.getInstance(new RoboContextWrapper(mApp), SyncNetworkStateListener.class));
    }

    @Test
    public void oneStorePerAccountAndNamespaceAndTheSignedInAccountForTheDeprecatedForm() throws Exception {
        SyncTestSupport.signIn(mApp, "life-signed");
        offMain(() -> {
            // Stores are kept per account and namespace: the same pair returns the same instance,
            // the two-argument form resolves to the signed-in "life-signed", and any other
            // namespace or account gives a different store.
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, "life-signed", "ns");
            assertSame(store, SyncableDataStore.getInstance(mApp, "life-signed", "ns"));
            assertSame(store, SyncableDataStore.getInstance(mApp, "ns"));
            assertNotSame(store, SyncableDataStore.getInstance(mApp, "life-signed", "other"));
            assertNotSame(store, SyncableDataStore.getInstance(mApp, "life-other", "ns"));
            return null;
        });
    }

    @Test
    public void getInstanceRefusesBadArguments() {
        // The namespace is one character over MAX_NAMESPACE_LENGTH, the shortest length that must
        // be refused.
        final char[] longName = new char[SyncableDataStore.MAX_NAMESPACE_LENGTH + 1];
        java.util.Arrays.fill(longName, 'n');
        assertIllegalArgument(() -> SyncableDataStore.getInstance(null, "a", "ns"));
        assertIllegalArgument(() -> SyncableDataStore.getInstance(mApp, "a", null));
        assertIllegalArgument(() -> SyncableDataStore.getInstance(mApp, "a", ""));
        assertIllegalArgument(() -> SyncableDataStore.getInstance(mApp, "a", new String(longName)));
        assertIllegalArgument(() -> SyncableDataStore.getInstance(mApp, "", "ns"));
        assertIllegalArgument(() -> SyncableDataStore.getInstance(mApp, null, "ns"));
        // No account signed in: the deprecated form has no account to use.
        assertIllegalArgument(() -> SyncableDataStore.getInstance(mApp, "ns"));
    }

    @Test
    public void clearingLocalStorageDropsOneAccountOrAll() throws Exception {
        offMain(() -> {
            writeMap("clear-a");
            writeMap("clear-b");
            // Clearing one account empties its directory while "clear-b" keeps its map m with k=v.
            SyncableDataStore.clearLocalStorage(mApp, "clear-a");
            assertTrue(SyncableDataStore.getInstance(mApp, "clear-a", "ns").openDirectory().isEmpty());
            assertEquals(Collections.singletonMap("k", "v"),
                    SyncableDataStore.getInstance(mApp, "clear-b", "ns").openOrCreateStringMap("m"));

            // The form without an account clears every account.
            SyncableDataStore.clearLocalStorage(mApp);
            assertTrue(SyncableDataStore.getInstance(mApp, "clear-b", "ns").openDirectory().isEmpty());
            return null;
        });
    }

    @Test
    public void aClearedStoreAndItsOpenMapRefuseUse() throws Exception {
        offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, "clear-use", "ns");
            final SyncableStringMap map = store.openOrCreateStringMap("m");
            map.put("k", "v");
            // The map's put is followed by clearing, not by flush.
            SyncableDataStore.clearLocalStorage(mApp, "clear-use");

            // Once its account is cleared, every call on the old store throws
            // IllegalStateException, and so does flush on the map opened from it.
            assertThrows(IllegalStateException.class, () -> store.openOrCreateStringMap("m"));
            assertThrows(IllegalStateException.class, store::openDirectory);
            assertThrows(IllegalStateException.class, () -> store.deleteMap("m"));
            assertThrows(IllegalStateException.class, store::synchronize);
            assertThrows(IllegalStateException.class, store::upload);
            assertThrows(IllegalStateException.class, store::download);
            assertThrows(IllegalStateException.class, map::flush);
            // synchronize on the old map does not throw; its future completes with false.
            assertFalse(map.synchronize().get(5, TimeUnit.SECONDS));
            // getInstance now creates a new store in place of the cleared one.
            assertNotSame(store, SyncableDataStore.getInstance(mApp, "clear-use", "ns"));
            return null;
        });
    }

    private void writeMap(final String account) throws Exception {
        final SyncableStringMap map = SyncableDataStore.getInstance(mApp, account, "ns").openOrCreateStringMap("m");
        map.put("k", "v");
        // flush stores the write before close, so a later open of the same account's map m sees
        // k=v.
        map.flush();
        map.close();
    }

    private static void assertIllegalArgument(final ThrowingRunnable call) {
        // The checked call must throw IllegalArgumentException, and any other outcome fails the
        // test.
        assertThrows(IllegalArgumentException.class, call);
    }
}
