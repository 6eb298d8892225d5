/*
 * Gives every syncable dataset the same guards on closed and deleted state and the same tracing,
 * leaving the real work to the subclass's do* hooks. Flush, reset and fetch reject the main thread
 * and run under a per-instance disk lock inside a trace chosen by runtime class. Each of them
 * turns a ResourceNotAvailableException into a permanent deleted flag plus a
 * SyncableDeletedException. Synchronize, upload, download and the conflict queries do not throw on
 * deletion; they short-circuit to a completed false future, an empty set or false. Every public
 * operation except isClosed first fails with IllegalStateException once the dataset is closed.
 */
package com.amazon.device.sync;

import com.google.inject.Inject;
import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.ManualFuture;
import com.amazon.dcp.framework.tracing.BaseTracer;
import com.amazon.device.sync.gear.StaticUtils;
import com.amazon.whispersync.ResourceNotAvailableException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * AbstractSyncableDataset is the common base of {@link SyncableStringMap} and {@link
 * SyncableDataDirectory}.
 */
abstract class AbstractSyncableDataset<E> implements SyncableDataset<E> {

    /**
     * These trace tables are keyed by exact runtime class, so a lookup only succeeds for the two
     * classes listed here; the same holds for the fetch, flush and reset tables below.
     */
    private static final Map<Class<?>, Tracer.Traces> CLOSE_TRACES = new HashMap<Class<?>, Tracer.Traces>() {
        {
            put(SyncableStringMap.class, Tracer.Traces.MAP_CLOSE);
            put(SyncableDataDirectory.class, Tracer.Traces.MDC_CLOSE);
        }
    };

    private static final Map<Class<?>, Tracer.Traces> FETCH_TRACES = new HashMap<Class<?>, Tracer.Traces>() {
        {
            put(SyncableStringMap.class, Tracer.Traces.MAP_FETCH);
            put(SyncableDataDirectory.class, Tracer.Traces.MDC_FETCH);
        }
    };

    private static final Map<Class<?>, Tracer.Traces> FLUSH_TRACES = new HashMap<Class<?>, Tracer.Traces>() {
        {
            put(SyncableStringMap.class, Tracer.Traces.MAP_FLUSH);
            put(SyncableDataDirectory.class, Tracer.Traces.MDC_FLUSH);
        }
    };

    private static final Map<Class<?>, Tracer.Traces> RESET_TRACES = new HashMap<Class<?>, Tracer.Traces>() {
        {
            put(SyncableStringMap.class, Tracer.Traces.MAP_RESET);
            put(SyncableDataDirectory.class, Tracer.Traces.MDC_RESET);
        }
    };

    /**
     * One shared future, already completed with false, is returned by every asynchronous call made
     * while the dataset counts as deleted.
     */
    private static final ManualFuture<Boolean> FALSE_FUTURE = new ManualFuture<Boolean>() {
        {
            onCompleted(false);
        }
    };

    /**
     * Set by field injection rather than by the constructor, so an instance must be injected
     * before close, flush, reset or fetch can trace.
     */
    @Inject
    private Tracer mTracer;

    // locks disk access for the data type
    private final Object mDiskLock;
    protected final SyncableDataStore mDataStore;

    /**
     * Volatile so that readers without the lock, such as isClosed, the synchronize family and
     * isDeleted, see flags written under mDiskLock.
     */
    private volatile boolean mDeleted;
    private volatile boolean mClosed;

    protected AbstractSyncableDataset(final SyncableDataStore dataStore) {
        mDiskLock = new Object();

        mDataStore = dataStore;

        mDeleted = false;
        mClosed = false;
    }


    @Override
    public String getAccountId() {
        checkNotClosed();

        return mDataStore.getAccountId();
    }

    @Override
    public String getNamespace() {
        checkNotClosed();

        return mDataStore.getNamespace();
    }

    @Override
    public void close() {
        mTracer.traceOnCurrentThread(CLOSE_TRACES.get(this.getClass()), new BaseTracer.NotThrowingCallable<Void>() {
            @Override
            public Void call() {
                // Taking the lock and checking mClosed makes close idempotent: only the first call
                // unregisters from the store and runs doClose, and later calls only produce a
                // trace.
                synchronized (mDiskLock) {
                    if (!mClosed) {
                        mDataStore.closeDataset(AbstractSyncableDataset.this);
                        mClosed = true;
                        doClose();
                    }

                    return null;
                }
            }
        });
    }

    @Override
    public boolean isClosed() {
        return mClosed;
    }

    protected abstract void doClose();

    protected void checkNotClosed() {
        // Every getter and operation calls this first, so a closed dataset fails fast with
        // IllegalStateException.
        Checks.checkFalse(mClosed, IllegalStateException.class, "Map is closed.");
    }

    @Override
    public void flush() throws SyncableDeletedException {
        // The body waits on the disk lock and does storage work, so it must run off the main
        // thread.
        StaticUtils.ensureNotRunningOnMainThread();

        try {
            mTracer.traceOnCurrentThread(FLUSH_TRACES.get(this.getClass()), new BaseTracer.ThrowingCallable<Object, SyncableDeletedException>() {
                @Override
                public Void call() throws SyncableDeletedException {
                    synchronized (mDiskLock) {
                        checkNotClosed();
                        checkNotDeleted();

                        doFlush();
                        return null;
                    }
                }
            });
        } catch (ResourceNotAvailableException e) {
            // A remote report that the resource is gone marks the dataset deleted, so later calls
            // short-circuit or throw instead of retrying.
            mDeleted = true;
            throw new SyncableDeletedException(getName() + " was deleted on the cloud.");
        }
    }

    protected abstract void doFlush();

    @Override
    public void reset() throws SyncableDeletedException {
        StaticUtils.ensureNotRunningOnMainThread();

        try {
            mTracer.traceOnCurrentThread(RESET_TRACES.get(this.getClass()), new BaseTracer.ThrowingCallable<Object, SyncableDeletedException>() {
                @Override
                public Void call() throws SyncableDeletedException {
                    synchronized (mDiskLock) {
                        checkNotClosed();
                        checkNotDeleted();

                        doReset();
                        return null;
                    }
                }
            });
        } catch (ResourceNotAvailableException er) {
            mDeleted = true;
            throw new SyncableDeletedException(getName() + " was deleted on the cloud.");
        }
    }

    protected abstract void doReset();


    @Override
    public void fetch() throws SyncableDeletedException {
        StaticUtils.ensureNotRunningOnMainThread();

        try {
            mTracer.traceOnCurrentThread(FETCH_TRACES.get(this.getClass()), new BaseTracer.ThrowingCallable<Object, SyncableDeletedException>() {
                @Override
                public Void call() throws SyncableDeletedException {
                    synchronized (mDiskLock) {
                        checkNotClosed();
                        checkNotDeleted();

                        doFetch();
                        return null;
                    }
                }
            });
        } catch (ResourceNotAvailableException e) {
            mDeleted = true;
            throw new SyncableDeletedException(getName() + " was deleted on the cloud.");
        }
    }

    protected abstract void doFetch();

    @Override
    public Future<Boolean> synchronize() {
        checkNotClosed();

        // Deletion of either this dataset or its whole store yields the completed false future
        // instead of an exception.
        return isSyncableDeleted() ? FALSE_FUTURE : doSynchronize();
    }

    protected abstract Future<Boolean> doSynchronize();

    @Override
    public Future<Boolean> upload() {
        checkNotClosed();

        return isSyncableDeleted() ? FALSE_FUTURE : doUpload();
    }

    protected abstract Future<Boolean> doUpload();

    @Override
    public Future<Boolean> download() {
        checkNotClosed();

        return isSyncableDeleted() ? FALSE_FUTURE : doDownload();
    }

    protected abstract Future<Boolean> doDownload();

    @Override
    public Set<Conflict<E>> getConflicts() {
        checkNotClosed();

        // A deleted dataset reports no conflicts rather than reading its stored conflict data.
        return isSyncableDeleted() ? Collections.<Conflict<E>>emptySet() : doGetConflicts();
    }

    protected abstract Set<Conflict<E>> doGetConflicts();

    @Override
    public boolean hasConflicts() {
        checkNotClosed();

        return isSyncableDeleted() ? false : doHasConflicts();
    }

    protected abstract boolean doHasConflicts();

    private boolean isSyncableDeleted() {
        // The dataset counts as deleted if this instance was marked or its store was cleared.
        return mDeleted || mDataStore.isDeleted();
    }

    boolean isDeleted() {
        return mDeleted;
    }

    void setDeleted() {
        // Taking the disk lock means the flag cannot change in the middle of a running flush,
        // reset or fetch.
        synchronized (mDiskLock) {
            mDeleted = true;
        }
    }

    private void checkNotDeleted() throws SyncableDeletedException {
        // The two checks raise different failures: this dataset's own deletion is a checked
        // SyncableDeletedException, while a cleared data store is an IllegalStateException.
        Checks.checkFalse(mDeleted, SyncableDeletedException.class, getName() + " was deleted on cloud");
        Checks.checkFalse(mDataStore.isDeleted(), IllegalStateException.class, "Datastore has been cleared");
    }
}
