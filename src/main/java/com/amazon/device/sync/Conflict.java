/*
 * A value type pairing the local and cloud versions of a conflicting element, each with a deleted
 * flag, so resolution code sees both sides. Equality and the hash cover all four fields.
 */
package com.amazon.device.sync;

import java.util.Objects;

/**
 * A dataset element changed both locally and in the cloud: the local and the cloud version, each
 * with its deleted flag.
 *
 * @param <T> the type of the dataset's elements
 */
public final class Conflict<T> {
    private final T mLocal;
    /**
     * Kept apart from mLocal, so an element marked deleted may still carry its last value.
     */
    private final boolean mIsLocalDeleted;
    private final T mCloud;
    private final boolean mIsCloudDeleted;

    public Conflict(final T local, final boolean isLocalDeleted, final T cloud, final boolean isCloudDeleted) {
        mLocal = local;
        mIsLocalDeleted = isLocalDeleted;
        mCloud = cloud;
        mIsCloudDeleted = isCloudDeleted;
    }

    public T getLocal() {
        return mLocal;
    }

    public boolean isLocalDeleted() {
        return mIsLocalDeleted;
    }

    public T getCloud() {
        return mCloud;
    }

    public boolean isCloudDeleted() {
        return mIsCloudDeleted;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Conflict)) {
            return false;
        }
        final Conflict<?> that = (Conflict<?>) o;
        // The flags are compared first, then the values through Objects.equals, which treats two
        // nulls as equal.
        return mIsLocalDeleted == that.mIsLocalDeleted && mIsCloudDeleted == that.mIsCloudDeleted
                && Objects.equals(mLocal, that.mLocal) && Objects.equals(mCloud, that.mCloud);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLocal, mIsLocalDeleted, mCloud, mIsCloudDeleted);
    }

    @Override
    public String toString() {
        // Example: "local a (deleted), cloud b".
        return String.format("local %s%s, cloud %s%s", mLocal, mIsLocalDeleted ? " (deleted)" : "", mCloud,
                mIsCloudDeleted ? " (deleted)" : "");
    }
}
