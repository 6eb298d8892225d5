/*
 * Value key for a dataset, built from a namespace, type and name or from an open string map;
 * equality and hashing cover all three fields, so it can index maps and sets.
 */
package com.amazon.device.sync;

import java.util.Objects;

/**
 * Identifies a dataset by its namespace, type and name. Two infos are equal when all three are.
 */
public final class SyncableDatasetInfo {
    private final String mNamespace;
    private final DatasetType mType;
    private final String mName;

    public SyncableDatasetInfo(final String namespace, final DatasetType type, final String name) {
        mNamespace = namespace;
        mType = type;
        mName = name;
    }

    /**
     * Takes the namespace and name from the map; the type is always StringMap.
     */
    SyncableDatasetInfo(final SyncableStringMap map) {
        this(map.getNamespace(), DatasetType.StringMap, map.getName());
    }

    /**
     * The info of the directory of a namespace; its name is that of {@link SyncableDataDirectory}.
     */
    static SyncableDatasetInfo getSyncableDataDirectoryInfo(final String namespace) {
        // Type and name are both taken from DatasetType.Directory, so every namespace has exactly
        // one directory info.
        return new SyncableDatasetInfo(namespace, DatasetType.Directory, DatasetType.Directory.toString());
    }

    public String getNamespace() {
        return mNamespace;
    }

    public DatasetType getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is enough here because the class is final, so no subclass can break symmetry.
        if (!(o instanceof SyncableDatasetInfo)) {
            return false;
        }
        final SyncableDatasetInfo that = (SyncableDatasetInfo) o;
        // Objects.equals lets a null namespace or name equal another null; the type is compared by
        // identity.
        return Objects.equals(mNamespace, that.mNamespace) && mType == that.mType && Objects.equals(mName, that.mName);
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same three fields keeps hashCode consistent with equals, nulls
        // included.
        return Objects.hash(mNamespace, mType, mName);
    }

    @Override
    public String toString() {
        // Namespace, type and name joined by slashes; a null part prints as null.
        return String.format("%s/%s/%s", mNamespace, mType, mName);
    }
}
