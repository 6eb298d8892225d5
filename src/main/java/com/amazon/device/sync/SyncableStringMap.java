/*
 * Keeps two maps under one lock: mValues, which callers see, and mChanges, the edits since the
 * last flush or reset. Writers update both. load replaces mValues and mConflicts from the store's
 * base records, and fetch replays mChanges over a fresh load. flush turns mChanges into pending
 * records stamped with the server sync count of the record they replace, then drops the conflicts
 * of written keys.
 */
package com.amazon.device.sync;

import com.amazon.dcp.framework.Checks;
import com.amazon.dcp.framework.RoboContextWrapper;
import com.amazon.dcp.framework.SQLiteDatabaseWrapper;
import com.amazon.dcp.framework.TimeUtils;
import com.amazon.device.sync.LoadRecordsDbOperation.CachedRecords;
import com.amazon.whispersync.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * A map of String to String, used like a HashMap, that is kept in the local store and synced with
 * the cloud. Changes are held in memory until {@link #flush()} writes them to the local store,
 * from where the next upload sends them. {@link #fetch()} reloads the map from the local store,
 * keeping the changes not flushed yet; {@link #reset()} drops those changes.
 *
 * <p>Opening a map records its creation locally, so the directory lists it from then on.
 */
public final class SyncableStringMap extends AbstractSyncableDataset<Map.Entry<String, String>>
        implements Map<String, String> {

    /**
     * The server sync count of a key that the local store has never seen from the cloud.
     */
    private static final long NEW_RECORD_SERVER_SYNC_COUNT = 0L;

    private final String mName;

    /**
     * Guards the fields below. flush, reset and fetch take it inside the base class's disk lock.
     */
    private final Object mLock = new Object();

    /**
     * The values as last loaded, with the local changes applied.
     */
    private Map<String, String> mValues = new HashMap<String, String>();

    /**
     * The changes not flushed yet, by key; a null value is a removal.
     */
    private final Map<String, String> mChanges = new HashMap<String, String>();

    /**
     * Conflicts from the last load; flush removes those whose local key it writes, and close
     * clears them all.
     */
    private Set<Conflict<Map.Entry<String, String>>> mConflicts = new HashSet<Conflict<Map.Entry<String, String>>>();

    private SyncableStringMap(final SyncableDataStore dataStore, final String name) {
        super(dataStore);
        SyncGuiceHelper.injectMembers(new RoboContextWrapper(mDataStore.getContext()), this);
        // Set before load, which reads the store by this name.
        mName = name;

        // A new map is queued for creation; a map deleted locally and opened again is kept.
        new CreateDatasetDbOperation(mDataStore.getContext(), mDataStore.getAccountId(),
                new SyncableDatasetInfo(mDataStore.getNamespace(), DatasetType.StringMap, name)).execute();
        // Fills mValues and mConflicts from the store; a freshly opened map starts with no
        // changes.
        load();
    }

    /**
     * Factory method, used by {@link SyncableDataStore} only. It reads the local store, so it must
     * not run on the main thread.
     *
     * @param dataStore that opens this map
     * @param name of the map
     *
     * @return new instance of SyncableStringMap, never <code>null</code>
     */
    static SyncableStringMap open(final SyncableDataStore dataStore, final String name) {
        return new SyncableStringMap(dataStore, name);
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public DatasetType getType() {
        return DatasetType.StringMap;
    }

    @Override
    protected void doClose() {
        // Cleared under the lock, so a reader holding it never sees a half-cleared state.
        synchronized (mLock) {
            mValues.clear();
            mChanges.clear();
            mConflicts.clear();
        }
    }

    /**
     * Writes the changes as pending records: each carries the server sync count of the value it
     * replaces, and a removal is written as a deleted record. Writing a key resolves its conflict.
     */
    @Override
    protected void doFlush() {
        synchronized (mLock) {
            // With nothing changed, the database is not opened at all.
            if (mChanges.isEmpty()) {
                return;
            }

            // Read once before the loop, so every change looks its key up in the same snapshot.
            final Map<String, Record> known = loadKnownRecords();
            // One timestamp is shared by every record of this flush.
            final String updateTime = TimeUtils.getCurrentUTCTime(SyncDb.DATE_FORMAT);
            final List<Record> records = new ArrayList<Record>(mChanges.size());
            for (final Map.Entry<String, String> change : mChanges.entrySet()) {
                final Record knownRecord = known.get(change.getKey());
                // A key whose known record is a deletion counts as absent.
                final boolean isKnown = knownRecord != null && !knownRecord.isIsDeleted();
                // Removing a key the store does not hold leaves nothing to send.
                if (change.getValue() == null && !isKnown) {
                    // Example: removing key b that was never synced, or whose record is already
                    // deleted, is skipped here.
                    continue;
                }

                final Record record = new Record();
                record.setKey(change.getKey());
                record.setValue(change.getValue());
                record.setIsDeleted(change.getValue() == null);
                // Example: key a, last synced at count 5 and now set to x, is written with count
                // 5; a brand-new key d gets 0.
                record.setServerSyncCount(
                        knownRecord != null ? knownRecord.getServerSyncCount() : NEW_RECORD_SERVER_SYNC_COUNT);
                record.setLastUpdatedTime(updateTime);
                records.add(record);
            }

            // All records go in one save; a flush made only of skipped removals still saves an
            // empty list.
            new SaveRecordsDbOperation(mDataStore.getContext(), mDataStore.getAccountId(),
                    new SaveRecordsDbOperation.Diff(mDataStore.getNamespace(), mName, records)).execute();

            // Runs before mChanges is cleared, since it tests keys against it; a key counts as
            // written even when its removal was skipped above.
            final Iterator<Conflict<Map.Entry<String, String>>> conflicts = mConflicts.iterator();
            while (conflicts.hasNext()) {
                if (mChanges.containsKey(conflicts.next().getLocal().getKey())) {
                    conflicts.remove();
                }
            }
            // Cleared only after the save returned, so a save that throws leaves the changes for
            // the next flush.
            mChanges.clear();
        }
    }

    @Override
    protected void doReset() {
        synchronized (mLock) {
            // Changes are dropped first, so the reload shows only the stored values.
            mChanges.clear();
            load();
        }
    }

    @Override
    protected void doFetch() {
        synchronized (mLock) {
            // load replaces mValues with the stored values, and the loop puts the unflushed edits
            // back on top. Example: with a=1 stored and an unflushed put a=2 and remove b, after
            // fetch a is 2 and b is absent.
            load();
            for (final Map.Entry<String, String> change : mChanges.entrySet()) {
                if (change.getValue() == null) {
                    mValues.remove(change.getKey());
                } else {
                    mValues.put(change.getKey(), change.getValue());
                }
            }
        }
    }

    @Override
    protected Future<Boolean> doSynchronize() {
        // Only account, namespace and name are passed; the in-memory values and changes are not
        // part of the request.
        return Synchronizer.getInstance().synchronizeDataset(getAccountId(), getNamespace(), mName);
    }

    @Override
    protected Future<Boolean> doUpload() {
        return Synchronizer.getInstance().uploadDataset(getAccountId(), getNamespace(), mName);
    }

    @Override
    protected Future<Boolean> doDownload() {
        return Synchronizer.getInstance().downloadDataset(getAccountId(), getNamespace(), mName);
    }

    /**
     * The conflicts as last loaded, less those of the keys written since.
     */
    @Override
    protected Set<Conflict<Map.Entry<String, String>>> doGetConflicts() {
        synchronized (mLock) {
            // A copy, so the caller cannot alter mConflicts and a later flush does not change the
            // returned set.
            return new HashSet<Conflict<Map.Entry<String, String>>>(mConflicts);
        }
    }

    @Override
    protected boolean doHasConflicts() {
        synchronized (mLock) {
            return !mConflicts.isEmpty();
        }
    }

    @Override
    public int size() {
        checkNotClosed();
        synchronized (mLock) {
            // Sizes and lookups read mValues, which already includes the unflushed edits.
            return mValues.size();
        }
    }

    @Override
    public boolean isEmpty() {
        checkNotClosed();
        synchronized (mLock) {
            return mValues.isEmpty();
        }
    }

    @Override
    public boolean containsKey(final Object key) {
        checkNotClosed();
        synchronized (mLock) {
            return mValues.containsKey(key);
        }
    }

    @Override
    public boolean containsValue(final Object value) {
        checkNotClosed();
        synchronized (mLock) {
            return mValues.containsValue(value);
        }
    }

    @Override
    public String get(final Object key) {
        checkNotClosed();
        synchronized (mLock) {
            return mValues.get(key);
        }
    }

    /**
     * @throws IllegalArgumentException if key or value is null
     */
    @Override
    public String put(final String key, final String value) {
        checkNotClosed();
        // Nulls are refused because a null in mChanges means a removal.
        Checks.checkNotNull(key, IllegalArgumentException.class, "key cannot be null");
        Checks.checkNotNull(value, IllegalArgumentException.class, "value cannot be null");
        synchronized (mLock) {
            // Recorded for the next flush; mValues hands back the previous value, or null for a
            // new key.
            mChanges.put(key, value);
            return mValues.put(key, value);
        }
    }

    @Override
    public String remove(final Object key) {
        checkNotClosed();
        synchronized (mLock) {
            // A key that is not present records no change, so removing twice writes one deletion.
            if (!mValues.containsKey(key)) {
                return null;
            }
            // Stored as null, which flush turns into a deleted record.
            mChanges.put((String) key, null);
            return mValues.remove(key);
        }
    }

    @Override
    public void putAll(final Map<? extends String, ? extends String> map) {
        for (final Map.Entry<? extends String, ? extends String> entry : map.entrySet()) {
            // Each entry goes through put; a null key or value stops the loop with the earlier
            // entries already applied.
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void clear() {
        checkNotClosed();
        synchronized (mLock) {
            for (final String key : mValues.keySet()) {
                // Every visible key becomes a removal; removals already pending stay as they are.
                mChanges.put(key, null);
            }
            mValues.clear();
        }
    }

    /**
     * @return a read-only copy of the keys
     */
    @Override
    public Set<String> keySet() {
        checkNotClosed();
        synchronized (mLock) {
            // Copies, not views: edits must go through put and remove to reach mChanges, and the
            // copy does not follow later edits.
            return Collections.unmodifiableSet(new HashSet<String>(mValues.keySet()));
        }
    }

    /**
     * @return a read-only copy of the values
     */
    @Override
    public Collection<String> values() {
        checkNotClosed();
        synchronized (mLock) {
            return Collections.unmodifiableCollection(new ArrayList<String>(mValues.values()));
        }
    }

    /**
     * @return a read-only copy of the entries
     */
    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        checkNotClosed();
        synchronized (mLock) {
            // Entries of an unmodifiable map, so setValue on them throws.
            return Collections.unmodifiableMap(new HashMap<String, String>(mValues)).entrySet();
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Map)) {
            return false;
        }
        synchronized (mLock) {
            // Compares contents only, by the Map contract, so a HashMap with the same entries
            // equals this map.
            return mValues.equals(o);
        }
    }

    @Override
    public int hashCode() {
        synchronized (mLock) {
            // Built from the same contents as equals, so it follows the Map contract and changes
            // with every edit.
            return mValues.hashCode();
        }
    }

    @Override
    public String toString() {
        synchronized (mLock) {
            return mValues.toString();
        }
    }

    private CachedRecords loadRecords() {
        return new LoadRecordsDbOperation(mDataStore.getContext(), mDataStore.getAccountId(),
                mDataStore.getNamespace(), mName).execute();
    }

    /**
     * @return the merged records, and under them the pending deletions: a key whose deletion is
     *         pending carries the count of its last synced value there
     */
    private Map<String, Record> loadKnownRecords() {
        final String namespace = mDataStore.getNamespace();
        // Opened here and closed in finally, so the database is released even when a read throws.
        final SQLiteDatabaseWrapper db = SyncDb.open(mDataStore.getContext(), mDataStore.getAccountId());
        try {
            // Pending records go in first, so putAll below lets a base record replace the pending
            // one for the same key; getIdOrCreate adds the namespace row when it is missing.
            final Map<String, Record> known = new HashMap<String, Record>(new PendingRecordsTable(db,
                    PendingDatasetsTable.getId(db, namespace, NamespacesTable.getIdOrCreate(db, namespace), mName))
                    .getRecords());
            // executeWithDB reuses the open database instead of opening another.
            known.putAll(new LoadRecordsDbOperation(mDataStore.getContext(), mDataStore.getAccountId(), namespace,
                    mName).executeWithDB(db).getBaseRecords());
            return known;
        } finally {
            db.close();
        }
    }

    /**
     * Replaces the values and conflicts with those of the local store. Records deleted in the
     * cloud are left out.
     */
    private void load() {
        final CachedRecords records = loadRecords();
        final Map<String, String> values = new HashMap<String, String>();
        // Values come only from the base records; pending local records are not read here.
        for (final Record record : records.getBaseRecords().values()) {
            if (!record.isIsDeleted()) {
                values.put(record.getKey(), record.getValue());
            }
        }
        mValues = values;
        mConflicts = new HashSet<Conflict<Map.Entry<String, String>>>(records.getConflictedRecords().values());
    }
}
