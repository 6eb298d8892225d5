/*
 * Checks how edits made by a second client on the same service show up in a signed-in store: as a
 * conflict the store records and then clears, and as change sets delivered to listeners. Every
 * test runs its body through SyncTestSupport.offMain, writes locally with put and flush, starts
 * synchronize or download, and blocks on the returned future through done. Listener callbacks land
 * in Recorder queues that the test polls with a ten-second timeout, so a missing callback fails as
 * a null instead of hanging. setUp signs in and starts a fresh service before each test, and
 * tearDown stops it and wipes the account's local storage, so no test sees another's data.
 */
package com.amazon.device.sync;

import static com.amazon.device.sync.RemoteSyncTest.done;
import static com.amazon.device.sync.RemoteSyncTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import syncservice.SyncServiceStandIn;

/**
 * Jobs 9 and 10 against the service stand-in: a concurrent edit is reported and resolved by
 * writing the key again; listeners get another client's changes, a dataset deleted on the service
 * among them, until their subscription is terminated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestSupport.SyncApplication.class)
public class RemoteConflictsAndListenersTest {
    /**
     * The account name is distinct from the other test classes, and tearDown clears local storage
     * for this account only.
     */
    private static final String ACCOUNT = "remote-listeners";
    private static final String NS = "ns";

    private Application mApp;
    private SyncServiceStandIn mService;
    private SyncTestSupport.OtherClient mOther;

    /** Queues what it is told: change sets and conflict sets. */
    private static final class Recorder<T> implements SyncableDatasetListener<T> {
        /**
         * Each callback adds one element, so each poll returns exactly one notification's set, in
         * arrival order, and the test thread can wait for it with a timeout while callbacks arrive
         * on another thread.
         */
        final BlockingQueue<Set<Change<T>>> mChanges = new LinkedBlockingQueue<>();
        final BlockingQueue<Set<Conflict<T>>> mConflicts = new LinkedBlockingQueue<>();

        @Override
        public void onChanges(final SyncableDatasetInfo info, final Set<Change<T>> changes) {
            // The set is queued whole, which lets the tests assert that all of a download's
            // changes came in a single call.
            mChanges.add(changes);
        }

        @Override
        public void onConflicts(final SyncableDatasetInfo info, final Set<Conflict<T>> conflicts) {
            mConflicts.add(conflicts);
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        SyncTestSupport.signIn(mApp, ACCOUNT);
        mService = SyncTestSupport.startService();
        // The other client shares the service and the account, so its writes land in the namespace
        // this store reads.
        mOther = new SyncTestSupport.OtherClient(mService, ACCOUNT);
    }

    @After
    public void tearDown() throws Exception {
        SyncTestSupport.stopService(mService);
        // Local storage is cleared through offMain, like every store call in these tests.
        SyncTestSupport.offMain(() -> {
            SyncableDataStore.clearLocalStorage(mApp, ACCOUNT);
            return null;
        });
    }

    /** Job 9. */
    @Test
    public void conflictIsReportedThenResolvedByWritingTheKeyAgain() throws Exception {
        SyncTestSupport.offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, ACCOUNT, NS);
            final Recorder<Map.Entry<String, String>> listener = new Recorder<>();
            // The listener is subscribed before the map is opened, so it is in place before the
            // conflict arises.
            store.subscribeToSyncableStringMap("a", listener);
            final SyncableStringMap a = store.openOrCreateStringMap("a");
            a.put("k", "base");
            a.flush();
            // This first sync makes "base" the synced value that both sides then change.
            assertTrue(done(a.synchronize()));

            // Both sides now change "k" away from the same synced "base", one to "cloud" and one
            // to "local", so synchronize still completes with true but records a conflict instead
            // of overwriting either value.
            mOther.write(NS, "a", map("k", "cloud"));
            a.put("k", "local");
            a.flush();
            assertTrue(done(a.synchronize()));
            // fetch reloads the map from the store, so hasConflicts and getConflicts see what the
            // sync recorded.
            a.fetch();
            // The local entry k=local comes first and the service's k=cloud second; the two false
            // flags must equal what the store reports, because the set comparison uses Conflict's
            // equality.
            final Set<Conflict<Map.Entry<String, String>>> expected = Collections.singleton(
                    new Conflict<Map.Entry<String, String>>(entry("k", "local"), false, entry("k", "cloud"), false));
            assertTrue(a.hasConflicts());
            assertEquals(expected, a.getConflicts());
            // The listener gets the same one-element set as getConflicts returns.
            assertEquals(expected, listener.mConflicts.poll(10, TimeUnit.SECONDS));

            // Writing the key again resolves the conflict: hasConflicts is false right after
            // flush, before any sync has run.
            a.put("k", "mine");
            a.flush();
            assertFalse(a.hasConflicts());
            assertTrue(done(a.synchronize()));
            a.fetch();
            assertFalse(a.hasConflicts());
            // The service ends with only map "a" holding "mine", so the rewrite replaced "cloud"
            // there as well.
            assertEquals(map("a", map("k", "mine")), mOther.maps(NS));
            return null;
        });
    }

    /** Job 10: ADDED, UPDATED and DELETED reach map and directory listeners, the deprecated ones too. */
    @Test
    public void listenersGetChangeSetsUntilTerminated() throws Exception {
        SyncTestSupport.offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, ACCOUNT, NS);
            final SyncableStringMap a = store.openOrCreateStringMap("a");
            // This builds a synced baseline with x=1 and y=1 in "a" and an empty map "gone", which
            // the store-wide synchronize also creates on the service so that its later removal is
            // a directory change.
            a.putAll(map("x", "1", "y", "1"));
            a.flush();
            store.openOrCreateStringMap("gone");
            assertTrue(done(store.synchronize()));

            final Recorder<Map.Entry<String, String>> mapListener = new Recorder<>();
            final Recorder<Map.Entry<String, String>> oldMapListener = new Recorder<>();
            final Recorder<SyncableDatasetInfo> directoryListener = new Recorder<>();
            final Recorder<SyncableDatasetInfo> oldDirectoryListener = new Recorder<>();
            // Each store-form listener is paired with a static Notifications form for the same map
            // or namespace; only the map subscription is kept so it can be terminated later.
            final Subscription subscription = store.subscribeToSyncableStringMap("a", mapListener);
            Notifications.subscribeToSyncableStringMap(NS, "a", oldMapListener);
            store.subscribeToDirectory(directoryListener);
            Notifications.subscribeToNamespace(NS, oldDirectoryListener);
            // The status future turns true once the subscription is active, and waiting for it
            // keeps the other client's writes from arriving before the subscription is in place.
            assertTrue(subscription.getSubscriptionStatus().get(10, TimeUnit.SECONDS));

            // A null value removes the key on the service, so against x=1, y=1 this gives x 1 to 2
            // UPDATED, y 1 to null DELETED and z null to 1 ADDED.
            mOther.write(NS, "a", map("x", "2", "y", null, "z", "1"));
            mOther.delete(NS, "gone");
            mOther.write(NS, "new", map("n", "1"));
            // One store-wide download brings the map edits and both directory changes.
            assertTrue(done(store.download()));
            final Set<String> mapChanges = new HashSet<>(Arrays.asList("UPDATED x 1>2", "DELETED y 1>null", "ADDED z null>1"));
            assertEquals(mapChanges, describe(mapListener.mChanges.poll(10, TimeUnit.SECONDS)));
            assertEquals(mapChanges, describe(oldMapListener.mChanges.poll(10, TimeUnit.SECONDS)));
            // The Change constructor takes the original, the changed value and the type: the
            // deleted dataset has its info only as original, and the new one only as changed.
            final Set<Change<SyncableDatasetInfo>> directoryChanges = new HashSet<>(Arrays.asList(
                    new Change<>(info("gone"), null, Change.Type.DELETED),
                    new Change<>(null, info("new"), Change.Type.ADDED)));
            assertEquals(directoryChanges, directoryListener.mChanges.poll(10, TimeUnit.SECONDS));
            assertEquals(directoryChanges, oldDirectoryListener.mChanges.poll(10, TimeUnit.SECONDS));
            final SyncableDataDirectory directory = store.openDirectory();
            // The dataset deleted on the service is also gone from the local directory.
            assertFalse(directory.contains("gone"));

            subscription.terminate();
            // After terminate the same status future reads false.
            assertFalse(subscription.getSubscriptionStatus().get(10, TimeUnit.SECONDS));
            mOther.write(NS, "a", map("x", "3"));
            assertTrue(done(a.download()));
            // The Notifications listener was never ended, so it still gets the single change x 2
            // to 3.
            assertEquals(1, oldMapListener.mChanges.poll(10, TimeUnit.SECONDS).size());
            // poll without a timeout returns at once; by this point the other listener has already
            // been told, and the terminated one has nothing queued.
            assertNull(mapListener.mChanges.poll());
            return null;
        });
    }

    /** A listener may end its own subscription when told of changes; one ended after clear() holds false. */
    @Test
    public void subscriptionsEndFromTheirCallbackAndAfterClear() throws Exception {
        SyncTestSupport.offMain(() -> {
            final SyncableDataStore store = SyncableDataStore.getInstance(mApp, ACCOUNT, NS);
            final SyncableStringMap a = store.openOrCreateStringMap("a");
            assertTrue(done(a.synchronize()));
            final BlockingQueue<String> told = new LinkedBlockingQueue<>();
            for (final String name : Arrays.asList("first", "second")) {
                // The one-element array lets the anonymous listener reach its own Subscription,
                // which is only stored after subscribe returns and before any change can be
                // delivered.
                final Subscription[] own = new Subscription[1];
                own[0] = store.subscribeToSyncableStringMap("a", new SyncableDatasetListener<Map.Entry<String, String>>() {
                    @Override
                    public void onChanges(final SyncableDatasetInfo info, final Set<Change<Map.Entry<String, String>>> changes) {
                        // The listener ends its own subscription from inside the callback, and the
                        // test expects the other subscription's listener to be told as well.
                        own[0].terminate();
                        told.add(name);
                    }

                    @Override
                    public void onConflicts(final SyncableDatasetInfo info, final Set<Conflict<Map.Entry<String, String>>> conflicts) {
                    }
                });
            }
            mOther.write(NS, "a", map("k", "1"));
            assertTrue(done(a.download()));
            // The two names are compared as a set because the order of the two callbacks is not
            // fixed; a callback that never comes adds a null and fails the comparison.
            assertEquals(new HashSet<>(Arrays.asList("first", "second")),
                    new HashSet<>(Arrays.asList(told.poll(10, TimeUnit.SECONDS), told.poll(10, TimeUnit.SECONDS))));

            final Subscription subscription = store.subscribeToDirectory(new Recorder<SyncableDatasetInfo>());
            // Notifications.clear runs between subscribe and terminate, and terminate must still
            // leave the status false.
            Notifications.clear();
            subscription.terminate();
            assertFalse(subscription.getSubscriptionStatus().get(10, TimeUnit.SECONDS));
            return null;
        });
    }

    private static Map.Entry<String, String> entry(final String key, final String value) {
        // A SimpleEntry equals another Map.Entry with the same key and value, which is what the
        // expected Conflict relies on.
        return new SimpleEntry<>(key, value);
    }

    /** The map entries' changes as "TYPE key original>changed" (the entries hash unlike other Map.Entry kinds). */
    private static Set<String> describe(final Set<Change<Map.Entry<String, String>>> changes) {
        final Set<String> described = new HashSet<>();
        for (final Change<Map.Entry<String, String>> change : changes) {
            // Both the original and the changed entry are read for every type, so this relies on
            // deletions and additions carrying an entry on both sides with a null value for the
            // missing one, for example "DELETED y 1>null".
            described.add(change.getType() + " " + change.getChanged().getKey() + " "
                    + change.getOriginal().getValue() + ">" + change.getChanged().getValue());
        }
        return described;
    }

    private static SyncableDatasetInfo info(final String name) {
        // Directory changes are matched on the namespace, the StringMap type and the dataset name.
        return new SyncableDatasetInfo(NS, DatasetType.StringMap, name);
    }
}
