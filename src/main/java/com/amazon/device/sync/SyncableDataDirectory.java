package com.amazon.device.sync;

import com.google.inject.Inject;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.tracing.BaseTracer;
import com.amazon.device.sync.gear.Constants;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Represents a directory for one namespace. The directory contains a list of all the objects this namespace owns.
 */
public final class SyncableDataDirectory extends AbstractSyncableDataset<SyncableDatasetInfo> implements
        Iterable<SyncableDatasetInfo>
{
    @Inject
    private Tracer mTracer;

    /**
     * Volatile because doFetch swaps in a whole new set, so readers on other threads see either
     * the old set or the new one. The set is backed by a ConcurrentHashMap, so adds and removes
     * from the data store need no extra lock here.
     */
    private volatile Set<SyncableDatasetInfo> mDatasets;

    private SyncableDataDirectory(SyncableDataStore dataStore)
    {
        super(dataStore);
        // This reads mDataStore, so it has to follow super(dataStore). It also has to run before
        // anything uses mTracer.
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(mDataStore.getContext()), this);
        mDatasets = Collections.newSetFromMap(new ConcurrentHashMap<SyncableDatasetInfo, Boolean>());
        // Read from DB
        OpenDirectoryOperation op =
                new OpenDirectoryOperation(mDataStore.getContext(), mDataStore.getAccountId(), getNamespace());
        // This is a blocking database read during construction. openDirectory keeps it off the
        // main thread.
        Map<String, SyncableDatasetInfo> dir = op.execute();
        mDatasets.addAll(dir.values());
    }

    /**
     * Factory method, which constructor is partly hidden to be used internally only. This method should not be
     * called directly. It exists to avoid awkward use of internal annotation in constructor signature.
     *
     * @hide
     *
     * @param dataStore that creates this directory
     *
     * @return new instance of SyncableDataDirectory, never <code>null</code>
     */
    static SyncableDataDirectory open(SyncableDataStore dataStore)
    {
        return new SyncableDataDirectory(dataStore);
    }

    @Override
    protected void doFetch()
    {
        // all the datasets in this namespace
        OpenDirectoryOperation op =
                new OpenDirectoryOperation(mDataStore.getContext(), mDataStore.getAccountId(), getNamespace());

        // thread safety construct
        Set<SyncableDatasetInfo> datasets =
                Collections.newSetFromMap(new ConcurrentHashMap<SyncableDatasetInfo, Boolean>());

        // The replacement set is filled completely before it is published. Readers never see a
        // half-loaded directory.
        datasets.addAll(op.execute().values());

        // replace!
        mDatasets = datasets;
    }

    @Override
    public DatasetType getType()
    {
        return DatasetType.Directory;
    }

    @Override
    public String getName()
    {
        return DatasetType.Directory.toString();
    }

    @Override
    protected void doClose()
    {
        mDatasets.clear();
    }

    @Override
    protected void doFlush()
    {
        // no-op
    }

    @Override
    protected void doReset()
    {
        // no-op
    }

    /**
     * Returns whether or not this object has an entry with name {@code name}.
     *
     * @param name the name to check for
     *
     * @return {@code true} if the key is present, false otherwise.
     *
     * @throws IllegalStateException if this object is closed
     */
    public boolean contains(final String name)
    {
        checkNotClosed();
        return mTracer.traceOnCurrentThread(Tracer.Traces.MDC_CONTAINS, new BaseTracer.NotThrowingCallable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // Only StringMap entries in this namespace can match. An entry of another type
                // with the same name returns false.
                return mDatasets.contains(new SyncableDatasetInfo(getNamespace(), DatasetType.StringMap, name));
            }
        });
    }

    /**
     * Returns whether or not this object has the given names.
     *
     * @param names the names used to populate the dictionary or map.
     *
     * @return {@code true} if every one of the names are present, or {@code false} otherwise
     *
     * @throws IllegalStateException if this object is closed
     */
    public boolean containsAll(final Collection<? extends String> names)
    {
        checkNotClosed();
        return mTracer.traceOnCurrentThread(Tracer.Traces.MDC_CONTAINS_ALL,
                                            new BaseTracer.NotThrowingCallable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                // An empty collection yields true. Each contains call checks for closed again and
                // is traced on its own.
                for (String name : names)
                {
                    if (!contains(name))
                    {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public Iterator<SyncableDatasetInfo> iterator()
    {
        checkNotClosed();
        return mTracer.traceOnCurrentThread(Tracer.Traces.MDC_ITERATOR,
                                            new BaseTracer.NotThrowingCallable<Iterator<SyncableDatasetInfo>>()
                                            {
                                                @Override
                                                public Iterator<SyncableDatasetInfo> call()
                                                {
                                                    // because of syncing, conflicting, etc. background updates can
                                                    // happen at any moment, to keep consistency, make the collection
                                                    // unmodifiable.
                                                    return Collections.unmodifiableCollection(mDatasets).iterator();
                                                }
                                            });
    }

    /**
     * Returns whether or not this object has entries.
     *
     * @return {@code true} if this object has entries, or {@code false} if it does not.
     *
     * @throws IllegalStateException if this object is closed
     */
    public boolean isEmpty()
    {
        checkNotClosed();
        return mTracer.traceOnCurrentThread(Tracer.Traces.MDC_IS_EMPTY, new BaseTracer.NotThrowingCallable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return mDatasets.isEmpty();
            }
        });
    }

    @Override
    protected Future<Boolean> doSynchronize()
    {
        return Synchronizer.getInstance().synchronizeDirectory(getAccountId(), getNamespace());
    }

    @Override
    protected Future<Boolean> doUpload()
    {
        return Synchronizer.getInstance().uploadDirectory(getAccountId(), getNamespace());
    }

    @Override
    protected Future<Boolean> doDownload()
    {
        // Unlike upload and synchronize, this call passes no namespace, only the account and a
        // client-initiated marker.
        return Synchronizer.getInstance().downloadDirectory(getAccountId(), Constants.CLIENT_INITIATED);
    }

    @Override
    protected Set<Conflict<SyncableDatasetInfo>> doGetConflicts()
    {
        // A directory never reports conflicts; doHasConflicts agrees.
        return Collections.<Conflict<SyncableDatasetInfo>>emptySet();
    }

    @Override
    protected boolean doHasConflicts()
    {
        return false;
    }

    /**
     * Called by SyncableDataStore under its open lock so the cached view follows deletions without
     * a reload.
     */
    void onDatasetDeleted(final SyncableDatasetInfo info)
    {
        mDatasets.remove(info);
    }

    void onDatasetCreated(final SyncableDatasetInfo info)
    {
        // Adding an info that is already present has no effect.
        mDatasets.add(info);
    }
}
