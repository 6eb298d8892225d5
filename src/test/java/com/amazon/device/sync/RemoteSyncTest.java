/*
 * Checks that local string maps and the service agree after upload, download and synchronize, each
 * called on the store, on a single map, on the directory or on a named dataset. The local side
 * writes through put or putAll followed by flush, while the second client writes to and reads from
 * the service directly, giving the expected state to compare against. Every background operation's
 * future is awaited through done. The class also holds the done and map helpers that the other
 * test classes import statically.
 */
package com.amazon.device.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import syncservice.SyncServiceStandIn;

/**
 * Jobs 5 to 8 against the service stand-in: uploads, deletions, downloads of what another client
 * wrote (removals too) and synchronization, with several maps and keys, past one page of the
 * service's directory and records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestSupport.SyncApplication.class)
public class RemoteSyncTest {
    /**
     * The account is distinct from the other test classes, and tearDown clears local storage for
     * it alone.
     */
    private static final String ACCOUNT = "remote-sync";
    private static final String NS = "ns";

    private Application mApp;
    private SyncServiceStandIn mService;
    private SyncTestSupport.OtherClient mOther;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        SyncTestSupport.signIn(mApp, ACCOUNT);
        mService = SyncTestSupport.startService();
        mOther = new SyncTestSupport.OtherClient(mService, ACCOUNT);
    }

    @After
    public void tearDown() throws Exception {
        SyncTestSupport.stopService(mService);
        SyncTestSupport.offMain(() -> {
            SyncableDataStore.clearLocalStorage(mApp, ACCOUNT);
            return null;
        });
    }

    /** Jobs 6 and 5: the three upload forms, then a deleted map leaves the service. */
    @Test
    public void uploadSendsMapsKeysAndDeletions() throws Exception {
        SyncTestSupport.offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, ACCOUNT, NS);
            final SyncableStringMap a = store.openOrCreateStringMap("a");
            a.putAll(map("k1", "1", "k2", "2", "k3", "3", "k4", "4"));
            a.flush();
            final SyncableStringMap b = store.openOrCreateStringMap("b");
            b.put("x", "1");
            b.flush();
            // An upload on the store sends both pending maps in one operation.
            assertTrue(done(store.upload()));
            assertEquals(map("a", map("k1", "1", "k2", "2", "k3", "3", "k4", "4"), "b", map("x", "1")), mOther.maps(NS));

            // The removal and the update are uploaded through the map itself, and the check below
            // shows k1 gone from the service.
            a.remove("k1");
            a.put("k2", "22");
            a.flush();
            assertTrue(done(a.upload()));
            b.put("y", "2");
            b.flush();
            // The named form uploads only "b", which now has y=2 as well.
            assertTrue(done(store.upload(DatasetType.StringMap, "b")));
            assertEquals(map("a", map("k2", "22", "k3", "3", "k4", "4"), "b", map("x", "1", "y", "2")), mOther.maps(NS));

            // Deleting the map locally and then uploading removes it from the service, which
            // leaves only "a".
            store.deleteMap("b");
            assertTrue(done(store.upload()));
            assertEquals(map("a", map("k2", "22", "k3", "3", "k4", "4")), mOther.maps(NS));
            return null;
        });
    }

    /** Job 7: another client's maps (more than a directory page) and keys arrive, then its removals. */
    @Test
    public void downloadBringsOtherClientsRecordsAndRemovals() throws Exception {
        // The other client writes before the store is even opened; "d" sits in another namespace
        // and must not reach this store's directory.
        mOther.write(NS, "a", map("k1", "1", "k2", "2", "k3", "3", "k4", "4"));
        mOther.write(NS, "b", map("x", "1"));
        mOther.write(NS, "c", map("y", "1"));
        mOther.write("other.ns", "d", map("z", "1"));
        SyncTestSupport.offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, ACCOUNT, NS);
            assertTrue(done(store.download()));
            final SyncableDataDirectory directory = store.openDirectory();
            assertTrue(directory.containsAll(Arrays.asList("a", "b", "c")));
            assertFalse(directory.contains("d"));
            final SyncableStringMap a = store.openOrCreateStringMap("a");
            // The map is copied into a HashMap so the comparison is by contents against the
            // TreeMap from map.
            assertEquals(map("k1", "1", "k2", "2", "k3", "3", "k4", "4"), new HashMap<>(a));

            // write changes only the keys it is given: k1 is removed through its null value, k2
            // becomes 22, and k3 and k4 stay as they were.
            mOther.write(NS, "a", map("k1", null, "k2", "22"));
            assertTrue(done(a.download()));
            // fetch reloads the map after its download, so the copy below sees the removal.
            a.fetch();
            assertEquals(map("k2", "22", "k3", "3", "k4", "4"), new HashMap<>(a));

            mOther.write(NS, "b", map("x", null));
            // The named download empties "b" locally, while the map can still be opened.
            assertTrue(done(store.download(DatasetType.StringMap, "b")));
            assertTrue(store.openOrCreateStringMap("b").isEmpty());
            return null;
        });
    }

    /** Job 8: both sides' changes meet, through the store, a map, the directory and a named map. */
    @Test
    public void synchronizeMergesBothSides() throws Exception {
        SyncTestSupport.offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, ACCOUNT, NS);
            final SyncableStringMap a = store.openOrCreateStringMap("a");
            a.put("mine", "1");
            a.flush();
            // The two sides change different keys, so the sync merges them, with "mine" from here
            // and "theirs" from the service.
            mOther.write(NS, "a", map("theirs", "1"));
            assertTrue(done(store.synchronize()));
            a.fetch();
            assertEquals(map("mine", "1", "theirs", "1"), new HashMap<>(a));

            a.put("mine", "2");
            a.flush();
            mOther.write(NS, "a", map("theirs", "2"));
            assertTrue(done(a.synchronize()));
            a.fetch();
            assertEquals(map("mine", "2", "theirs", "2"), new HashMap<>(a));
            // The service holds the merged map too, so the synchronize both uploaded and
            // downloaded.
            assertEquals(map("mine", "2", "theirs", "2"), mOther.maps(NS).get("a"));

            // "b" exists only locally and "c" only on the service, so one directory synchronize
            // must create "b" remotely and bring "c" down.
            store.openOrCreateStringMap("b");
            mOther.write(NS, "c", map("z", "1"));
            final SyncableDataDirectory directory = store.openDirectory();
            assertTrue(done(directory.synchronize()));
            directory.fetch();
            assertTrue(directory.containsAll(Arrays.asList("a", "b", "c")));
            assertTrue(mOther.maps(NS).containsKey("b"));

            mOther.write(NS, "c", map("z", "2"));
            // The named synchronize brings z=2 for "c" without a separate fetch before the read.
            assertTrue(done(store.synchronize(DatasetType.StringMap, "c")));
            assertEquals(map("z", "2"), new HashMap<>(store.openOrCreateStringMap("c")));
            return null;
        });
    }

    /** Job 8: a key removed and written again before the next sync is sent over its synced value. */
    @Test
    public void keyRemovedAndWrittenAgainArrivesWithoutConflict() throws Exception {
        SyncTestSupport.offMain(() -> {
            final SyncableStringMap map = SyncableDataStore.getInstance(mApp, ACCOUNT, NS).openOrCreateStringMap("coats");
            map.putAll(map("hook", "brass", "hat", "felt"));
            map.flush();
            assertTrue(done(map.synchronize()));
            // The removal and the rewrite are flushed separately, but the net change against the
            // synced "brass" is a single update to "iron", so no conflict is recorded.
            map.remove("hook");
            map.flush();
            map.put("hook", "iron");
            map.flush();
            assertTrue(done(map.synchronize()));
            map.fetch();
            assertFalse(map.hasConflicts());
            assertEquals(map("hook", "iron", "hat", "felt"), new HashMap<>(map));
            assertEquals(map("coats", map("hook", "iron", "hat", "felt")), mOther.maps(NS));
            return null;
        });
    }

    static boolean done(final Future<Boolean> future) throws Exception {
        // This waits up to 60 seconds and returns the operation's boolean; a failed operation
        // throws ExecutionException, which ServiceFailuresTest catches, and a timeout throws
        // TimeoutException.
        return future.get(60, TimeUnit.SECONDS);
    }

    /** A sorted map of the key, value pairs given in turn. */
    @SuppressWarnings("unchecked")
    static <V> Map<String, V> map(final Object... pairs) {
        // Arguments alternate key and value, so map("x", "2", "y", null) gives {x=2, y=null}.
        // TreeMap keeps null values, which write takes to mean removal, and V is inferred at the
        // call so maps can nest, as in map("a", map("k", "1")).
        final Map<String, V> map = new TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            // An odd number of arguments makes the last key read past the end of the array and
            // throw.
            map.put((String) pairs[i], (V) pairs[i + 1]);
        }
        return map;
    }
}
