/*
 * Holds the result of a getRecords call: a links object for paged collections and a map of records
 * keyed by ID, on top of the headers kept by HttpResponse. Both fields are plain references that
 * the accessors store and return without copying. equals is built on compareTo, which walks links,
 * then records, then the inherited headers, and stops at the first difference. hashCode mixes the
 * same three values.
 */
package com.amazon.whispersync;

import java.util.Map;

/**
 * Output structure of getRecords operation.
 */
public class GetRecordsResponse extends HttpResponse
{

    private BackwardCompatibleGetRecordsLinks links;
    private Map<String, Record> records;

    /**
     * @return Map that identifies URIs for paged collections.
     */
    public BackwardCompatibleGetRecordsLinks getLinks() {
        return this.links;
    }

    /**
     * Map that identifies URIs for paged collections.
     * @param links the URIs
     */
    public void setLinks(BackwardCompatibleGetRecordsLinks links) {
        this.links = links;
    }

    /**
     * @return Map of records by ID.
     */
    public Map<String, Record> getRecords() {
        return this.records;
    }

    /**
     * Map of records by ID.
     * @param records the records.
     */
    public void setRecords(Map<String, Record> records) {
        this.records = records;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hashCode = 1;
        // Field hashes are added, not multiplied; the sum is then scaled by 31 and the parent hash
        // is added. With every field and the headers null, the result is 31 * 1 + 1 = 32.
        hashCode = hashCode + (getLinks() == null ? 0 : getLinks().hashCode());
        hashCode = hashCode + (getRecords() == null ? 0 : getRecords().hashCode());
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
        if (obj instanceof GetRecordsResponse) {
            GetRecordsResponse other = (GetRecordsResponse)obj;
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
        if (obj == null) {
            result = -1;
        } else if (obj == this) {
            result = 0;
        } else {
            if (obj instanceof GetRecordsResponse) {
                int value = 0;

                GetRecordsResponse that = (GetRecordsResponse)obj;

                Object thisLinks = this.getLinks();
                Object thatLinks = that.getLinks();
                // Identical references, including both null, skip straight to the records. When
                // only one side is null, the null side orders first.
                if (thisLinks != thatLinks) {
                    // so we know they're not both null
                    if (thisLinks == null) { return -1; }
                    if (thatLinks == null) { return 1; }

                    // Whether the links object is Comparable is decided at run time. If it is not,
                    // unequal links are ordered by their hash codes.
                    if (thisLinks instanceof Comparable<?>) {
                        value = ((Comparable<BackwardCompatibleGetRecordsLinks>)thisLinks).compareTo((BackwardCompatibleGetRecordsLinks)thatLinks);
                        if (value != 0) { return value; }
                    } else if (!thisLinks.equals(thatLinks)) {
                        int thisCode = thisLinks.hashCode();
                        int thatCode = thatLinks.hashCode();
                        if (thisCode < thatCode) { return -1; }
                        if (thisCode > thatCode) { return 1; }
                    }
                }

                Object thisRecords = this.getRecords();
                Object thatRecords = that.getRecords();
                if (thisRecords != thatRecords) {
                    // so we know they're not both null
                    if (thisRecords == null) { return -1; }
                    if (thatRecords == null) { return 1; }

                    // The JDK's Map classes do not implement Comparable, so record maps usually go
                    // through the equals and hash-code branch.
                    if (thisRecords instanceof Comparable) {
                        value = ((Comparable)thisRecords).compareTo(thatRecords);
                        if (value != 0) { return value; }
                    } else if (!thisRecords.equals(thatRecords)) {
                        int thisCode = thisRecords.hashCode();
                        int thatCode = thatRecords.hashCode();
                        if (thisCode < thatCode) { return -1; }
                        if (thisCode > thatCode) { return 1; }
                    }
                }

                // The inherited headers are compared only when links and records show no
                // difference.
                result = super.compareTo(that);
            } else {
                // A response of another class makes this one compare as greater.
                result = 1;
            }
        }
        return result;
    }

}
