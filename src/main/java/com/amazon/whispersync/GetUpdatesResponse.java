package com.amazon.whispersync;

import java.util.List;

/**
 * Output structure of getUpdates operation.
 */
public class GetUpdatesResponse extends HttpResponse
{

    private GetDatamapUpdatesLinks links;
    private List<Datamap> updates;

    /**
     * @return Map that identifies URIs for paged collections.
     */
    public GetDatamapUpdatesLinks getLinks() {
        return this.links;
    }

    /**
     * Map that identifies URIs for paged collections.
     * @param links the URIs
     */
    public void setLinks(GetDatamapUpdatesLinks links) {
        this.links = links;
    }

    /**
     * @return List of updates since last sync. Includes all entries which are updated, deleted or restored since last sync
     */
    public List<Datamap> getUpdates() {
        return this.updates;
    }

    /**
     * List of updates since last sync. Includes all entries which are updated, deleted or restored since last sync
     * @param updates the updates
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
        // Field hashes are summed, then combined with the parent's hash. With nothing set, this
        // gives 31 * 1 + 1 = 32.
        hashCode = hashCode + (getLinks() == null ? 0 : getLinks().hashCode());
        hashCode = hashCode + (getUpdates() == null ? 0 : getUpdates().hashCode());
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
        if (obj instanceof GetUpdatesResponse) {
            GetUpdatesResponse other = (GetUpdatesResponse)obj;
            // Equality is whatever compareTo calls 0, so changing the field order there also
            // changes equals.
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
    public int compareTo(HttpResponse obj) {
        int result;
        // A null argument sorts after this object.
        if (obj == null) {
            result = -1;
        } else if (obj == this) {
            result = 0;
        } else {
            if (obj instanceof GetUpdatesResponse) {
                int value = 0;

                GetUpdatesResponse that = (GetUpdatesResponse)obj;

                Object thisLinks = this.getLinks();
                Object thatLinks = that.getLinks();
                // The same reference, including both null, skips to the next field. Otherwise a
                // null links value sorts before a set one.
                if (thisLinks != thatLinks) {
                    // so we know they're not both null
                    if (thisLinks == null) { return -1; }
                    if (thatLinks == null) { return 1; }

                    if (thisLinks instanceof Comparable<?>) {
                        value = ((Comparable<GetDatamapUpdatesLinks>)thisLinks).compareTo((GetDatamapUpdatesLinks)thatLinks);
                        if (value != 0) { return value; }
                    } else if (!thisLinks.equals(thatLinks)) {
                        int thisCode = thisLinks.hashCode();
                        int thatCode = thatLinks.hashCode();
                        if (thisCode < thatCode) { return -1; }
                        if (thisCode > thatCode) { return 1; }
                    }
                }

                Object thisUpdates = this.getUpdates();
                Object thatUpdates = that.getUpdates();
                if (thisUpdates != thatUpdates) {
                    // so we know they're not both null
                    if (thisUpdates == null) { return -1; }
                    if (thatUpdates == null) { return 1; }

                    // The java.util lists are not Comparable, so updates normally take the equals
                    // and hash-code path below.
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

                // Links are compared first, then updates, then the inherited headers, and the
                // first difference sets the sign.
                result = super.compareTo(that);
            } else {
                result = 1;
            }
        }
        return result;
    }

}
