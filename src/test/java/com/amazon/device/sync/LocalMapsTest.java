/*
 * Exercises SyncableDataStore, SyncableStringMap and SyncableDataDirectory on one device, with
 * each test on its own account so the databases do not mix. Every store call runs inside offMain.
 * The tests follow a map through its life cycle: edits in memory, flush to the database, fetch and
 * reset against it, close, and reopen. The deletion tests seed maps the way a download would,
 * through storeFromCloud, and then read the pending datasets and records the next upload would
 * send.
 */
package com.amazon.device.sync;

import static com.amazon.device.sync.RemoteSyncTest.map;
import static com.amazon.device.sync.SyncTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.DatasetLinks;
import com.amazon.whispersync.Record;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import syncservice.SyncServiceStandIn;

/** Jobs 3, 4 and 5 on the local side: string maps, the directory, deleting maps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestSupport.SyncApplication.class)
public class LocalMapsTest {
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
    public void stringMapKeepsFlushedDataAcrossAReopen() throws Exception {
        offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, "local-maps", "ns");
            // The map is created on first use, so a new name starts out empty.
            final SyncableStringMap map = store.openOrCreateStringMap("m");
            assertTrue(map.isEmpty());
            // Edits stay in memory until flush writes them; after b is removed and c is added, the
            // flushed content is a=1, c=3.
            map.putAll(map("a", "1", "b", "2"));
            map.remove("b");
            map.put("c", "3");
            map.flush();
            map.close();

            final SyncableStringMap again = store.openOrCreateStringMap("m");
            // After close, the store returns a new instance rather than the closed one, and that
            // instance must read the flushed data back from the database.
            assertNotSame(map, again);
            assertEquals(map("a", "1", "c", "3"), again);
            return null;
        });
    }

    @Test
    public void flushFetchResetAndClose() throws Exception {
        offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, "local-rules", "ns");
            final SyncableStringMap map = store.openOrCreateStringMap("m");
            // While a map is open, the store returns the same instance for the same name.
            assertSame(map, store.openOrCreateStringMap("m"));
            map.putAll(map("a", "1", "b", "2"));
            map.flush();

            map.put("a", "changed");
            map.remove("b");
            map.reset(); // drops what was not flushed
            // The map is back at the last flush, a=1 and b=2, undoing both the change to a and the
            // removal of b.
            assertEquals(map("a", "1", "b", "2"), map);

            map.put("c", "3");
            map.remove("a");
            map.fetch(); // reloads, keeping what was not flushed
            // The unflushed put of c and removal of a survive the reload, and b=2 comes from the
            // database, which gives b=2, c=3.
            assertEquals(map("b", "2", "c", "3"), map);
            map.flush();

            map.close();
            map.close(); // a second close does nothing
            // After close, every use throws IllegalStateException, reads as well as flush and
            // synchronize.
            assertThrows(IllegalStateException.class, () -> map.get("b"));
            assertThrows(IllegalStateException.class, map::flush);
            assertThrows(IllegalStateException.class, map::synchronize);
            // The last flush stored b=2, c=3, and a new instance reads exactly that.
            assertEquals(map("b", "2", "c", "3"), store.openOrCreateStringMap("m"));
            return null;
        });
    }

    @Test
    public void directoryListsTheNamespacesMapsAndFollowsChanges() throws Exception {
        offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, "local-dir", "ns");
            final SyncableDataDirectory dir = store.openDirectory();
            assertTrue(dir.isEmpty());
            store.openOrCreateStringMap("a");
            store.openOrCreateStringMap("b");
            // This map is in another namespace of the same account; the directory lists only the
            // store's own namespace, so c must not appear.
            SyncableDataStore.getInstance(mApp, "local-dir", "other").openOrCreateStringMap("c");

            // A directory that is already open also sees maps created after it was opened.
            assertTrue(dir.containsAll(Arrays.asList("a", "b")));
            final Set<String> names = new HashSet<String>();
            // Iteration yields SyncableDatasetInfo entries while contains works on names, and both
            // must agree on exactly a and b.
            for (final SyncableDatasetInfo info : dir) {
                names.add(info.getName());
            }
            assertEquals(new HashSet<String>(Arrays.asList("a", "b")), names);

            store.deleteMap("a");
            // deleteMap also updates the directory that is already open, not only directories
            // opened later.
            assertFalse(dir.contains("a"));
            dir.close();
            final SyncableDataDirectory reopened = store.openDirectory(); // read again from the database
            assertNotSame(dir, reopened);
            assertFalse(reopened.contains("a"));
            assertTrue(reopened.contains("b"));
            return null;
        });
    }

    @Test
    public void deletingMapsMarksTheOpenMapAndStoresThePendingDeletion() throws Exception {
        offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, "local-del", "ns");
            // Seeds synced with k=v as a download would, so that map has a record the cloud knows;
            // the map named local has no cloud copy.
            storeFromCloud("local-del", "synced", "k", "v");
            final SyncableStringMap synced = store.openOrCreateStringMap("synced");
            assertEquals(Collections.singletonMap("k", "v"), synced);
            // x=1 is flushed but never uploaded, so synced also holds a purely local record.
            synced.put("x", "1");
            synced.flush();
            store.openOrCreateStringMap("local"); // created here, never sent
            final SyncableDataDirectory dir = store.openDirectory();

            store.deleteMaps(new HashSet<String>(Arrays.asList("synced", "local")));

            assertFalse(dir.contains("synced"));
            assertFalse(dir.contains("local"));
            // The open instance is marked deleted, so its local operations throw
            // SyncableDeletedException.
            assertThrows(SyncableDeletedException.class, synced::flush);
            assertThrows(SyncableDeletedException.class, synced::fetch);
            assertThrows(SyncableDeletedException.class, synced::reset);
            // The sync operations do not throw, and each future answers false; the five-second
            // wait turns a hang into a TimeoutException instead of a blocked test.
            for (final Future<Boolean> answer : Arrays.asList(synced.synchronize(), synced.upload(), synced.download())) {
                assertFalse(answer.get(5, TimeUnit.SECONDS));
            }

            // What the next upload reads: the synced map's deletion with its cloud key; nothing of the local one.
            final Map<String, Dataset> pending = new GetPendingDatasetsDbOperation(mApp, "local-del", "ns", 2).execute();
            assertEquals(Collections.singleton("synced"), pending.keySet());
            assertTrue(pending.get("synced").isIsDeleted());
            final Map<String, Record> records = new GetPendingRecordsDbOperation(mApp, "local-del", "ns", "synced", 2).execute();
            // The flushed but never uploaded x is not listed; only k is, and it is marked deleted.
            assertEquals(Collections.singleton("k"), records.keySet());
            assertTrue(records.get("k").isIsDeleted());
            return null;
        });
    }

    /** A deleted map's conflicts go with it: opened again before the upload, it has none. */
    @Test
    public void deletingAMapDropsItsConflicts() throws Exception {
        offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, "local-del-conflict", "ns");
            storeFromCloud("local-del-conflict", "m", "a", "1");
            // The returned record id ties the conflict written below to the cloud record k=cloud.
            final long cloudRecordId = storeFromCloud("local-del-conflict", "m", "k", "cloud");
            // The conflict is written directly through the table classes, and the database is
            // closed in finally before the store reads it.
            final SQLiteDatabaseWrapper db = SyncDb.open(mApp, "local-del-conflict");
            try {
                final Record local = new Record();
                local.setKey("k");
                local.setValue("local");
                // getIdOrCreate finds the namespace that storeFromCloud made, so datasetId belongs
                // to map m.
                final long namespaceId = NamespacesTable.getIdOrCreate(db, "ns");
                final long datasetId = SnapshotDatasetsTable.getId(db, "ns", namespaceId, "m");
                new ConflictRecordsTable(db, datasetId).upsert(local, cloudRecordId);
            } finally {
                db.close();
            }
            assertTrue(store.openOrCreateStringMap("m").hasConflicts());

            store.deleteMap("m");
            // Opening m again after the deletion creates a new map, and it must not carry the
            // deleted map's conflict.
            assertFalse(store.openOrCreateStringMap("m").hasConflicts());
            return null;
        });
    }

    @Test
    public void openAndDeleteRefuseBadArguments() throws Exception {
        // The store is obtained off the main thread and then called from the test thread, which is
        // the main thread under Robolectric.
        final SyncableDataStore store = offMain(() -> SyncableDataStore.getInstance(mApp, "local-args", "ns"));
        assertThrows(IllegalStateException.class, () -> store.openOrCreateStringMap("m")); // main thread
        offMain(() -> {
            store.openOrCreateStringMap("keep");
            // A name of 1025 characters is rejected, just like null and the empty string.
            final char[] longName = new char[1025];
            Arrays.fill(longName, 'm');
            for (final String name : Arrays.asList(null, "", new String(longName))) {
                assertThrows(IllegalArgumentException.class, () -> store.openOrCreateStringMap(name));
            }
            // Empty and null sets are rejected rather than treated as doing nothing.
            assertThrows(IllegalArgumentException.class, () -> store.deleteMaps(Collections.<String>emptySet()));
            assertThrows(IllegalArgumentException.class, () -> store.deleteMaps(null));
            // One bad name deletes nothing.
            assertThrows(IllegalArgumentException.class,
                    () -> store.deleteMaps(new HashSet<String>(Arrays.asList("keep", ""))));
            // keep survives a batch that also contained an empty name, so names are checked before
            // any map is deleted.
            assertTrue(store.openDirectory().contains("keep"));
            return null;
        });
    }

    /** Puts a dataset and a record of it in the local snapshot, as a download leaves them; returns the record's id. */
    private long storeFromCloud(final String account, final String name, final String key, final String value) {
        final SQLiteDatabaseWrapper db = SyncDb.open(mApp, account);
        try {
            final long namespaceId = NamespacesTable.getIdOrCreate(db, "ns");
            final DatasetLinks links = new DatasetLinks();
            // The dataset row needs self, records and subscription links, because
            // snapshot_datasets stores all three as NOT NULL columns.
            links.setSelf("/datasets/" + name);
            links.setRecords("/datasets/" + name + "/records");
            links.setSubscription("/datasets/" + name + "/subscription");
            final Dataset dataset = new Dataset();
            dataset.setName(name);
            dataset.setLinks(links);
            new SnapshotDatasetsTable(db, "ns", namespaceId).upsert(dataset, null);
            final Record record = new Record();
            record.setKey(key);
            record.setValue(value);
            record.setServerSyncCount(4L);
            // The dataset id is looked up after the upsert so the record joins that dataset; the
            // returned record id is what a conflict row points to.
            return new SnapshotRecordsTable(db, SnapshotDatasetsTable.getId(db, "ns", namespaceId, name)).upsert(record);
        } finally {
            db.close();
        }
    }
}
