/*
 * Stateless base whose hashCode is always 1 and whose compareTo returns 0 for any non-null
 * argument, so equals holds between any two instances.
 */
package com.amazon.whispersync;

/**
 * Base of the datamap pagination links. It holds no links of its own yet, so two base instances
 * compare as equal and subclasses decide on their own links.
 */
public class DatamapPaginationLinks implements Comparable<DatamapPaginationLinks> {
    public DatamapPaginationLinks() {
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
        // Unless a subclass overrides compareTo, any two instances are equal, subclass instances
        // included, because the base comparison checks nothing past null.
        return (o == this)
                || (o instanceof DatamapPaginationLinks) && (compareTo((DatamapPaginationLinks) o) == 0);
    }

    // Comparable
    public int compareTo(DatamapPaginationLinks o) {
        // A null argument sorts after this object instead of throwing.
        if (o == null) {
            return -1;
        }

        // Nothing else to compare, so any two instances are equal.
        return 0;
    }
}
