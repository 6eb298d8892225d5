/*
 * Checks SyncDb's upgrade path by writing databases by hand at each older schema version and then
 * opening them through the public store API. For each version from 1 to 7, schema supplies that
 * version's tables and seed rows, and the file is stamped with that version and closed. A store
 * for a fresh account then opens it, and the test reads back maps, conflicts, pending data and the
 * directory URI. Version 1 uses the legacy file name, which works only because the test first
 * clears DBHelper's remembered first account through reflection. Finally, each upgraded file's
 * columns are compared with those of a newly created file.
 */
package com.amazon.device.sync;

import static com.amazon.device.sync.RemoteSyncTest.map;
import static com.amazon.device.sync.SyncTestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import syncservice.SyncServiceStandIn;

/**
 * Job 16: a database written at each older version (1 to 7) opens at version 8 with its rows; the
 * legacy single file becomes the first account's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncTestSupport.SyncApplication.class)
public class DbUpgradeTest {
    /**
     * A table missing from a file yields an empty column set, so the containsAll check fails with
     * the version and table named in its message.
     */
    private static final String[] TABLES = {"directory", "namespaces", "snapshot_datasets", "pending_datasets",
        "snapshot_records", "pending_records", "conflict_records"};

    private Application mApp;
    private SyncServiceStandIn mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // A running service for the stores opened here; tearDown stops it even when the test
        // fails.
        mService = SyncTestSupport.startService();
    }

    @After
    public void tearDown() {
        SyncTestSupport.stopService(mService);
    }

    /** The tables at version v, as SyncDb's upgrade steps show them (accounts until the V4 step). */
    private static String[] schema(final int v) {
        // Columns depend on v as the conditions show: is_subscribed_to_directory from 2,
        // is_deleted on snapshot_records from 3, accounts renamed to directory and account_id
        // dropped from namespaces at 4, needs_download from 5, and directory_subscription_uri from
        // 7, so 6 equals 5. The seed rows give map m with k=v and c=cloud, a conflict on record 2
        // with local value 'local', and pending map p with a=b.
        return new String[] {
            "CREATE TABLE " + (v < 4 ? "accounts (_id INTEGER PRIMARY KEY, customer_id TEXT" : "directory (_id INTEGER PRIMARY KEY")
                + ", datasets_update_uri TEXT" + (v >= 2 ? ", is_subscribed_to_directory TEXT" : "")
                + (v >= 7 ? ", directory_subscription_uri TEXT" : "") + ")",
            "CREATE TABLE namespaces (_id INTEGER PRIMARY KEY, " + (v < 4 ? "account_id INTEGER, " : "") + "namespace TEXT NOT NULL)",
            "CREATE TABLE snapshot_datasets (_id INTEGER PRIMARY KEY, namespace_id INTEGER NOT NULL, dataset_name TEXT NOT NULL,"
                + " self_uri TEXT NOT NULL, records_uri TEXT NOT NULL, subscription_uri TEXT NOT NULL"
                + (v >= 5 ? ", needs_download INTEGER NOT NULL DEFAULT 1" : "") + ")",
            "CREATE TABLE pending_datasets (_id INTEGER PRIMARY KEY, namespace_id INTEGER NOT NULL, dataset_name TEXT NOT NULL,"
                + " pending_action TEXT NOT NULL DEFAULT 'none', operation_id INTEGER NOT NULL DEFAULT -1,"
                + " attempt_count INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE snapshot_records (_id INTEGER PRIMARY KEY, snapshot_dataset_id INTEGER NOT NULL,"
                + " record_key TEXT NOT NULL, record_value TEXT, server_sync_count INTEGER NOT NULL"
                + (v >= 3 ? ", is_deleted INTEGER NOT NULL DEFAULT 0" : "") + ")",
            "CREATE TABLE pending_records (_id INTEGER PRIMARY KEY, pending_dataset_id INTEGER NOT NULL,"
                + " record_key TEXT NOT NULL, record_value TEXT, server_sync_count INTEGER NOT NULL,"
                + " last_updated_utc_time DATE NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0,"
                + " operation_id INTEGER NOT NULL DEFAULT -1)",
            "CREATE TABLE conflict_records (_id INTEGER PRIMARY KEY, snapshot_dataset_id INTEGER NOT NULL,"
                + " snapshot_record_id INTEGER NOT NULL, record_key TEXT NOT NULL, record_conflicted_client_value TEXT,"
                + " is_deleted INTEGER NOT NULL DEFAULT 0)",
            // Before V4 the table held a row per account; the upgrade keeps the first.
            v < 4 ? "INSERT INTO accounts (_id, customer_id, datasets_update_uri) VALUES (2, 'c1', 'uri'), (5, 'c2', 'other')"
                : "INSERT INTO directory (_id, datasets_update_uri) VALUES (1, 'uri')",
            "INSERT INTO namespaces (_id, namespace) VALUES (1, 'ns')",
            "INSERT INTO snapshot_datasets (_id, namespace_id, dataset_name, self_uri, records_uri, subscription_uri)"
                + " VALUES (1, 1, 'm', '/m', '/m/records', '/m/subscription')",
            "INSERT INTO snapshot_records (_id, snapshot_dataset_id, record_key, record_value, server_sync_count)"
                + " VALUES (1, 1, 'k', 'v', 3), (2, 1, 'c', 'cloud', 3)",
            "INSERT INTO conflict_records (snapshot_dataset_id, snapshot_record_id, record_key, record_conflicted_client_value)"
                + " VALUES (1, 2, 'c', 'local')",
            "INSERT INTO pending_datasets (_id, namespace_id, dataset_name, pending_action) VALUES (1, 1, 'p', 'creation')",
            "INSERT INTO pending_records (pending_dataset_id, record_key, record_value, server_sync_count, last_updated_utc_time)"
                + " VALUES (1, 'a', 'b', 0, '2020-01-02T03:04:05Z')",
        };
    }

    @Test
    public void everyOlderVersionUpgradesWithItsRows() throws Exception {
        // As in a new process: no account registered yet, so the first store's account takes the legacy file.
        final Field first = Class.forName(SyncDb.class.getName() + "$DBHelper").getDeclaredField("sFirstRegisteredAccount");
        first.setAccessible(true);
        // A static field takes null as its target object; setAccessible lets the test write the
        // field whatever its access, so the next store opened counts as the first account.
        first.set(null, null);

        // Each version gets its own account and file, so no upgrade sees another version's rows.
        // Only version 1 uses the legacy name SyncStorage.db, and since no first account is
        // registered, upgrade-v1 is the account that takes that file over.
        for (int v = 1; v <= 7; v++) {
            final String account = "upgrade-v" + v;
            final File file = mApp.getDatabasePath(v == 1 ? "SyncStorage.db" : "SyncStorage-" + account + ".db");
            // Opening a database by file path needs its directory to exist, and in a fresh test
            // environment it may not exist yet.
            file.getParentFile().mkdirs();
            final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            for (final String sql : schema(v)) {
                old.execSQL(sql);
            }
            // The file's user_version is set to v, so the next open starts upgrading from v.
            old.setVersion(v);
            old.close();

            // The store refuses calls on the main thread, so every store call runs inside offMain.
            offMain(() -> {
                final SyncableDataStore store = SyncableDataStore.getInstance(mApp, account, "ns");
                // Both the synced map m and the map p, which exists only as pending data, must
                // still be listed after the upgrade.
                assertTrue(store.openDirectory().containsAll(Arrays.asList("m", "p")));
                final SyncableStringMap m = store.openOrCreateStringMap("m");
                assertEquals(map("k", "v", "c", "cloud"), new HashMap<String, String>(m));
                // The conflict seeded on record 2 must survive the upgrade and still hold the
                // local value.
                assertEquals("local", m.getConflicts().iterator().next().getLocal().getValue());
                assertEquals(map("a", "b"), new HashMap<String, String>(store.openOrCreateStringMap("p")));
                // For versions 1 to 3, the accounts table held two rows; the URI read back must be
                // 'uri' from the row with _id 2, not 'other' from the row with _id 5.
                assertEquals("uri", new GetDatasetUpdatesUriDbOperation(mApp, account).execute());
                return null;
            });
        }
        // Once upgrade-v1 has taken over the legacy file, no file is left under the legacy name.
        assertFalse(mApp.getDatabasePath("SyncStorage.db").exists());

        // Each upgraded database has at least every column of a new one.
        offMain(() -> SyncableDataStore.getInstance(mApp, "upgrade-new", "ns").openDirectory());
        final Map<String, Set<String>> expected = columns(SyncDb.getDbFile(mApp, "upgrade-new"));
        for (int v = 1; v <= 7; v++) {
            final Map<String, Set<String>> upgraded = columns(SyncDb.getDbFile(mApp, "upgrade-v" + v));
            for (final String table : TABLES) {
                // Extra columns kept from older schemas are allowed; only a column that is missing
                // fails the check.
                assertTrue("v" + v + " " + table, upgraded.get(table).containsAll(expected.get(table)));
            }
        }
    }

    /**
     * Opens the file read-only, asserts that it is at version 8 and collects each table's column
     * names; the finally block closes the database even when the version assertion fails.
     */
    private static Map<String, Set<String>> columns(final File file) {
        final SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(8, db.getVersion());
            final Map<String, Set<String>> columns = new HashMap<String, Set<String>>();
            for (final String table : TABLES) {
                final Set<String> names = new HashSet<String>();
                final Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
                while (cursor.moveToNext()) {
                    names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                }
                cursor.close();
                columns.put(table, names);
            }
            return columns;
        } finally {
            db.close();
        }
    }
}
