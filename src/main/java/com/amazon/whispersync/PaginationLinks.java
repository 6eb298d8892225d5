/*
 * Holds the single next-page link of a paged listing as a mutable bean, with hashCode, equals and
 * compareTo all derived from that one field so they agree with each other. Two objects with equal
 * next strings are equal, and a null next equals only another null next.
 */
package com.amazon.whispersync;

/**
 * Links of one page of a paged listing. "next" is the URI of the following page, null on the
 * last page. Ordering compares "next"; subclasses compare their own links first.
 */
public class PaginationLinks implements Comparable<PaginationLinks> {
    private String next;

    public PaginationLinks() {
        super();
    }

    // Links
    public String getNext() {
        return this.next;
    }

    public void setNext(final String next) {
        this.next = next;
    }

    // Object
    @Override
    public int hashCode() {
        // 1 plus the hash of each link, a null link adding 0. Int overflow wraps silently.
        int hashCode = 1;
        // Example: next "a" gives 1 + 97 = 98, while a null next leaves the hash at 1.
        hashCode += (getNext() == null) ? 0 : getNext().hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality rests on compareTo returning 0 exactly when the links match, so equal objects
        // also share a hashCode; an instance of a subclass passes the instanceof test as well.
        return (o == this) || (o instanceof PaginationLinks) && (compareTo((PaginationLinks) o) == 0);
    }

    // Comparable
    public int compareTo(PaginationLinks o) {
        // A null argument sorts after this object instead of throwing.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        PaginationLinks that = o;

        // Next
        String thisNext = this.getNext();
        String thatNext = that.getNext();

        // The same instance, or null on both sides, counts as equal and the next link decides.
        // Otherwise a null link sorts first, and two set links compare in String order.
        if (thisNext != thatNext) {
            if (thisNext == null) {
                return -1;
            }
            if (thatNext == null) {
                return 1;
            }
            int result = thisNext.compareTo(thatNext);
            if (result != 0) {
                return result;
            }
        }

        return 0;
    }
}
