/*
 * Stateless placeholder. hashCode always returns 1 and compareTo returns 0 for any non-null
 * argument, so any two DatamapLinks are equal.
 */
package com.amazon.whispersync;

/**
 * Links of one datamap. No caller reads its members yet, so all such links compare as equal.
 */
public class DatamapLinks implements Comparable<DatamapLinks> {
    public DatamapLinks() {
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
        // Equal to any DatamapLinks, subclass instances included, since compareTo reads nothing
        // from its argument past the null check.
        return (o == this) || (o instanceof DatamapLinks) && (compareTo((DatamapLinks) o) == 0);
    }

    // Comparable
    public int compareTo(DatamapLinks o) {
        // A null argument sorts after this object instead of throwing.
        if (o == null) {
            return -1;
        }

        // Nothing else to compare, so any two instances are equal.
        return 0;
    }
}
