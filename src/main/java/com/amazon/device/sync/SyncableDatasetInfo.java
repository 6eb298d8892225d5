package com.amazon.device.sync;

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

    SyncableDatasetInfo(final SyncableStringMap map) {
        this(map.getNamespace(), DatasetType.StringMap, map.getName());
    }

    /**
     * The info of the directory of a namespace; its name is that of {@link SyncableDataDirectory}.
     */
    static SyncableDatasetInfo getSyncableDataDirectoryInfo(final String namespace) {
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
        if (!(o instanceof SyncableDatasetInfo)) {
            return false;
        }
        final SyncableDatasetInfo that = (SyncableDatasetInfo) o;
        return equal(mNamespace, that.mNamespace) && mType == that.mType && equal(mName, that.mName);
    }

    @Override
    public int hashCode() {
        int result = mNamespace == null ? 0 : mNamespace.hashCode();
        result = 31 * result + (mType == null ? 0 : mType.hashCode());
        return 31 * result + (mName == null ? 0 : mName.hashCode());
    }

    @Override
    public String toString() {
        return String.format("%s/%s/%s", mNamespace, mType, mName);
    }

    private static boolean equal(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
