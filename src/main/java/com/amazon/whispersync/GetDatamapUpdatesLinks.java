/*
 * Extends the pagination links with one more link string, all. Hashing, equality and ordering
 * handle all first and then defer to DatamapPaginationLinks. An instance of any other
 * DatamapPaginationLinks type never reaches the field comparison.
 */
package com.amazon.whispersync;

public class GetDatamapUpdatesLinks extends DatamapPaginationLinks {
    private String all;

    public GetDatamapUpdatesLinks() {
        super();
    }

    // Links
    public String getAll() {
        return this.all;
    }

    public void setAll(final String all) {
        this.all = all;
    }

    // Object
    @Override
    public int hashCode() {
        // The result is (1 + all's hash) * 31 + parent hash, with null counting as 0; for example,
        // all = "a" gives 98 * 31 = 3038 plus the parent hash.
        int hashCode = 1;

        // All
        hashCode += (getAll() == null) ? 0 : getAll().hashCode();

        hashCode *= 31;
        hashCode += super.hashCode();

        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof GetDatamapUpdatesLinks) && (compareTo((GetDatamapUpdatesLinks) o) == 0);
    }

    // Comparable
    @SuppressWarnings("unchecked")
    public int compareTo(DatamapPaginationLinks o) {
        // A null argument returns -1.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // Any other pagination-links type yields 1.
        if (!(o instanceof GetDatamapUpdatesLinks)) {
            return 1;
        }

        GetDatamapUpdatesLinks that = (GetDatamapUpdatesLinks) o;

        // All
        String thisAll = this.getAll();
        String thatAll = that.getAll();

        // A null all sorts first, and non-null values compare lexicographically via
        // String.compareTo. Only a tie falls through to the parent's links.
        if (thisAll != thatAll) {
            if (thisAll == null) {
                return -1;
            }
            if (thatAll == null) {
                return 1;
            }

            if (thisAll instanceof Comparable) {
                int result = thisAll.compareTo(thatAll);
                if (result != 0) {
                    return result;
                }
            } else if (!thisAll.equals(thatAll)) {
                int thisHashcode = thisAll.hashCode();
                int thatHashcode = thatAll.hashCode();
                if (thisHashcode < thatHashcode) {
                    return -1;
                }
                if (thisHashcode > thatHashcode) {
                    return 1;
                }
            }
        }

        // This is reached only when all ties, so the parent's link fields decide the order.
        return super.compareTo(o);
    }
}
