/*
 * Request for the getSelfUpdates operation with no fields of its own; its hash, equality and
 * ordering wrap those of DatamapRequest. equals returns true only for another
 * GetSelfUpdatesRequest, or a subclass, for which compareTo yields 0.
 */
package com.amazon.whispersync;

/**
 * Input structure of getSelfUpdates operation.
 */
public class GetSelfUpdatesRequest extends DatamapRequest
{

    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hashCode = 1;
        // With no own fields the hash is 31 + super.hashCode(); for example, a parent hash of 5
        // gives 36.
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
        if (obj instanceof GetSelfUpdatesRequest) {
            GetSelfUpdatesRequest other = (GetSelfUpdatesRequest)obj;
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
            // A null argument gets -1 instead of an exception.
            result = -1;
        } else if (obj == this) {
            result = 0;
        } else {
            if (obj instanceof GetSelfUpdatesRequest) {
                result = super.compareTo(obj);
            } else {
                // This request orders after any request of a different class, whatever the
                // inherited fields hold.
                result = 1;
            }
        }
        return result;
    }

}
