/*
 * Placeholder with no state. Every instance hashes to 1 and equals every other DatamapConflict,
 * and only a null argument makes compareTo return non-zero.
 */
package com.amazon.whispersync;

/**
 * A conflicting datamap entry. No caller reads its members yet, so all conflicts compare as equal.
 */
public class DatamapConflict implements Comparable<DatamapConflict> {
    public DatamapConflict() {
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
        // Equal to any DatamapConflict, subclass instances included, since compareTo reads nothing
        // from its argument past the null check.
        return (o == this) || (o instanceof DatamapConflict) && (compareTo((DatamapConflict) o) == 0);
    }

    // Comparable
    public int compareTo(DatamapConflict o) {
        // A null argument sorts after this object instead of throwing.
        if (o == null) {
            return -1;
        }

        // Nothing else to compare, so any two instances are equal.
        return 0;
    }
}
