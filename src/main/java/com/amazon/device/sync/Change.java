/*
 * A value type for one element change in a sync dataset, holding the values before and after
 * together with the change type. Equality and the hash cover all three.
 */
package com.amazon.device.sync;

import java.util.Objects;

/**
 * One change of a dataset element: its value before and after. Either side may be null.
 *
 * @param <T> the type of the dataset's elements
 */
public final class Change<T> {

    /**
     * What happened to the element.
     */
    public enum Type {
        ADDED,
        UPDATED,
        DELETED
    }

    private final T mOriginal;
    private final T mChanged;
    private final Type mType;

    public Change(final T original, final T changed, final Type type) {
        mOriginal = original;
        mChanged = changed;
        mType = type;
    }

    public T getOriginal() {
        return mOriginal;
    }

    public T getChanged() {
        return mChanged;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Change)) {
            return false;
        }
        final Change<?> that = (Change<?>) o;
        // Objects.equals treats two null sides as equal. The type parameter is not checked, so
        // changes of different element types compare equal when their values do.
        return mType == that.mType && Objects.equals(mOriginal, that.mOriginal)
                && Objects.equals(mChanged, that.mChanged);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mOriginal, mChanged, mType);
    }

    @Override
    public String toString() {
        // Example: "UPDATED: a -> b", with null printed for a missing side.
        return String.format("%s: %s -> %s", mType, mOriginal, mChanged);
    }
}
