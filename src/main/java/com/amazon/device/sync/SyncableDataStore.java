package com.amazon.device.sync;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.dcp.framework.tracing.BaseTracer;
import com.amazon.device.sync.gear.Constants;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.whispersync.EndToEndMetric;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * A SyncableDataStore contains a set of related Java String maps and their directory.
 * Data within the storage will be associated with the namespace and the account.  These maps may be open
 * simultaneously, and accessed like a normal HashMap, except for the caveat that data changes
 * made to these maps will happen automatically in the background.
 *
 * A SyncableDataStore will sync up with remote storage later upon the user's next request.
 *
 * <p>This class is thread-safe.
 */
public class SyncableDataStore
{
    /**
     * The maximum size of a namespace.
     */
    public static final int MAX_NAMESPACE_LENGTH = 1024;
    
    /* In case if user called getInstance twice with the same parameters,
     * it needs to return the same object. */
    private static final Map<String, DatastoreReference> DATASTORES = new HashMap<String, DatastoreReference>();
    /* Store refs to SyncableDataStore objects that were collected.
     * The mapping between these refs and entries in DATASTORES is
     * maintained by calling clearUnusedDatastores. */
    private static final ReferenceQueue<SyncableDataStore> UNUSED_DATASTORES =
            new ReferenceQueue<SyncableDataStore>();

    @Inject
    private DcpAccountManager mDcpAccountManager;
    @Inject
    private Tracer mTracer;

    /**
     * An entry stays here after its map is collected, until clearUnusedMaps drains mUnusedMaps.
     * Readers must therefore treat a null get() as "not open".
     */
    private final Map<String, StringMapReference> mOpenedMaps = new HashMap<String, StringMapReference>();
    private ReferenceQueue<SyncableStringMap> mUnusedMaps = new ReferenceQueue<SyncableStringMap>();
    /**
     * Soft, so an unused directory can be collected; the next open reloads it from the database. A
     * null field and a reference to null both mean "not open".
     */
    private SoftReference<SyncableDataDirectory> mOpenedDirectory = null;

    private final Object mOpenLock = new Object();
    /**
     * Volatile so the unlocked checks at the start of public methods see clear() from other
     * threads. In this class it is only ever set to true. A cleared store is never revived;
     * getInstance builds a new one instead.
     */
    private volatile boolean mDeleted = false;

    private final Context mContext;
    private final String mNamespace;
    private final String mAccountId;

    /**
     * Constructor. Should not be called explicitly.
     *
     * @param context Application context
     * @param accountId Account for which data is to be stored
     * @param namespace Data to be stored inside
     */
    /* package */SyncableDataStore(final Context context, final String accountId, final String namespace)
    {
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(context), this);
        mContext = context;
        mNamespace = namespace;
        mAccountId = accountId;
    }

    /**
     * Get a Storage object to manage a specific set of storage for the current account.
     *
     * @deprecated in favor of {@link #getInstance(Context, String, String)}
     * 
     * @param context Application context
     * @param namespace Data to be stored inside
     *
     * @return The Storage object for the namespace.
     *
     * @throws IllegalArgumentException if namespace is empty or null, or is longer than the maximum allowed length.
     */
    @Deprecated
    public static SyncableDataStore getInstance(final Context context, final String namespace)
    {
        DcpAccountManager accountManager =
                SyncGuiceHelper.getInstance(new RoboContextWrapper(context), DcpAccountManager.class);
        // Whatever account the manager returns goes through the checks of the three-argument
        // overload, so an empty account fails there.
        return getInstance(context, accountManager.getAccount(), namespace);
    }
    
    /**
     * Get a SyncableDataStore object to manage a specific set of storage.
     * 
     * @param context Application context
     * @param accountId Account ID
     * @param namespace Data to be stored inside
     * @return The SyncableDataStore for the account and namespace
     */
    public static SyncableDataStore getInstance(final Context context, final String accountId, final String namespace)
    {
        // The null check must come before namespace.length() and isEmpty(), which would otherwise
        // fail with NullPointerException.
        Checks.checkNotNull(context, IllegalArgumentException.class, "context may not be null");
        Checks.checkNotNull(namespace, IllegalArgumentException.class, "namespace may not be null");
        Checks.checkFalse(namespace.length() > MAX_NAMESPACE_LENGTH, IllegalArgumentException.class,
                          "namespace is too long");
        Checks.checkFalse(namespace.isEmpty(), IllegalArgumentException.class, "namespace cannot be empty");
        Checks.checkNotEmpty(accountId, IllegalArgumentException.class, "accountId cannot be empty");
        SyncableDataStore stor = null;
        String key = getDataStoreKey(accountId, namespace);

        // Lookup and creation share the DATASTORES lock, so concurrent callers with the same key
        // get the same instance. A collected or cleared store is replaced, and only then is the
        // account registered with SyncDb.
        synchronized (DATASTORES)
        {
            if (DATASTORES.containsKey(key))
            {
                stor = DATASTORES.get(key).get();
            }
            if (stor == null || stor.mDeleted)
            {
                stor = new SyncableDataStore(context, accountId, namespace);
                DATASTORES.put(key, new DatastoreReference(stor));
                SyncDb.registerAccount(accountId);
            }

            // Entries of collected stores are purged on every lookup rather than by a separate
            // thread.
            clearUnusedDatastores();
        }

        return stor;
    }

    /**
     * @return Namespace of current datastore
     */
    public String getNamespace()
    {
        return mNamespace;
    }

    /**
     * @return Account ID of current datastore
     */
    public String getAccountId() {
        return mAccountId;
    }
    
    Context getContext()
    {
        return mContext;
    }

    /**
     * Subscribe to the changes in directory's content for current datastore
     *
     * @param listener Listener which would be fired when remote changes are available
     *
     * @return Instance of subscription, which is required to unsubscribe later
     */
    public Subscription subscribeToDirectory(SyncableDatasetListener<SyncableDatasetInfo> listener)
    {
        Checks.checkNotNull(listener, IllegalArgumentException.class, "listener cannot be null");
        return Notifications.subscribe(mAccountId, SyncableDatasetInfo.getSyncableDataDirectoryInfo(mNamespace),
                                       listener);
    }

    /**
     * Subscribe to the changes in the content of certain String Map for current datastore
     *
     * @param stringMapName Name of String map to be subscribed
     * @param listener Listener which would be fired when remote changes are available
     *
     * @return Instance of subscription, which is required to unsubscribe later
     */
    public Subscription subscribeToSyncableStringMap(final String stringMapName,
                                                     final SyncableDatasetListener<Map.Entry<String, String>> listener)
    {
        Checks.checkNotNull(stringMapName, IllegalArgumentException.class, "name of the stringMap cannot be null");
        Checks.checkNotNull(listener, IllegalArgumentException.class, "listener cannot be null");
        return Notifications.subscribe(mAccountId, new SyncableDatasetInfo(mNamespace, DatasetType.StringMap,
                                                                           stringMapName), listener);
    }

    /**
     * Opens the directory of this datastore.
     *
     * This is a blocking call. Never call this on main thread of your app.
     *
     * If a SyncableDataStore already has an open directory and this method is called again, the
     * already-open directory will be returned.
     *
     * @throws IllegalStateException if data has been cleared.
     *
     * @return An open and usable directory object
     */
    public final SyncableDataDirectory openDirectory()
    {
        Checks.checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
        StaticUtils.ensureNotRunningOnMainThread();

        return mTracer.traceOnCurrentThread(Tracer.Traces.OPEN_DIRECTORY,
                                            new BaseTracer.NotThrowingCallable<SyncableDataDirectory>()
                                            {
                                                @Override
                                                public SyncableDataDirectory call()
                                                {
                                                    return doOpenDirectory();
                                                }
                                            });
    }

    /**
     * Doing actual work related to opening the directory
     *
     * @return Instance of Syncable Directory
     */
    SyncableDataDirectory doOpenDirectory()
    {
        SyncableDataDirectory dir = null;
        synchronized (mOpenLock)
        {
            // subscription to directory
            createDirectorySubscription();
            // check if the directory is not GC'ed
            if (mOpenedDirectory != null)
            {
                dir = mOpenedDirectory.get();
            }
            // if GC'ed
            if (dir == null)
            {
                dir = SyncableDataDirectory.open(this);
                // Hold a refernece to the directory
                mOpenedDirectory = new SoftReference<SyncableDataDirectory>(dir);
            }
            // clean the stringMap references
            clearUnusedMaps();

            return dir;
        }
    }

    /**
     * Sends the request to backend. Create subscription for entire directory
     */
    void createDirectorySubscription()
    {
        CreateDirectorySubscriptionOperation operation =
                new CreateDirectorySubscriptionOperation(mContext, mAccountId);
        operation.execute();
    }

    /**
     * Opens or creates a new dictionary object.
     *
     * This is a blocking call, and will wait until the dictionary is available to open.
     * Never call this on main thread of your app.
     *
     * If a SyncableDataStore already has an open dictionary with the same name and this method
     * is called again, the already-open dictionary will be returned.
     *
     * @param name The dataset name.
     *
     * @return An open and usable dictionary object.
     *
     * @throws IllegalArgumentException if name is null, empty or longer than max name length
     * @throws IllegalStateException if data has been cleared.
     */
    public final SyncableStringMap openOrCreateStringMap(final String name)
    {
        Checks.checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
        Checks.checkNotNull(name, IllegalArgumentException.class, "name cannot be null");
        // The name limit is 1024 chars as counted by String.length(), the same figure as
        // MAX_NAMESPACE_LENGTH.
        Checks
            .checkFalse(name.length() > 1024, IllegalArgumentException.class,
                        "name is too long");
        Checks.checkFalse(name.isEmpty(), IllegalArgumentException.class, "name cannot be empty");
        StaticUtils.ensureNotRunningOnMainThread();

        return mTracer.traceOnCurrentThread(Tracer.Traces.OPEN_OR_CREATE_STRING_MAP,
                                            new BaseTracer.NotThrowingCallable<SyncableStringMap>()
                                            {
                                                @Override
                                                public SyncableStringMap call()
                                                {
                                                    return doOpenOrCreateStringMap(name);
                                                }
                                            });
    }

    /**
     * Handling actual opening of string map
     *
     * @param name of the string map to be opened
     *
     * @return instance of SyncableStringMap
     */
    SyncableStringMap doOpenOrCreateStringMap(String name)
    {
        SyncableStringMap map = null;
        synchronized (mOpenLock)
        {
            // is the refernece still there?
            if (mOpenedMaps.containsKey(name))
            {
                map = mOpenedMaps.get(name).get();
            }
            // GC'ed?
            if (map == null || map.isDeleted())
            {
                map = SyncableStringMap.open(this, name);
                mOpenedMaps.put(name, new StringMapReference(map));
                SyncableDataDirectory dir = null;
                if (mOpenedDirectory != null)
                {
                    dir = mOpenedDirectory.get();
                }
                // The directory is told only if it is currently held. Otherwise its next open
                // reads the new map from the database.
                if (dir != null)
                {
                    dir.onDatasetCreated(new SyncableDatasetInfo(map));
                }
            }
            clearUnusedMaps();
            return map;
        }
    }

    /**
     * Removes the string map with the given name.
     *
     * @param name name of the map to be removed
     */
    public void deleteMap(final String name)
    {
        // Validation happens in deleteMaps, so a null name is rejected there. This call traces
        // DELETE_MAPS nested inside DELETE_MAP.
        mTracer.traceOnCurrentThread(Tracer.Traces.DELETE_MAP, new BaseTracer.NotThrowingCallable<Void>()
        {
            @Override
            public Void call()
            {
                final Set<String> names = new HashSet<String>();
                names.add(name);
                deleteMaps(names);
                return null;
            }
        });
    }

    /**
     * Removes all string maps that correspond to the names.
     *
     * @param names containing name of the maps that has to be removed
     */
    public void deleteMaps(final Set<String> names)
    {
        Checks.checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
        Checks.checkNotEmpty(names, IllegalArgumentException.class, "Names cannot be empty");
        // Every name is checked before anything is deleted, so one bad name in the set deletes
        // nothing.
        for (String name : names)
        {
            // name cannot be null or empty
            Checks.checkNotEmpty(name, IllegalArgumentException.class, "Empty name");
        }
        StaticUtils.ensureNotRunningOnMainThread();

        mTracer.traceOnCurrentThread(Tracer.Traces.DELETE_MAPS, new BaseTracer.NotThrowingCallable<Void>()
        {
            @Override
            public Void call()
            {
                doDeleteMaps(names);
                return null;
            }
        });
    }

    void doDeleteMaps(Set<String> names)
    {
        SyncableDataDirectory dir = null;
        synchronized (mOpenLock)
        {
            // For all the Names
            for (String name : names)
            {
                SyncableStringMap map = null;
                // Get reference in the opened stringmap's list
                if (mOpenedMaps.containsKey(name))
                {
                    map = mOpenedMaps.get(name).get();
                }
                // remove if found
                if (map != null)
                {
                    // Holders of the open instance see it as deleted, and a later
                    // openOrCreateStringMap builds a new one.
                    map.setDeleted();
                    // remove the reference
                    mOpenedMaps.remove(name);
                }
            }
            // Remove from DB irrespective of whether its opened or not.
            DeleteDatasetsDbOperation operation =
                    new DeleteDatasetsDbOperation(mContext, mAccountId, names, mNamespace);
            // This database delete covers names that were never opened in this process too.
            operation.execute();

            // remove from the directory
            if (mOpenedDirectory != null)
            {
                dir = mOpenedDirectory.get();
            }
            if (dir != null)
            {
                for (String name : names)
                {
                    dir.onDatasetDeleted(new SyncableDatasetInfo(mNamespace, DatasetType.StringMap, name));
                }
            }

            clearUnusedMaps();
        }

    }

    /**
     * Pulls changes from the cloud and pushes any local changes.
     *
     * This method should be called sparingly. It is not necessary that all the data be updated on device all the
     * time. Keeping in mind interests of both the user and the device, this method should be called only when needed.
     * e.g. Close the app and re-open it or get the most recent information about the game.
     *
     * This returns a future that the attempt either succeeded or
     * did not succeed. If successful, it blocks until the synchronization is completed.
     *
     * It is not recommended to call this method from the UI thread.
     *
     * The result of future is false if the method fails completely or if it is interrupted.
     *
     * @throws IllegalStateException if storage has been cleared for this namespace.
     *
     * @return A future for the synchronization request.
     */
    public Future<Boolean> synchronize()
    {
        Checks.checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
        // Collected map entries are purged whenever a sync call passes through, not only on open.
        clearUnusedMaps();
        return Synchronizer.getInstance().synchronizeAll(mAccountId, mNamespace);
    }
 
    /**
     * Pulls changes from the cloud.
     *
     * This method should be called sparingly. It is not necessary that all the data be updated on device all the
     * time. Keeping in mind interests of both the user and the device, this method should be called only when needed.
     * e.g. Close the app and re-open it or get the most recent information about the game.
     *
     * This returns a future that the attempt either succeeded or
     * did not succeed. If successful, it blocks until the download is completed.
     *
     * It is not recommended to call this method from the UI thread.
     *
     * The result of future is false if the method fails completely or if it is interrupted.
     *
     * @throws IllegalStateException if storage has been cleared for this namespace.
     *
     * @return A future for the download request.
     */
    public Future<Boolean> download()
    {
        Checks.checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
        clearUnusedMaps();
        return Synchronizer.getInstance().downloadAll(mAccountId, mNamespace);
    }

    /**
     * Uploads any local changes to the cloud.
     *
     * This returns a future that the attempt either succeeded or
     * did not succeed. If successful, it blocks until the upload is completed.
     *
     * It is not recommended to call this method from the UI thread.
     *
     * The result of future is false if the method failes completely or if it is interrupted.
     *
     * @throws IllegalStateException if storage has been cleared for this namespace.
     *
     * @return A future for the upload request.
     */
    public Future<Boolean> upload()
    {
        Checks.checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
        clearUnusedMaps();
        return Synchronizer.getInstance().uploadAll(mAccountId, mNamespace);
    }

    public Future<Boolean> synchronize(final DatasetType type, final String datasetName)
    {
        Checks.checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
        Checks.checkNotNull(type, IllegalArgumentException.class, "type cannot be null");
        Checks.checkNotEmpty(datasetName, IllegalArgumentException.class, "dataset name cannot be null");
        clearUnusedMaps();

        final Future<Boolean> result;
        switch (type)
        {
            case StringMap:
                result = Synchronizer.getInstance().synchronizeDataset(mAccountId, mNamespace, datasetName);
                break;

            case Directory:
                // For a directory the dataset name is ignored, but it must still pass the
                // non-empty check above.
                result = Synchronizer.getInstance().synchronizeDirectory(mAccountId, mNamespace);
                break;
            default:
                // Any DatasetType without a case here is rejected rather than silently ignored.
                throw new IllegalArgumentException(type + " is unknown");
        }

        return result;
    }

    public Future<Boolean> upload(final DatasetType type, final String datasetName)
    {
        Checks.checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
        Checks.checkNotNull(type, IllegalArgumentException.class, "type cannot be null");
        Checks.checkNotEmpty(datasetName, IllegalArgumentException.class, "dataset name cannot be null");
        clearUnusedMaps();

        final Future<Boolean> result;
        switch (type)
        {
            case StringMap:
                result = Synchronizer.getInstance().uploadDataset(mAccountId, mNamespace, datasetName);
                break;

            case Directory:
                result = Synchronizer.getInstance().uploadDirectory(mAccountId, mNamespace);
                break;
            default:
                throw new IllegalArgumentException(type + " is unknown");
        }

        return result;
    }

    public Future<Boolean> download(final DatasetType type, final String datasetName)
    {
        // Public callers always get the client-initiated metric; only package code can pass
        // another one.
        return download(type, datasetName, Constants.CLIENT_INITIATED);
    }

    /**
     * Non-public API (closed API) to download remote changes. It takes the end-to-end metric used to track the
     * synchronization as additional parameter.
     *
     * @param type type of the corresponding dataset {@link DatasetType}
     * @param datasetName name of the dataset
     * @param endToEndMetric to be used on the backend for correlating the synchronization.
     *
     * @return A future for the download request.
     */
    Future<Boolean> download(final DatasetType type, final String datasetName, EndToEndMetric endToEndMetric)
    {
        Checks.checkFalse(mDeleted, IllegalStateException.class, "storage has been cleared.");
        Checks.checkNotNull(type, IllegalArgumentException.class, "type cannot be null");
        Checks.checkNotEmpty(datasetName, IllegalArgumentException.class, "dataset name cannot be null");
        clearUnusedMaps();

        final Future<Boolean> result;
        switch (type)
        {
            case StringMap:
                result = Synchronizer.getInstance().downloadDataset(mAccountId, mNamespace, datasetName);
                break;

            case Directory:
                // The directory download receives the account and metric but not this store's
                // namespace.
                result = Synchronizer.getInstance().downloadDirectory(mAccountId, endToEndMetric);
                break;
            default:
                throw new IllegalArgumentException(type + " is unknown");
        }

        return result;

    }

    /**
     * Internal API to clear all locally cached synced data. All currently known datastores are marked as
     * cleared and become unusable; when the user re-opens the storage, there will be no local data.
     *
     * @param context A valid application context.
     *
     * @throws IOException
     */
    public static void clearLocalStorage(Context context) throws IOException
    {
        Checks.checkNotNull(context, IllegalArgumentException.class, "context cannot be null");
        StaticUtils.ensureNotRunningOnMainThread();
        synchronized (DATASTORES)
        {
            try
            {
                // The synchronizer reset has no arguments, so it applies to all accounts.
                // Everything runs under the DATASTORES lock so getInstance cannot hand out a store
                // while it is being cleared.
                Synchronizer.getInstance().reset();
            }
            catch (InterruptedException e)
            {
                // Interruption surfaces here as RuntimeException, unlike the per-account overload,
                // which wraps it in IOException.
                throw new RuntimeException(e);
            }
            for (DatastoreReference ref : DATASTORES.values())
            {
                SyncableDataStore sds = ref.get();
                if (sds != null)
                {
                    // Stores still held by callers are marked deleted, so their methods throw
                    // IllegalStateException from now on.
                    sds.clear();
                }
            }
            DATASTORES.clear();
            SyncDb.deleteAll(context);
        }
    }

    /**
     * Internal API to clear all locally cached synced data of one account. The account's datastores are marked
     * as cleared and become unusable; when the user re-opens the storage, there will be no local data.
     *
     * @param context A valid application context.
     * @param accountId Account id of the account you're interested in
     *
     * @throws IOException if interrupted while resetting the synchronizer
     */
    public static void clearLocalStorage(Context context, String accountId) throws IOException
    {
        Checks.checkNotNull(context, IllegalArgumentException.class, "context cannot be null");
        Checks.checkNotNull(accountId, IllegalArgumentException.class, "accountId cannot be null");
        StaticUtils.ensureNotRunningOnMainThread();
        synchronized (DATASTORES)
        {
            try
            {
                // This resets the whole synchronizer, not just this account.
                Synchronizer.getInstance().reset();
            }
            catch (InterruptedException e)
            {
                throw new IOException(e);
            }
            Iterator<Map.Entry<String, DatastoreReference>> refIt = DATASTORES.entrySet().iterator();
            while (refIt.hasNext())
            {
                Map.Entry<String, DatastoreReference> refEntry = refIt.next();
                // For account "a1" this matches keys starting with "a1^", one per namespace of
                // that account.
                if (refEntry.getKey().startsWith(getDataStoreKey(accountId, "")))
                {
                    SyncableDataStore sds = refEntry.getValue().get();
                    if (sds != null)
                    {
                        sds.clear();
                    }
                    refIt.remove();
                }
            }
            //Delete From Data base
            SyncDb.delete(context, accountId);
        }
    }

    /**
     * Get key for DATASTORES.
     *
     * @param accountId Account ID.
     * @param namespace Namespace of the SyncableDataStore.
     * @return The string key for DATASTORES.
     */
    private static String getDataStoreKey(String accountId, String namespace)
    {
        // Example: account "a1" and namespace "game" give "a1^game". Passing "" as the namespace
        // gives the prefix "a1^", which clearLocalStorage uses to find every store of an account.
        return accountId + "^" + namespace;
    }

    /**
     * @return boolean indicating whether the datastore is deleted or not.
     */
    boolean isDeleted()
    {
        return mDeleted;
    }

    /**
     * Closes dataset in storage. It is not intended to be called directly by users,
     * so it is package-private.
     *
     * @param dataset one of supported datasets
     */
    void closeDataset(SyncableDataset<?> dataset)
    {
        synchronized (mOpenLock)
        {
            switch (dataset.getType())
            {
                case StringMap:
                    mOpenedMaps.remove(dataset.getName());
                    break;
                case Directory:
                    // Only the entry for this name or the directory is dropped. The dataset itself
                    // is not deleted.
                    mOpenedDirectory = new SoftReference<SyncableDataDirectory>(null);
                    break;
            }
        }
    }

    /**
     * Marks SyncableDataStore object as deleted and no longer usable
     */
    private void clear()
    {
        synchronized (mOpenLock)
        {
            mDeleted = true;
            mOpenedDirectory = new SoftReference<SyncableDataDirectory>(null);
            // After mDeleted is set no new maps can be opened, so later queue polls only remove
            // names that are already gone.
            mOpenedMaps.clear();
            // Not touching SoftReferences to allow GC to clear reference queues

        }
    }

    /**
     * Clears string map reference queue for all closed maps
     */
    private void clearUnusedMaps()
    {
        synchronized (mOpenLock)
        {
            StringMapReference ref = null;
            // The cast holds because StringMapReference is the only type registered with
            // mUnusedMaps.
            while ((ref = (StringMapReference) mUnusedMaps.poll()) != null)
            {
                mOpenedMaps.remove(ref.mName, ref);
            }
        }
    }

    /**
     * Removes the entries of collected datastores from DATASTORES.
     */
    private static void clearUnusedDatastores()
    {
        DatastoreReference ref;
        synchronized (DATASTORES)
        {
            // When called from getInstance this lock is already held; Java monitors are reentrant.
            while ((ref = (DatastoreReference) UNUSED_DATASTORES.poll()) != null)
            {
                DATASTORES.remove(ref.mKey, ref);
            }
        }
    }

    /**
     * Subclass of SoftReference that has StringMap name
     * and storage instance associated with itself.
     */
    private class StringMapReference extends SoftReference<SyncableStringMap>
    {
        final String mName;

        /**
         * Creates StringMap Reference
         * @param r StringMap to be referenced
         */
        StringMapReference(SyncableStringMap r)
        {
            // Registering with mUnusedMaps makes the collector enqueue this reference once the map
            // is collected. The name is captured now because the map is gone by the time the
            // reference is polled.
            super(r, mUnusedMaps);
            mName = r.getName();
        }
    }

    /**
     * Subclass of SoftReference that has Datatore reference key.
     * @see #clearUnusedDatastores()
     */
    private static class DatastoreReference extends SoftReference<SyncableDataStore>
    {
        final String mKey;

        public DatastoreReference(SyncableDataStore ds)
        {
            super(ds, UNUSED_DATASTORES);
            // This recomputes the same key getInstance stored the reference under, so a poll of
            // UNUSED_DATASTORES can remove the entry.
            mKey = getDataStoreKey(ds.getAccountId(), ds.getNamespace());
        }
    }

}
