/*
 * Extends PaginationLinks with two nullable link strings, updates and subscription. hashCode folds
 * their hashes into the parent's. equals delegates to compareTo, which compares these two links
 * first and passes ties to the parent's compareTo.
 */
package com.amazon.whispersync;

/**
 * Links of one directory page: the pagination links plus "updates", the URI that lists the
 * datasets changed since this page, and "subscription", where a directory subscription is posted.
 * Ordering compares updates, subscription, then the parent links.
 */
public class GetDirectoryLinks extends PaginationLinks {
    /**
     * Null until setUpdates; it is the first link compared, so it decides the order when the two
     * differ.
     */
    private String updates;
    /**
     * Null until setSubscription; it is compared only when the updates links tie.
     */
    private String subscription;

    public GetDirectoryLinks() {
        super();
    }

    // Links
    public String getUpdates() {
        return this.updates;
    }

    public void setUpdates(final String updates) {
        this.updates = updates;
    }

    public String getSubscription() {
        return this.subscription;
    }

    public void setSubscription(final String subscription) {
        this.subscription = subscription;
    }

    // Object
    @Override
    public int hashCode() {
        // 1 plus the hash of each own link (a null link adds 0), times 31, plus the parent hash.
        int hashCode = 1;
        hashCode += (getUpdates() == null) ? 0 : getUpdates().hashCode();
        hashCode += (getSubscription() == null) ? 0 : getSubscription().hashCode();

        // Example: with both links null the sum is 1, times 31 gives 31, so the hash is 31 plus
        // the parent hash.
        hashCode *= 31;
        hashCode += super.hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        // A subclass instance also passes this check, so a GetDirectoryLinks equals a subclass
        // instance here whenever all compared links tie.
        return (o == this) || (o instanceof GetDirectoryLinks) && (compareTo((GetDirectoryLinks) o) == 0);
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
        if (!(o instanceof GetDirectoryLinks)) {
            return 1;
        }

        // The instanceof check above guarantees that this cast succeeds.
        GetDirectoryLinks that = (GetDirectoryLinks) o;

        // Updates
        String thisUpdates = this.getUpdates();
        String thatUpdates = that.getUpdates();

        // The same instance, or null on both sides, counts as equal and the next link decides.
        // Otherwise a null link sorts first, and two set links compare in String order.
        if (thisUpdates != thatUpdates) {
            if (thisUpdates == null) {
                return -1;
            }
            if (thatUpdates == null) {
                return 1;
            }
            // Example: updates "/u?since=1" against "/u?since=2" returns a negative number without
            // reading subscription.
            int result = thisUpdates.compareTo(thatUpdates);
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
            // Reached only when the updates links tie.
            int result = thisSubscription.compareTo(thatSubscription);
            if (result != 0) {
                return result;
            }
        }

        // Both own links tied, so the parent's comparison of its links gives the final result.
        return super.compareTo(o);
    }
}
