/*
 * Callback contract for a dataset's observers: one method receives the changed elements, the other
 * the conflicting ones, each tagged with the dataset's info.
 */
package com.amazon.device.sync;

import java.util.Set;

/**
 * Receives the changes and conflicts of a dataset. Calls come one at a time on a single callback
 * thread.
 *
 * @param <T> the type of the dataset's elements
 */
public interface SyncableDatasetListener<T> {

    void onChanges(SyncableDatasetInfo info, Set<Change<T>> changes);

    void onConflicts(SyncableDatasetInfo info, Set<Conflict<T>> conflicts);
}
