package com.amazon.device.sync;

/**
 * This class for now defines the schema of the database on the device where records are stored
 * mapped into various tables to represent the data and to support conflict resolution and
 * synchronizing with the server.
 */
public final class SyncContract {
    /**
     * Holds only table and column names; the private constructor keeps it from being instantiated.
     */
    private SyncContract(){}

    /**
     * Prefixes that derive the pending, snapshot and conflict variants of a base table name.
     */
    private static final String SNAPSHOT = "snapshot";
    private static final String PENDING = "pending";
    private static final String CONFLICT = "conflict";

    /**
     * For example, "records" gives "snapshot_records". Changing a prefix renames every table
     * derived from it.
     */
    static String getSnapShotTableName(final String baseTableName) {
        return String.format("%s_%s", SNAPSHOT, baseTableName);
    }

    static String getPendingTableName(final String baseTableName) {
        return String.format("%s_%s", PENDING, baseTableName);
    }

    static String getConflictTableName(final String baseTableName) {
        return String.format("%s_%s", CONFLICT, baseTableName);
    }

    /**
     * Represents the accounts table in the database.
     */
    static final class Accounts {
        /**
         * Accounts and Directory declare the same column names for the directory URI and the
         * subscription flag, and the same "SUBSCRIBED" value, as separate constants. Changing one
         * does not change the other.
         */
        private Accounts(){} // This is here to prevent this class from being instantiated.

        // The name of the accounts table.
        public static final String TABLE_NAME = "accounts";

        /**
         * The name of the id column.
         */
        public static final String ID = "_id";

        /**
         * The customer id value.
         */
        public static final String DIRECTED_CUSTOMER_ID = "customer_id";

        /**
         * The name of the column that keeps track of the directory uri
         * for this account.
         */
        public static final String DATASETS_UPDATE_URI = "datasets_update_uri";

        /**
         * Column indicating if a directory subscription is present for the account.
         */
        public static final String IS_SUBSCRIBED_TO_DIRECTORY = "is_subscribed_to_directory";

        /**
         * Constant value used for IS_SUBSCRIBED_TO_DIRECTORY column value to indicate
         * a subscription is present for the account.
         */
        public static final String DIRECTORY_SUBSCRIPTION_SUBSCRIBED = "SUBSCRIBED";
    }

    /**
     * Represents the directory table in the database.
     */
    static final class Directory {
        private Directory(){} // This is here to prevent this class from being instantiated.

        // The name of the directory table.
        public static final String TABLE_NAME = "directory";

        /**
         * The name of the id column.
         */
        public static final String ID = "_id";

        /**
         * SQL column containing the URI we POST to for directory subscriptions
         */
        public static final String DIRECTORY_SUBSCRIPTION_URI = "directory_subscription_uri";

        /**
         * SQL column containing the directory URI of last successful directory synchronization
         */
        public static final String DATASETS_UPDATE_URI = "datasets_update_uri";

        /**
         * The name of the column that keeps track of whether the device is subscribed to
         * directory information.
         */
        public static final String IS_SUBSCRIBED_TO_DIRECTORY = "is_subscribed_to_directory";

        /**
         * Constant value used for IS_SUBSCRIBED_TO_DIRECTORY column value to indicate
         * a subscription is present for the account.
         */
        public static final String DIRECTORY_SUBSCRIPTION_SUBSCRIBED = "SUBSCRIBED";
    }

    /**
     * Represents the namespaces table in the database.
     */
    static final class Namespaces {
        private Namespaces(){} // This is here to prevent this class from being instantiated.

        // The name of the namespaces table.
        public static final String TABLE_NAME = "namespaces";

        /**
         * The name of the id column.
         */
        public static final String ID = "_id";

        /**
         * The name of the namespace column.
         */
        public static final String NAMESPACE = "namespace";

        /**
         * The name of the account id column.
         */
        @Deprecated
        public static final String ACCOUNT_ID = "account_id";
    }

    /**
     * Represents the datasets table in the database.
     */
    static final class Datasets {
        /**
         * Derived names are "pending_datasets" and "snapshot_datasets". OPERATION_ID holds
         * NOT_IN_PROGRESS (-1) when no operation owns the row, so an operation id of -1 could not
         * be told apart from a free row.
         */
        private Datasets(){} // This is here to prevent this class from being instantiated.

        // The name of the datasets table.
        public static final String BASE_TABLE_NAME = "datasets";

        // The name of the pending modifications datasets table.
        public static final String PENDING_TABLE_NAME = SyncContract.getPendingTableName(BASE_TABLE_NAME);

        // The name of the datasets snapshot table.
        public static final String SNAPSHOT_TABLE_NAME = SyncContract.getSnapShotTableName(BASE_TABLE_NAME);

        /**
         * The name of the id column.
         */
        public static final String ID = "_id";

        /**
         * The name of the dataset actions operation id column. This tracks which dataset actions
         * operation owns this dataset (which is in the middle of having an operation applied
         * to it).
         */
        public static final String OPERATION_ID = "operation_id";

        /**
         * The name of the dataset column.
         */
        public static final String NAME = "dataset_name";

        /**
         * The name of the namespace column for the dataset in the datasets table.
         */
        public static final String NAMESPACE_ID = "namespace_id";

        /**
         * The column name for the pending action column. This contains
         * one of the PendingAction values.
         */
        public static final String PENDING_ACTION = "pending_action";

        /**
         * A flag indicating that the dataset needs to be downloaded.
         */
        public static final String NEEDS_DOWNLOAD = "needs_download";

        /**
         * The number of attempts post/synchronizing actions on this dataset.
         */
        public static final String ATTEMPT_COUNT = "attempt_count";

        /**
         * The column name for column that contains the Uri used
         * to subscribe to this dataset
         */
        public static final String SUBSCRIPTION_URI = "subscription_uri";

        /**
         * SQL column containing the dataset Uri we POST to in order to create the dataset
         */
        public static final String SELF_URI = "self_uri";

        /**
         * SQL column containing the URI we GET from to get changes to records.
         */
        public static final String RECORDS_URI = "records_uri";

        /**
         * Column name indicating if this device is subscribed to dataset.
         */
        public static final String IS_SUBSCRIBED_TO_DATASET = "is_subscribed_to_dataset";

        /**
         * Constant value used for IS_SUBSCRIBED_TO_DATASET column value to indicate
         * a subscription is present for the dataset.
         */
        public static final String DATASET_SUBSCRIPTION_SUBSCRIBED = "SUBSCRIBED";

        /**
         * Column value to indicate no in-progress operation is attached to the dataset
         */
        public static final int NOT_IN_PROGRESS = -1;
        /**
         * value() is the text the PENDING_ACTION column holds, so changing a string stops rows
         * already written from matching. Renaming the constant itself leaves that text unchanged.
         */
        public static enum PendingAction {
            CREATION("creation"),
            DELETION("deletion"),
            NONE("none");
            private final String mValue;
            PendingAction(String value) {
                mValue = value;
            }

            public String value() {
                return mValue;
            }
        }
    }

    /**
     * Represents the records table in the database.
     */
    static final class Records {
        /**
         * Derived names are "pending_records", "snapshot_records" and "conflict_records".
         * PENDING_DATASET_ID and SNAPSHOT_DATASET_ID tie rows to a pending or snapshot dataset,
         * and SNAPSHOT_RECORD_ID points a row at its snapshot copy. OPERATION_ID uses
         * NOT_IN_PROGRESS (-1) the same way as for datasets.
         */
        private Records(){} // This is here to prevent this class from being instantiated.

        // The name of the records table.
        public static final String BASE_TABLE_NAME = "records";

        // The name of the pending modifications records table.
        public static final String PENDING_TABLE_NAME = SyncContract.getPendingTableName(BASE_TABLE_NAME);

        // The name of the records snapshot table.
        public static final String SNAPSHOT_TABLE_NAME = SyncContract.getSnapShotTableName(BASE_TABLE_NAME);

        // The name of the records conflict table.
        public static final String CONFLICT_TABLE_NAME = SyncContract.getConflictTableName(BASE_TABLE_NAME);

        /**
         * The name of the id column.
         */
        public static final String ID = "_id";

        /**
         * The name of the operation id column. This tracks which operation owns this record
         * (which is in the middle of having an operation applied to it).
         */
        public static final String OPERATION_ID = "operation_id";

        /**
         * The column name for the row id of the pending dataset that this record belongs to.
         */
        public static final String PENDING_DATASET_ID = "pending_dataset_id";

        /**
         * The column name for the row id of the dataset that this record belongs to.
         * The snapshot table will contain snapshot dataset id value.
         */
        public static final String SNAPSHOT_DATASET_ID = "snapshot_dataset_id";

        /**
         * The column name for the row id of the records in the snapshot table.
         * This holds a reference to the snapshot version of the record.
         */
        public static final String SNAPSHOT_RECORD_ID = "snapshot_record_id";

        /**
         * The name of the record's key.
         */
        public static final String KEY = "record_key";

        /**
         * The name of the record's value.
         */
        public static final String VALUE = "record_value";

        /**
         * The name of the record's conflicted client value.
         */
        public static final String CONFLICTED_CLIENT_VALUE = "record_conflicted_client_value";

        /**
         * The name of the server sync count.
         */
        public static final String SERVER_SYNC_COUNT = "server_sync_count";

        /**
         * The name of the deleted column.
         */
        public static final String DELETED = "is_deleted";

        /**
         * The name of the last updated UTC time.
         */
        public static final String LAST_UPDATED_UTC_TIME = "last_updated_utc_time";

        /**
         * The value representing that is not in progress.
         */
        public static final int NOT_IN_PROGRESS = -1;
    }
}
