/*
 * Manages one SQLite database per account, each stored in a file named from a fixed prefix and the
 * account id, and caches one open-helper per account in a static map guarded by ACCOUNTS_LOCK. An
 * account must be registered with registerAccount before the first open or getDbFile, because
 * building a helper first moves any legacy single-database file to the first registered account's
 * name. The helper creates version 8 tables directly, walks older files through ordered upgrade
 * steps, enables foreign keys on each open and clears in-progress marks on its first open. delete
 * and deleteAll remove files and drop cached helpers, so a later open starts fresh.
 */
package com.amazon.device.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.amazon.dcp.framework.DBHelpers;
import com.amazon.dcp.framework.RefCountedSQLiteOpenHelper;
import com.amazon.dcp.framework.SQLTable;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.device.sync.SyncContract.Datasets;
import com.amazon.device.sync.SyncContract.Datasets.PendingAction;
import com.amazon.device.sync.SyncContract.Records;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides access to Sync database.
 */
public final class SyncDb {

    /**
     * Pattern for second-precision timestamps. 'T' and 'Z' are quoted literals, so formatting
     * writes the letter Z rather than a zone offset.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Sentinel id meaning no row was found. The isXExist helpers below compare against it.
     */
    static final long NOT_EXIST_ID = -1;

    private static final String DB_NAME_PREFIX = "SyncStorage";
    /**
     * Per-account file name made of prefix, hyphen and account id. For example, account abc gives
     * SyncStorage-abc.db.
     */
    private static final String DB_NAME_PATTERN = "%s-%s.db";
    /**
     * File name from before per-account files existed. It is renamed to the first registered
     * account's file when a helper is first built.
     */
    private static final String LEGACY_DB_NAME = DB_NAME_PREFIX + ".db";
    /**
     * Appended to a database path to name its rollback journal, which is renamed along with the
     * legacy file.
     */
    private static final String JOURNAL_SUFFIX = "-journal";

    /**
     * Version handed to the open helper. A new file gets version 8 tables directly, and a lower
     * stored version triggers onUpgrade.
     */
    private static final int DATABASE_VERSION = 8;
    private static final int DATABASE_VERSION_1 = 1;
    private static final int DATABASE_VERSION_2 = 2;
    private static final int DATABASE_VERSION_3 = 3;
    private static final int DATABASE_VERSION_4 = 4;
    private static final int DATABASE_VERSION_5 = 5;
    private static final int DATABASE_VERSION_6 = 6;
    private static final int DATABASE_VERSION_7 = 7;
    private static final int DATABASE_VERSION_8 = 8;
    private static final String TAG = SyncDb.class.getName();

    /**
     * Guards the helper cache and the file operations on the database directory, so deletion
     * cannot interleave with helper creation or legacy renaming.
     */
    private static final Object ACCOUNTS_LOCK = new Object();

    private SyncDb() {
    }

    /**
     * Open Sync DB associated to given account
     *
     * @param context context of caller
     * @param accountId account whose database is opened
     * @return writable database
     */
    public static SQLiteDatabaseWrapper open(final Context context, final String accountId) {
        // Creates and caches the account's helper on first use. That step throws
        // IllegalStateException if no account has been registered yet.
        return DBHelper.getInstance(context, accountId).getWritableDatabase();
    }

    /**
     * Delete all Sync DBs
     *
     * @param context context of caller
     * @throws IOException if unable to delete database file
     */
    public static void deleteAll(final Context context) throws IOException {
        synchronized (ACCOUNTS_LOCK) {
            // The parent of any database path is the app's database directory; the name db is used
            // only to reach it.
            final File dbDir = context.getDatabasePath("db").getParentFile();
            final File[] dbFiles = dbDir.listFiles();

            // listFiles returns null when the directory does not exist or cannot be read, and that
            // is treated as nothing to delete.
            if (dbFiles != null) {
                for (final File dbFile : dbFiles) {
                    // Matches by substring, so journal files and the legacy SyncStorage.db are
                    // removed too. The first failed deletion throws, leaving later files and the
                    // helper cache as they were.
                    if (isSyncDb(dbFile.getName()) && !dbFile.delete()) {
                        throw new IOException("Unable to delete file " + dbFile.getAbsolutePath());
                    }
                }
            }

            // Drops every cached helper, so the next open builds new ones that create fresh
            // tables.
            DBHelper.reset();
        }
    }

    /**
     * Delete Sync DB of given account.
     *
     * @param context context of caller
     * @param accountId account whose database is deleted
     * @throws IOException if unable to delete database
     */
    public static void delete(final Context context, final String accountId) throws IOException {
        synchronized (ACCOUNTS_LOCK) {
            // Same name the helper uses, for example SyncStorage-abc.db for account abc.
            final File dbFile = context.getDatabasePath(String.format(DB_NAME_PATTERN, DB_NAME_PREFIX, accountId));

            // A missing file is not an error. Its "-journal" and other side files go with it.
            if (dbFile.exists() && !SQLiteDatabase.deleteDatabase(dbFile)) {
                throw new IOException("Unable to delete file " + dbFile.getAbsolutePath());
            }

            // Drops the cached helper even when no file existed, so the next open for this account
            // gets a new helper and runs its first-open step again.
            DBHelper.remove(accountId);
        }
    }

    /**
     * @param databaseName database name
     * @return whether the database name is that of a Sync DB file.
     */
    public static boolean isSyncDb(final String databaseName) {
        // A substring test, so both SyncStorage-abc.db-journal and SyncStorage.db return true.
        return databaseName.contains(DB_NAME_PREFIX);
    }

    /**
     * Register the first account; a legacy db file is renamed to this
     * account's db file.
     *
     * @param accountId account to register
     */
    public static void registerAccount(final String accountId) {
        // Only the first call has an effect. Later accounts are ignored here but can still be
        // opened once one account is registered.
        DBHelper.registerAccount(accountId);
    }

    /**
     * Returns db file for given context and account.
     *
     * @param context context
     * @param accountId account whose db file is returned
     * @return db file
     */
    static File getDbFile(Context context, String accountId) {
        // Builds the helper if needed, with the same registration precondition as open, but does
        // not open the database.
        return DBHelper.getInstance(context, accountId).getDbFile();
    }

    /**
     * True for any id except NOT_EXIST_ID (-1); the two checks below work the same way.
     */
    static boolean isDatasetExist(long datasetId) {
        return datasetId != NOT_EXIST_ID;
    }

    static boolean isNamespaceExist(final long namespaceID) {
        return namespaceID != NOT_EXIST_ID;
    }

    static boolean isRecordExist(long recordId) {
        return recordId != NOT_EXIST_ID;
    }

    /**
     * Prefixes a column with its table name and a dot, so it stays unambiguous in joins where
     * several tables share names such as _id or namespace_id.
     */
    static String getNamespaceColumnName(final String columnName) {
        return String.format("%s.%s", SyncContract.Namespaces.TABLE_NAME, columnName);
    }

    static String getPendingDatasetColumnName(final String columnName) {
        return String.format("%s.%s", Datasets.PENDING_TABLE_NAME, columnName);
    }

    static String getSnapshotDatasetColumnName(final String columnName) {
        return String.format("%s.%s", Datasets.SNAPSHOT_TABLE_NAME, columnName);
    }

    static String getPendingRecordColumnName(final String columnName) {
        return String.format("%s.%s", Records.PENDING_TABLE_NAME, columnName);
    }

    /*
     * SQLiteOpenHelper implementation for the DB. This class also controls
     * creation and initialization of the database.
     */
    private static final class DBHelper extends RefCountedSQLiteOpenHelper {
        /**
         * One helper per account id. getInstance reads and fills it under ACCOUNTS_LOCK, and reset
         * and remove clear entries.
         */
        private static Map<String, DBHelper> sDbHelpers;
        /**
         * Set once by registerAccount, and reset and remove leave it unchanged, so the legacy file
         * is always renamed to this account's file.
         */
        private static String sFirstRegisteredAccount;

        /**
         * Path built from the same name given to the superclass, so createTables deletes exactly
         * this helper's file on failure.
         */
        private final File mDbFile;

        // Pending datasets and records are marked as not in progress on the first open.
        private boolean mFirstOpen;

        static {
            sDbHelpers = new HashMap<String, DBHelper>();
            sFirstRegisteredAccount = null;
        }

        private DBHelper(Context applicationContext, String accountId) {
            super(applicationContext, String.format(DB_NAME_PATTERN, DB_NAME_PREFIX, accountId),
                    null, DATABASE_VERSION);
            mDbFile = applicationContext.getDatabasePath(String.format(DB_NAME_PATTERN, DB_NAME_PREFIX, accountId));
            mFirstOpen = true;
        }

        public static DBHelper getInstance(Context context, String accountId) {

            // The helper is cached in a static map, so it keeps the application context rather
            // than the caller's possibly short-lived one.
            final Context applicationContext = context.getApplicationContext();

            synchronized (ACCOUNTS_LOCK) {
                DBHelper dbHelper = sDbHelpers.get(accountId);

                if (dbHelper == null) {
                    // Without a registered account the legacy file has no target name, so building
                    // any helper fails.
                    if (sFirstRegisteredAccount == null) {
                        throw new IllegalStateException("firstRegisteredAccount cannot be null");
                    }

                    // Runs before every new helper, for any account. After the first rename the
                    // legacy file is gone and this does nothing.
                    renameLegacyDbFileIfExists(applicationContext, sFirstRegisteredAccount);

                    dbHelper = new DBHelper(applicationContext, accountId);

                    sDbHelpers.put(accountId, dbHelper);
                }

                return dbHelper;
            }
        }

        /**
         * For example, SyncStorage.db and SyncStorage.db-journal become SyncStorage-<account>.db
         * and its -journal. With no legacy file, nothing happens.
         */
        private static void renameLegacyDbFileIfExists(Context applicationContext, String accountId) {
            final File legacyDbFile = applicationContext.getDatabasePath(LEGACY_DB_NAME);
            final File legacyDbJournalFile = new File(legacyDbFile.getAbsolutePath() + JOURNAL_SUFFIX);

            final File dbFile = applicationContext.getDatabasePath(String.format(DB_NAME_PATTERN, DB_NAME_PREFIX, accountId));
            final File dbJournalFile = new File(dbFile.getAbsolutePath() + JOURNAL_SUFFIX);

            // Renaming over an existing account file would overwrite one of the two databases, so
            // having both files is refused.
            if (legacyDbFile.exists() && dbFile.exists()) {
                throw new IllegalStateException(String.format("Both %s and %s db files exist", legacyDbFile.getAbsolutePath(), dbFile.getAbsolutePath()));
            }

            if (legacyDbFile.exists()) {
                boolean success = legacyDbFile.renameTo(dbFile);

                if (legacyDbJournalFile.exists()) {
                    // Short-circuit: the journal is moved only if the main file moved, and a
                    // missing journal does not count as failure.
                    success = success && legacyDbJournalFile.renameTo(dbJournalFile);
                }

                // The throw happens before the helper is put in the map, so the next getInstance
                // tries the rename again.
                if (!success) {
                    throw new IllegalStateException(String.format("Failed to rename %s to %s", legacyDbFile.getAbsolutePath(), dbFile.getAbsolutePath()));
                }

                Log.i(TAG, String.format("Renamed legacy db file %s to %s", legacyDbFile.getAbsolutePath(), dbFile.getAbsolutePath()));
            }
        }

        public File getDbFile() {
            return mDbFile;
        }

        /**
         * Keeps the first account id passed in; a null argument leaves it unset.
         */
        private static void registerAccount(String accountId) {
            if (sFirstRegisteredAccount == null) {
                sFirstRegisteredAccount = accountId;
            }
        }

        @Override
        public void onCreate(final SQLiteDatabaseWrapper db) {
            Log.i(TAG, String.format("Creating Sync DB version %d", DATABASE_VERSION));

            // A new file skips onUpgrade and gets the full version 8 schema from the table
            // definitions below.
            createTables(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabaseWrapper db, final int oldVersion,
                final int newVersion) {
            Log.i(TAG, String.format("Upgrading Sync DB version from %d => %d.", oldVersion, newVersion));

            // Steps fall through in order. For example, oldVersion 5 runs the V6 and V7 steps; the
            // V6 step already gives the V8 column. Any other old version outside 1 to 7 runs nothing.
            int version = oldVersion;

            if (version == DATABASE_VERSION_1) {
                upgradeDbToV2(db);
                ++version;
            }

            if (version == DATABASE_VERSION_2) {
                upgradeDbToV3(db);
                ++version;
            }

            if (version == DATABASE_VERSION_3) {
                upgradeDbToV4(db);
                ++version;
            }

            if (version == DATABASE_VERSION_4) {
                upgradeDbToV5(db);
                ++version;
            }

            if (version == DATABASE_VERSION_5) {
                upgradeDbToV6(db);
                ++version;
            }

            if (version == DATABASE_VERSION_6) {
                upgradeDbToV7(db);
                ++version;
            }

            // oldVersion 7 runs only this step, and oldVersion 6 runs V7 and then this. Versions 1
            // to 5 reach 7 but skip it because V6 already added is_subscribed_to_dataset, and
            // SQLite rejects adding the same column twice.
            if (version == DATABASE_VERSION_7 && oldVersion >= DATABASE_VERSION_6) {
                upgradeDbToV8(db);
            }
        }

        @Override
        public void onOpen(SQLiteDatabaseWrapper sqLiteDatabase) {
            super.onOpen(sqLiteDatabase);

            // SQLite keeps foreign-key enforcement off per connection unless told otherwise, so it
            // is enabled on each open. The cascading deletes in the table definitions depend on
            // it.
            sqLiteDatabase.execSQL("PRAGMA foreign_keys=ON;");

            // Runs once per helper instance, which means once per account in a process unless
            // delete or deleteAll drops the helper and a new one is built.
            if (mFirstOpen) {
                PendingDatasetsTable.markAllDatasetsNotInProgress(sqLiteDatabase);
                PendingRecordsTable.markAllRecordsAsNotInProgress(sqLiteDatabase);
                mFirstOpen = false;
            }
        }

        /**
         * Tables are listed in foreign-key order: each table comes after the tables it references.
         */
        private void createTables(final SQLiteDatabaseWrapper db) {
            boolean succeeded = false;

            try {
                final List<SQLTable> tables = new ArrayList<SQLTable>();

                tables.add(defineDirectoryTable());
                tables.add(defineNamespacesTable());
                tables.addAll(defineDatasetsTables());
                tables.addAll(defineRecordsTables());

                SQLTable.createTablesInDB(db, tables);

                succeeded = true;

                Log.i(TAG, "Created tables for version " + DATABASE_VERSION);
            } finally {
                // There is no catch, so the exception still propagates after the partly built file
                // is deleted.
                if (!succeeded) {
                    final boolean dbDeleted = mDbFile.delete();

                    Log.e(TAG, "Failed creating tables in SyncDB. Attempt to delete SyncDB " + (dbDeleted ? "succeeded" : "failed"));
                }
            }
        }

        private void upgradeDbToV2(final SQLiteDatabaseWrapper db) {
            // The table is still named accounts at this step. V4 renames it to directory, which is
            // the name the later steps use.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NULL;", "accounts", "is_subscribed_to_directory"));

            Log.i(TAG, "Upgraded tables to version 2");
        }

        private void upgradeDbToV3(SQLiteDatabaseWrapper db) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0;", SyncContract.Records.SNAPSHOT_TABLE_NAME,
                    "is_deleted"));

            Log.i(TAG, "Upgraded tables to version 3");
        }

        private void upgradeDbToV4(SQLiteDatabaseWrapper db) {
            db.execSQL(String.format("ALTER TABLE %s RENAME TO %s;", "accounts", "directory"));
            // Keeps only the row with the smallest _id and renumbers it to 1. For example, ids 3
            // and 7 leave row 3, now as row 1.
            db.execSQL("DELETE FROM directory WHERE _id > (select MIN(_id) FROM directory);");
            db.execSQL("UPDATE directory SET _id = 1;");
            // Uses the current namespaces definition through DBHelpers.upgradeTable rather than a
            // fixed statement.
            DBHelpers.upgradeTable(db, defineNamespacesTable());

            Log.i(TAG, "Upgraded tables to version 4");
        }

        private void upgradeDbToV5(SQLiteDatabaseWrapper db) {
            // Existing snapshot datasets take the default 1, so every dataset present before this
            // step is marked as needing download. The CHECK keeps the value at 0 or 1.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 1"
                    + " CHECK (%s BETWEEN 0 AND 1)",
                    SyncContract.Datasets.SNAPSHOT_TABLE_NAME,
                    "needs_download",
                    "needs_download"));

            Log.i(TAG, "Upgraded tables to version 5");
        }

        private void upgradeDbToV6(SQLiteDatabaseWrapper db) {
            // Passes the current snapshot definition, so the columns of later snapshot steps (V8)
            // are added here too.
            DBHelpers.upgradeTable(db, defineSnapshotDatasetsTable());

            Log.i(TAG, "Upgraded tables to version 6");
        }

        private void upgradeDbToV7(SQLiteDatabaseWrapper db) {
            // is_subscribed_to_directory came in V2 and survived the V4 rename, so only this
            // column is new.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NULL;", "directory", "directory_subscription_uri"));

            Log.i(TAG, "Upgraded tables to version 7");
        }

        private void upgradeDbToV8(SQLiteDatabaseWrapper db) {
            // Reached only from versions 6 and 7; see the condition in onUpgrade.
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT NULL;", Datasets.SNAPSHOT_TABLE_NAME, "is_subscribed_to_dataset"));

            Log.i(TAG, "Upgraded tables to version 8");
        }

        private SQLTable defineDirectoryTable() {
            // Definition for new files. Upgraded files reach this table by the V4 rename of
            // accounts, plus the columns added in V2 and V7.
            return new SQLTable("directory")
                    .addColumn(BaseColumns._ID, "INTEGER PRIMARY KEY")
                    .addColumn("datasets_update_uri", "TEXT NULL")
                    .addColumn("is_subscribed_to_directory", "TEXT NULL")
                    .addColumn("directory_subscription_uri", "TEXT NULL");
        }

        private SQLTable defineNamespacesTable() {
            return new SQLTable("namespaces")
                    .addColumn(BaseColumns._ID, "INTEGER PRIMARY KEY")
                    .addColumn("namespace", "TEXT NOT NULL");
        }

        private List<SQLTable> defineDatasetsTables() {
            return Arrays.asList(
                    defineSnapshotDatasetsTable(),
                    definePendingDatasetsTable()
            );
        }

        private SQLTable defineSnapshotDatasetsTable() {
            // Deleting a namespace row cascades to its snapshot datasets. A dataset name may
            // repeat only across namespaces, and a duplicate insert fails.
            return new SQLTable(Datasets.SNAPSHOT_TABLE_NAME)
                    .addColumn(BaseColumns._ID, "INTEGER PRIMARY KEY")
                    .addForeignKeyWithCascadingDelete("namespace_id",
                            "INTEGER NOT NULL", "namespaces", BaseColumns._ID)
                    .addColumn("dataset_name", "TEXT NOT NULL")
                    .addColumn("self_uri", "TEXT NOT NULL")
                    .addColumn("records_uri", "TEXT NOT NULL")
                    .addColumn("subscription_uri", "TEXT NOT NULL")
                    .addBooleanColumn("needs_download", true)
                    .addColumn("is_subscribed_to_dataset", "TEXT NULL")
                    .addConstraint(String.format("UNIQUE (%s, %s) ON CONFLICT FAIL", "dataset_name",
                            "namespace_id"));
        }

        private SQLTable definePendingDatasetsTable() {
            // pending_action is limited to CREATION, DELETION or NONE and defaults to NONE.
            // operation_id defaults to Datasets.NOT_IN_PROGRESS and attempt_count to 0.
            return new SQLTable(Datasets.PENDING_TABLE_NAME)
                    .addColumn(BaseColumns._ID, "INTEGER PRIMARY KEY")
                    .addForeignKeyWithCascadingDelete("namespace_id",
                            "INTEGER NOT NULL", "namespaces", BaseColumns._ID)
                    .addColumn("dataset_name", "TEXT NOT NULL")
                    .addEnumColumn("pending_action",
                            "TEXT NOT NULL DEFAULT " + PendingAction.NONE.value(),
                            PendingAction.CREATION.value(),
                            PendingAction.DELETION.value(),
                            PendingAction.NONE.value())
                    .addColumn("operation_id", "INTEGER NOT NULL DEFAULT " + Datasets.NOT_IN_PROGRESS)
                    .addColumn("attempt_count", "INTEGER NOT NULL DEFAULT " + 0)
                    .addConstraint(String.format("UNIQUE (%s, %s) ON CONFLICT FAIL", "dataset_name",
                            "namespace_id"));
        }

        private List<SQLTable> defineRecordsTables() {
            return Arrays.asList(
                    defineSnapshotRecordsTable(),
                    definePendingRecordsTable(),
                    defineConflictRecordsTable()
            );
        }

        private SQLTable defineSnapshotRecordsTable() {
            // Each record belongs to one snapshot dataset and is removed with it. record_key is
            // unique within that dataset.
            return new SQLTable(Records.SNAPSHOT_TABLE_NAME)
                    .addColumn(BaseColumns._ID, "INTEGER PRIMARY KEY")
                    .addForeignKeyWithCascadingDelete("snapshot_dataset_id",
                            "INTEGER NOT NULL", Datasets.SNAPSHOT_TABLE_NAME, BaseColumns._ID)
                    .addColumn("record_key", "TEXT NOT NULL")
                    .addColumn("record_value", "TEXT NULL")
                    .addColumn("server_sync_count", "INTEGER NOT NULL")
                    .addBooleanColumn("is_deleted", false)
                    .addConstraint(String.format("UNIQUE (%s, %s) ON CONFLICT FAIL", "record_key",
                            "snapshot_dataset_id"));
        }

        private SQLTable definePendingRecordsTable() {
            // Pending records reference pending datasets, not snapshot ones, so deleting a pending
            // dataset drops its pending records.
            return new SQLTable(Records.PENDING_TABLE_NAME)
                    .addColumn(BaseColumns._ID, "INTEGER PRIMARY KEY")
                    .addForeignKeyWithCascadingDelete("pending_dataset_id",
                            "INTEGER NOT NULL", Datasets.PENDING_TABLE_NAME, BaseColumns._ID)
                    .addColumn("record_key", "TEXT NOT NULL")
                    .addColumn("record_value", "TEXT NULL")
                    .addColumn("server_sync_count", "INTEGER NOT NULL")
                    .addColumn("last_updated_utc_time", "DATE NOT NULL")
                    .addBooleanColumn("is_deleted", false)
                    .addColumn("operation_id", String.format("INTEGER NOT NULL DEFAULT %s", Records.NOT_IN_PROGRESS))
                    .addConstraint(String.format("UNIQUE (%s, %s) ON CONFLICT FAIL", "record_key",
                            "pending_dataset_id"));
        }

        private SQLTable defineConflictRecordsTable() {
            // References both the snapshot dataset and the snapshot record, so removing either one
            // deletes the conflict. The unique constraint allows at most one conflict row per
            // snapshot record.
            return new SQLTable(Records.CONFLICT_TABLE_NAME)
                    .addColumn(BaseColumns._ID, "INTEGER PRIMARY KEY")
                    .addForeignKeyWithCascadingDelete("snapshot_dataset_id",
                            "INTEGER NOT NULL", Datasets.SNAPSHOT_TABLE_NAME, BaseColumns._ID)
                    .addForeignKeyWithCascadingDelete("snapshot_record_id",
                            "INTEGER NOT NULL", Records.SNAPSHOT_TABLE_NAME, BaseColumns._ID)
                    .addColumn("record_key", "TEXT NOT NULL")
                    .addColumn("record_conflicted_client_value", "TEXT NULL")
                    .addBooleanColumn("is_deleted", false)
                    .addConstraint(String.format("UNIQUE (%s) ON CONFLICT FAIL",
                            "snapshot_record_id"));
        }

        /**
         * Synchronized on the DBHelper class; deleteAll calls it while already holding
         * ACCOUNTS_LOCK. Only map entries are dropped, and sFirstRegisteredAccount stays.
         */
        public static synchronized void reset() {
            sDbHelpers.clear();
        }

        /**
         * Drops one account's cached helper, so the next getInstance for that account builds a new
         * one.
         */
        public static synchronized void remove(String accountId) {
            sDbHelpers.remove(accountId);
        }
    }
}
