package com.amazon.whispersync;

import java.util.List;

/**
 * Output structure of getSelfUpdates operation.
 */
public class GetSelfUpdatesResponse extends HttpResponse
{

    private List<Datamap> updates;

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
        // With no updates and no headers the hash is (1 + 0) * 31 + 1 = 32.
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
        if (obj instanceof GetSelfUpdatesResponse) {
            GetSelfUpdatesResponse other = (GetSelfUpdatesResponse)obj;
            // Equal exactly when compareTo returns 0, so the rules there also define equality.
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
            if (obj instanceof GetSelfUpdatesResponse) {
                int value = 0;

                GetSelfUpdatesResponse that = (GetSelfUpdatesResponse)obj;

                Object thisUpdates = this.getUpdates();
                Object thatUpdates = that.getUpdates();
                // The same reference, including both null, counts as a match. Otherwise a null
                // list sorts before a set one.
                if (thisUpdates != thatUpdates) {
                    // so we know they're not both null
                    if (thisUpdates == null) { return -1; }
                    if (thatUpdates == null) { return 1; }

                    // The java.util lists are not Comparable, so updates usually go through equals
                    // and then hash code. Unequal lists with the same hash fall through to the
                    // headers.
                    if (thisUpdates instanceof Comparable<?>) {
                        value = ((Comparable<List<Datamap>>)thisUpdates).compareTo((List<Datamap>)thatUpdates);
                        if (value != 0) { return value; }
                    } else if (!thisUpdates.equals(thatUpdates)) {
                        int thisCode = thisUpdates.hashCode();
                        int thatCode = thatUpdates.hashCode();
                        if (thisCode < thatCode) { return -1; }
                        if (thisCode > thatCode) { return 1; }
                    }
                }

                // Updates are compared before the inherited headers.
                result = super.compareTo(that);
            } else {
                result = 1;
            }
        }
        return result;
    }

}
