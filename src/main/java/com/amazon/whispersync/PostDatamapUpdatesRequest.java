/*
 * Request for posting datamap updates: a list of updated Datamap entries added on top of the
 * fields inherited from DatamapRequest. hashCode and compareTo handle the updates list first and
 * then defer to the parent. equals is true only for another instance of this class whose
 * comparison returns 0.
 */
package com.amazon.whispersync;

import java.util.List;

/**
 * Input structure of the post datamap updates operation.
 */
public class PostDatamapUpdatesRequest extends DatamapRequest
{

    private List<Datamap> updates;

    /**
     * @return Updated datamap entries.
     */
    public List<Datamap> getUpdates() {
        return this.updates;
    }

    /**
     * Updated datamap entries.
     * @param updates the datamap entries
     */
    public void setUpdates(List<Datamap> updates) {
        this.updates = updates;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hashCode = 1;
        // A null list adds 0 and an empty list adds 1, which is the List hash of no elements, so
        // the sums before scaling are 1 and 2.
        hashCode = hashCode + (getUpdates() == null ? 0 : getUpdates().hashCode());
        // Scaling by 31 before adding the parent hash gives 31 + super.hashCode() for null updates
        // and 62 + super.hashCode() for an empty list.
        hashCode = (31 * hashCode) + super.hashCode();
        return hashCode;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (obj instanceof PostDatamapUpdatesRequest) {
            PostDatamapUpdatesRequest other = (PostDatamapUpdatesRequest)obj;
            return (compareTo(other) == 0);
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(HttpRequest obj) {
        int result;
        if (obj == null) {
            result = -1;
        } else if (obj == this) {
            result = 0;
        } else {
            if (obj instanceof PostDatamapUpdatesRequest) {
                int value = 0;

                PostDatamapUpdatesRequest that = (PostDatamapUpdatesRequest)obj;

                Object thisUpdates = this.getUpdates();
                Object thatUpdates = that.getUpdates();
                // When exactly one list is null, that side orders first. Identical references skip
                // to the parent comparison.
                if (thisUpdates != thatUpdates) {
                    // so we know they're not both null
                    if (thisUpdates == null) { return -1; }
                    if (thatUpdates == null) { return 1; }

                    // Standard List classes are not Comparable, so unequal lists are ordered by
                    // their hash codes.
                    if (thisUpdates instanceof Comparable) {
                        value = ((Comparable)thisUpdates).compareTo(thatUpdates);
                        if (value != 0) { return value; }
                    } else if (!thisUpdates.equals(thatUpdates)) {
                        int thisCode = thisUpdates.hashCode();
                        int thatCode = thatUpdates.hashCode();
                        if (thisCode < thatCode) { return -1; }
                        if (thisCode > thatCode) { return 1; }
                    }
                }

                result = super.compareTo(that);
            } else {
                result = 1;
            }
        }
        return result;
    }

}
