/*
 * Extends PaginationLinks with three nullable link strings: dataset, prev and future. hashCode
 * folds their summed hashes into the parent's. equals delegates to compareTo, which compares these
 * links in that order and hands a full tie to the parent's compareTo.
 */
package com.amazon.whispersync;

/**
 * Links of one records page: the pagination links plus "dataset" (the dataset's self URI), "prev"
 * (the previous page) and "future" (where records changed after the last page will be listed).
 * Ordering compares dataset, prev, future, then the parent links.
 */
public class GetRecordsLinks extends PaginationLinks {
    /**
     * Null until setDataset; it is the first link compared, so it decides the order whenever it
     * differs.
     */
    private String dataset;
    /**
     * prev and future are compared after dataset, in that order, and only break ties.
     */
    private String prev;
    private String future;

    public GetRecordsLinks() {
        super();
    }

    // Links
    public String getDataset() {
        return this.dataset;
    }

    public void setDataset(final String dataset) {
        this.dataset = dataset;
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
        // 1 plus the hash of each own link (a null link adds 0), times 31, plus the parent hash.
        int hashCode = 1;
        hashCode += (getDataset() == null) ? 0 : getDataset().hashCode();
        hashCode += (getPrev() == null) ? 0 : getPrev().hashCode();
        hashCode += (getFuture() == null) ? 0 : getFuture().hashCode();

        // Example: with all three links null the sum is 1, times 31 gives 31, so the hash is 31
        // plus the parent hash; equal links always give equal own parts.
        hashCode *= 31;
        hashCode += super.hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        // Subclass instances pass the instanceof check too, so equality rests on this class's
        // compareTo.
        return (o == this) || (o instanceof GetRecordsLinks) && (compareTo((GetRecordsLinks) o) == 0);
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
        if (!(o instanceof GetRecordsLinks)) {
            return 1;
        }

        // The instanceof check above guarantees that this cast succeeds.
        GetRecordsLinks that = (GetRecordsLinks) o;

        // Dataset
        String thisDataset = this.getDataset();
        String thatDataset = that.getDataset();

        // The same instance, or null on both sides, counts as equal and the next link decides.
        // Otherwise a null link sorts first, and two set links compare in String order.
        if (thisDataset != thatDataset) {
            if (thisDataset == null) {
                return -1;
            }
            if (thatDataset == null) {
                return 1;
            }
            // Example: dataset "/d/a" against "/d/b" returns a negative number, and prev, future
            // and the parent links are never read.
            int result = thisDataset.compareTo(thatDataset);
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
            // Reached only with equal datasets; a null prev sorts before any set prev.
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
            // The last of this class's own tie-breakers before the parent links.
            int result = thisFuture.compareTo(thatFuture);
            if (result != 0) {
                return result;
            }
        }

        // All three own links tied, so the parent's comparison of its links gives the final
        // result.
        return super.compareTo(o);
    }
}
