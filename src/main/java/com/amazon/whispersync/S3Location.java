/*
 * Empty value type whose hashCode, equals and compareTo treat every instance as the same, so any
 * two S3Location objects are equal and collapse to one entry in a hash set or sorted map.
 */
package com.amazon.whispersync;

/**
 * Where a blob is stored. No caller reads its members yet, so all locations compare as equal.
 */
public class S3Location implements Comparable<S3Location> {
    public S3Location() {
        super();
    }

    // Object
    @Override
    public int hashCode() {
        // No fields, so every instance hashes to 1.
        return 1;
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof S3Location) && (compareTo((S3Location) o) == 0);
    }

    // Comparable
    public int compareTo(S3Location o) {
        // A null argument sorts after this object instead of throwing.
        if (o == null) {
            return -1;
        }

        // Nothing else to compare, so any two instances are equal.
        return 0;
    }
}
