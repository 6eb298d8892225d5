/*
 * Base of the network operations that sync a dataset. It holds the operation's id, description,
 * direction, scope and log, gives the executor its description and builds a LocalStoreException
 * from the description and direction. It also defines the equality by which queued duplicates are
 * found.
 */
package com.amazon.device.sync;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.device.sync.failures.LocalStoreException;
import com.amazon.device.sync.failures.WhispersyncClientException;

/**
 * A sync operation run by the network operations executor. Operations of the same class are equal
 * when their description, direction and scope are; the executor drops a queued operation equal to
 * one already waiting.
 */
abstract class SyncOperation extends ParallelNetworkOperationsExecutor.Operation {
    /**
     * The id takes no part in equals or hashCode, so two operations that differ only by id count
     * as duplicates.
     */
    protected final int mId;
    protected final String mDescription;
    protected final WhispersyncClientException.SyncDirection mSyncDirection;
    protected final Synchronizer.SyncActionScope mSyncActionScope;
    protected final DCPLog mLog;

    protected SyncOperation(final int id, final String description,
            final WhispersyncClientException.SyncDirection syncDirection,
            final Synchronizer.SyncActionScope syncActionScope, final DCPLog log) {
        mId = id;
        mDescription = description;
        mSyncDirection = syncDirection;
        mSyncActionScope = syncActionScope;
        mLog = log;
    }

    @Override
    protected String getDescription() {
        return mDescription;
    }

    @Override
    protected LocalStoreException generateLocalStoreException() {
        // No dataset name is given, so the exception's message shows only the description and the
        // direction.
        return new LocalStoreException(mDescription, null, mSyncDirection);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // getClass rather than instanceof, so operations of two different subclasses with equal
        // fields stay distinct.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SyncOperation that = (SyncOperation) o;
        // Description must be non-null, since it is dereferenced here and in hashCode; direction
        // and scope are compared by identity.
        return mDescription.equals(that.mDescription) && mSyncDirection == that.mSyncDirection
                && mSyncActionScope == that.mSyncActionScope;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal operations always share a
        // hash.
        int result = mDescription.hashCode();
        result = 31 * result + mSyncDirection.hashCode();
        result = 31 * result + mSyncActionScope.hashCode();
        return result;
    }
}
