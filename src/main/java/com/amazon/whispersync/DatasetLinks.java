/*
 * Holds six nullable link strings from a dataset response, read and written through plain getters
 * and setters. hashCode adds up their hashes. equals delegates to compareTo, which walks the links
 * in the order self, records, subscription, next, prev, future and returns at the first that
 * differs. Two instances are equal exactly when every pair of links is either both null or equal
 * strings.
 */
package com.amazon.whispersync;

/**
 * Links of one dataset: "self" (the dataset, also its DELETE target), "records" (first records page
 * and the target of record updates), "subscription" (dataset subscription), and, for records embedded in
 * a directory page, the paging links "next", "prev" and "future". Ordering compares them in that order.
 */
public class DatasetLinks implements Comparable<DatasetLinks> {
    /**
     * Null until setSelf; it is the first link compared, so it decides the order whenever the two
     * self links differ.
     */
    private String self;
    private String records;
    private String subscription;
    /**
     * The paging links are compared after self, records and subscription, so they only break ties.
     */
    private String next;
    private String prev;
    private String future;

    public DatasetLinks() {
        super();
    }

    // Links
    public String getSelf() {
        return this.self;
    }

    public void setSelf(final String self) {
        this.self = self;
    }

    public String getRecords() {
        return this.records;
    }

    public void setRecords(final String records) {
        this.records = records;
    }

    public String getSubscription() {
        return this.subscription;
    }

    public void setSubscription(final String subscription) {
        this.subscription = subscription;
    }

    public String getNext() {
        return this.next;
    }

    public void setNext(final String next) {
        this.next = next;
    }

    public String getPrev() {
        return this.prev;
    }

    public void setPrev(final String prev) {
        this.prev = prev;
    }

    public String getFuture() {
        return this.future;
    }

    public void setFuture(final String future) {
        this.future = future;
    }

    // Object
    @Override
    public int hashCode() {
        // 1 plus the hash of each link, a null link adding 0. Int overflow wraps silently.
        int hashCode = 1;
        // Summing makes the hash blind to which link holds a value: self "x" with records null
        // hashes the same as records "x" with self null.
        hashCode += (getSelf() == null) ? 0 : getSelf().hashCode();
        hashCode += (getRecords() == null) ? 0 : getRecords().hashCode();
        hashCode += (getSubscription() == null) ? 0 : getSubscription().hashCode();
        hashCode += (getNext() == null) ? 0 : getNext().hashCode();
        hashCode += (getPrev() == null) ? 0 : getPrev().hashCode();
        hashCode += (getFuture() == null) ? 0 : getFuture().hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        // Subclass instances pass the instanceof check, so equality rests wholly on compareTo.
        return (o == this) || (o instanceof DatasetLinks) && (compareTo((DatasetLinks) o) == 0);
    }

    // Comparable
    public int compareTo(DatasetLinks o) {
        // A null argument sorts after this object instead of throwing.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // Every link from here on is a plain String compared with String.compareTo, so the order
        // is case-sensitive and follows UTF-16 code units.
        DatasetLinks that = o;

        // Self
        String thisSelf = this.getSelf();
        String thatSelf = that.getSelf();

        // The same instance, or null on both sides, counts as equal and the next link decides.
        // Otherwise a null link sorts first, and two set links compare in String order.
        if (thisSelf != thatSelf) {
            if (thisSelf == null) {
                return -1;
            }
            if (thatSelf == null) {
                return 1;
            }
            // Example: self "/d/1" against "/d/2" returns a negative number at once, and the other
            // five links are never read.
            int result = thisSelf.compareTo(thatSelf);
            if (result != 0) {
                return result;
            }
        }

        // Records
        String thisRecords = this.getRecords();
        String thatRecords = that.getRecords();
        if (thisRecords != thatRecords) {
            if (thisRecords == null) {
                return -1;
            }
            if (thatRecords == null) {
                return 1;
            }
            // Reached only when the self links tie; a set records link sorts after a null one
            // through the checks above.
            int result = thisRecords.compareTo(thatRecords);
            if (result != 0) {
                return result;
            }
        }

        // Subscription
        String thisSubscription = this.getSubscription();
        String thatSubscription = that.getSubscription();
        if (thisSubscription != thatSubscription) {
            if (thisSubscription == null) {
                return -1;
            }
            if (thatSubscription == null) {
                return 1;
            }
            // Subscription decides only when self and records both tie.
            int result = thisSubscription.compareTo(thatSubscription);
            if (result != 0) {
                return result;
            }
        }

        // Next
        String thisNext = this.getNext();
        String thatNext = that.getNext();
        if (thisNext != thatNext) {
            if (thisNext == null) {
                return -1;
            }
            if (thatNext == null) {
                return 1;
            }
            // next, prev and future break ties among datasets that have the same self, records and
            // subscription links.
            int result = thisNext.compareTo(thatNext);
            if (result != 0) {
                return result;
            }
        }

        // Prev
        String thisPrev = this.getPrev();
        String thatPrev = that.getPrev();
        if (thisPrev != thatPrev) {
            if (thisPrev == null) {
                return -1;
            }
            if (thatPrev == null) {
                return 1;
            }
            // A null prev sorts first, so a page with no previous link comes before one that has
            // it when all earlier links match.
            int result = thisPrev.compareTo(thatPrev);
            if (result != 0) {
                return result;
            }
        }

        // Future
        String thisFuture = this.getFuture();
        String thatFuture = that.getFuture();
        if (thisFuture != thatFuture) {
            if (thisFuture == null) {
                return -1;
            }
            if (thatFuture == null) {
                return 1;
            }
            // future is the last tie-breaker, and a difference here alone decides.
            int result = thisFuture.compareTo(thatFuture);
            if (result != 0) {
                return result;
            }
        }

        // All six links tied, so the instances are equal and also hash the same through hashCode
        // above.
        return 0;
    }
}
