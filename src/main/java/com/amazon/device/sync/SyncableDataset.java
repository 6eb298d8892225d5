/*
 * Declares the life cycle of a synced dataset. Local edits are flushed to the store, fetch and
 * reset reload from it, and synchronize, upload and download each hand back a Future<Boolean> for
 * the cloud work.
 */
package com.amazon.device.sync;

import java.util.Set;
import java.util.concurrent.Future;

/**
 * A dataset of a {@link SyncableDataStore} that is kept locally and synced with the cloud.
 *
 * @param <E> the type of the dataset's elements
 */
public interface SyncableDataset<E> {

    /**
     * Account, namespace, name and type together say which dataset this is.
     */
    String getAccountId();

    String getNamespace();

    String getName();

    DatasetType getType();

    /**
     * Closes the dataset; it is unusable afterwards.
     */
    void close();

    /**
     * True once close has run.
     */
    boolean isClosed();

    /**
     * Writes the local changes to the local store, from where the next upload sends them.
     */
    void flush() throws SyncableDeletedException;

    /**
     * Discards the changes not flushed yet.
     */
    void reset() throws SyncableDeletedException;

    /**
     * Reloads the dataset from the local store.
     */
    void fetch() throws SyncableDeletedException;

    Future<Boolean> synchronize();

    Future<Boolean> upload();

    Future<Boolean> download();

    Set<Conflict<E>> getConflicts();

    boolean hasConflicts();
}
