/*
 * Subclass of GetDirectoryLinks that keeps its parent's links and changes only identity. The hash
 * is offset by 31, and equals needs this same subclass. compareTo sends any links not of this
 * class ahead of it before using the parent's comparison.
 */
package com.amazon.whispersync;

/**
 * Directory page links as the directory response carries them. Adds nothing to
 * GetDirectoryLinks; ordering puts any other class of links first.
 */
public class BackwardCompatibleGetDirectoryLinks extends GetDirectoryLinks {
    public BackwardCompatibleGetDirectoryLinks() {
        super();
    }

    // Object
    @Override
    public int hashCode() {
        // Adds 31 to the parent hash and has no fields of its own.
        return 31 + super.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this)
                || (o instanceof BackwardCompatibleGetDirectoryLinks) && (compareTo((BackwardCompatibleGetDirectoryLinks) o) == 0);
    }

    // Comparable
    @Override
    public int compareTo(PaginationLinks o) {
        // A null argument sorts after this object instead of throwing.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // Any other PaginationLinks class compares as greater, so only same-class links reach the
        // field comparison.
        if (!(o instanceof BackwardCompatibleGetDirectoryLinks)) {
            return 1;
        }

        // Both objects are of this class here, so the parent's comparison of updates, subscription
        // and its own parent links decides.
        return super.compareTo(o);
    }
}
