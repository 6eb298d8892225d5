/*
 * Runs one store and its map "a" against a service armed to fail its next requests with a chosen
 * HTTP status, or against a disconnected network, then checks each operation's result and what
 * reached the service. failNext(code, n) makes the next n requests fail with that code. The
 * initial retry wait is set to 10 ms before anything else in setUp and cleared in tearDown. Each
 * test first stores a pending change through write, so the upload under test has something to
 * send.
 */
package com.amazon.device.sync;

import static com.amazon.device.sync.RemoteSyncTest.done;
import static com.amazon.device.sync.RemoteSyncTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.device.sync.failures.AccessDeniedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

import syncservice.SyncServiceStandIn;

/**
 * Job 12: each failure the service or the network gives takes its own path through the executor:
 * 401 and 403 are not retried, a 404 removes the dataset locally, 429 and 5xx are retried after
 * the wait, and without a network nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestSupport.SyncApplication.class)
public class ServiceFailuresTest {
    private static final String ACCOUNT = "failures";
    private static final String NS = "ns";
    /**
     * This system property holds the initial retry wait in milliseconds; setUp sets it to 10 so
     * back-off retries finish quickly.
     */
    private static final String RETRY_WAIT_KEY = "com.amazon.device.sync.RETRY_INITIAL_WAIT_TIME_MS";

    private Application mApp;
    private SyncServiceStandIn mService;
    private SyncTestSupport.OtherClient mOther;
    /**
     * Both fields are assigned inside offMain in setUp, because the store is obtained off the main
     * thread, as in the other tests.
     */
    private SyncableDataStore mStore;
    private SyncableStringMap mMap;

    @Before
    public void setUp() throws Exception {
        System.setProperty(RETRY_WAIT_KEY, "10");
        mApp = RuntimeEnvironment.getApplication();
        SyncTestSupport.signIn(mApp, ACCOUNT);
        mService = SyncTestSupport.startService();
        mOther = new SyncTestSupport.OtherClient(mService, ACCOUNT);
        SyncTestSupport.offMain(() -> {
            mStore = SyncableDataStore.getInstance(mApp, ACCOUNT, NS);
            mMap = mStore.openOrCreateStringMap("a");
            return null;
        });
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty(RETRY_WAIT_KEY);
        SyncTestSupport.stopService(mService);
        SyncTestSupport.offMain(() -> {
            SyncableDataStore.clearLocalStorage(mApp, ACCOUNT);
            return null;
        });
    }

    /** 401 gives false at once, 403 fails the future with AccessDeniedException; the change stays pending. */
    @Test
    public void authenticationAndAccessFailuresAreNotRetried() throws Exception {
        SyncTestSupport.offMain(() -> {
            write("k", "1");
            // A single 401 makes the upload complete with false rather than throw.
            mService.failNext(401, 1);
            assertFalse(done(mStore.upload()));
            // A 403 fails the future instead, so get throws ExecutionException; the assertion
            // message shows the actual cause if it is something else.
            mService.failNext(403, 1);
            try {
                done(mStore.upload());
                fail("a 403 fails the upload");
            } catch (final ExecutionException e) {
                assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof AccessDeniedException);
            }
            // Neither failure sent the change, but it stayed pending, and the next plain upload
            // delivers k=1.
            assertTrue(mOther.maps(NS).isEmpty());
            assertTrue(done(mStore.upload()));
            assertEquals(map("a", map("k", "1")), mOther.maps(NS));
            return null;
        });
    }

    /** 404 from the records of a dataset deleted on the service: the map is removed locally. */
    @Test
    public void missingDatasetIsRemovedLocally() throws Exception {
        SyncTestSupport.offMain(() -> {
            write("k", "1");
            // The map is synced first so it exists on the service before the other client deletes
            // it.
            assertTrue(done(mMap.synchronize()));
            mOther.delete(NS, "a");
            // The named download gets a 404, completes with false and removes "a" from the local
            // directory.
            assertFalse(done(mStore.download(DatasetType.StringMap, "a")));
            assertFalse(mStore.openDirectory().contains("a"));
            return null;
        });
    }

    /** 429 waits the service's Retry-After, a 500 the back-off; 5xx beyond the retries gives false. */
    @Test
    public void throttlingAndServerErrorsAreRetried() throws Exception {
        SyncTestSupport.offMain(() -> {
            write("k", "1");
            // One 429 is retried and the upload succeeds, but it takes at least a second, far
            // longer than the 10 ms back-off, because the wait comes from the service.
            mService.failNext(429, 1);
            final long start = System.currentTimeMillis();
            assertTrue(done(mStore.upload()));
            assertTrue(System.currentTimeMillis() - start >= 1000);

            write("k", "2");
            mService.failNext(500, 1);
            assertTrue(done(mStore.upload()));
            assertEquals(map("a", map("k", "2")), mOther.maps(NS));

            write("k", "3");
            // Ten 500s in a row outlast the retries, so the upload gives false and the service
            // keeps k=2.
            mService.failNext(500, 10);
            assertFalse(done(mStore.upload()));
            // failNext(0, 0) disarms any failures left over, so the check below is not refused.
            mService.failNext(0, 0);
            assertEquals(map("a", map("k", "2")), mOther.maps(NS));
            return null;
        });
    }

    /** Offline, operations fail without reaching the service; back online they go through. */
    @Test
    public void noNetworkFailsWithoutCallingTheService() throws Exception {
        final ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The active network is swapped for a disconnected Wi-Fi one, and the original is kept so
        // it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        SyncTestSupport.offMain(() -> {
            write("k", "1");
            assertFalse(done(mStore.synchronize()));
            // Offline, synchronize gives false and nothing reaches the service.
            assertEquals(Collections.emptyMap(), mOther.maps(NS));
            shadowOf(connectivity).setActiveNetworkInfo(online);
            assertTrue(done(mStore.synchronize()));
            assertEquals(map("a", map("k", "1")), mOther.maps(NS));
            return null;
        });
    }

    private void write(final String key, final String value) throws Exception {
        // put alone is not enough: flush makes the change pending for the next upload.
        mMap.put(key, value);
        mMap.flush();
    }
}
