/*
 * Carries a map of records, a dataset and a links object, and adds all three to the base
 * notification's hashing, equality and ordering. compareTo checks records, then dataset, then
 * links, and returns at the first field that differs. It defers to the base class comparison of
 * inherited fields only when all three tie. equals is true when compareTo returns 0. hashCode sums
 * the three field hashes before mixing in the base hash.
 */
package com.amazon.whispersync.notification;

import com.amazon.whispersync.BackwardCompatibleGetRecordsLinks;
import com.amazon.whispersync.Dataset;
import com.amazon.whispersync.Record;

import java.util.Map;

/**
 * Set of Records has been updated within the given
 * Dataset. Includes PaginationLinks to the next page of
 * records updated.
 */

public class RecordsUpdatedNotification extends Notification {

    /**
     * First key in compareTo; a null map sorts before any non-null one.
     */
    private Map<String, Record> records;
    private Dataset dataset;
    /**
     * Last of this class's three keys in compareTo, consulted only when records and dataset tie.
     */
    private BackwardCompatibleGetRecordsLinks links;

    /**
     * Gets the set of updated records.
     *
     * @return the records
     */
    public Map<String, Record> getRecords() {
        return this.records;
    }

    /**
     * Sets the set of updated records.
     *
     * @param records the records
     */
    public void setRecords(final Map<String, Record> records) {
        this.records = records;
    }

    /**
     * Gets the updated Dataset.
     *
     * @return the dataset
     */
    public Dataset getDataset() {
        return this.dataset;
    }

    /**
     * Sets the updated Dataset.
     *
     * @param dataset the dataset
     */
    public void setDataset(final Dataset dataset) {
        this.dataset = dataset;
    }

    /**
     * Gets PaginationLinks to the next
     *  page of records updated.
     *
     * @return the links
     */
    public BackwardCompatibleGetRecordsLinks getLinks() {
        return this.links;
    }

    /**
     * Sets PaginationLinks to the next
     *  page of records updated.
     *
     * @param links the links
     */
    public void setLinks(final BackwardCompatibleGetRecordsLinks links) {
        this.links = links;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;

        // With records hashing to 5 and null dataset and links, the sum is 1 + 5 + 0 + 0 = 6, so
        // the method returns 186 plus the base hash; int overflow wraps silently.
        hashCode += (getRecords() == null ? 0 : getRecords().hashCode());
        hashCode += (getDataset() == null ? 0 : getDataset().hashCode());
        hashCode += (getLinks() == null ? 0 : getLinks().hashCode());

        return hashCode * 31 + super.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        boolean value = true;
        if (other != this) {
            if (other instanceof RecordsUpdatedNotification) {
                // Equality needs equal records, dataset and links, plus equal inherited fields.
                value = compareTo((RecordsUpdatedNotification) other) == 0;
            } else {
                value = false;
            }
        }

        return value;
    }
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public int compareTo(final Notification other) {
        Object c1;
        Object c2;
        int compareValue;

        // A null argument returns -1 instead of throwing.
        if (other == null) {
            return -1;
        } else if (other == this) {
            return 0;
        } else if (other instanceof RecordsUpdatedNotification) {
            final RecordsUpdatedNotification otherMember =
                (RecordsUpdatedNotification) other;

            c1 = getRecords();
            c2 = otherMember.getRecords();

            // Compare records
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
                    // Applies only when the records map itself implements Comparable; otherwise
                    // the branch below compares the maps with equals.
                    compareValue = ((Comparable) c1).compareTo(c2);

                    if (compareValue != 0) {
                        return compareValue;
                    }
                } else if (!c1.equals(c2)) {
                    // Two non-Comparable maps that are not equal are ordered by hashCode, smaller
                    // first; equal maps fall through to the dataset check.
                    final int c1HashCode = c1.hashCode();
                    final int c2HashCode = c2.hashCode();

                    if (c1HashCode < c2HashCode) {
                        return -1;
                    } else if (c1HashCode > c2HashCode) {
                        return 1;
                    }
                }
            }

            c1 = getDataset();
            c2 = otherMember.getDataset();

            // Compare dataset
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
                    // The dataset follows the same rule: its own compareTo when it is Comparable,
                    // otherwise equals and then hashCode order.
                    compareValue = ((Comparable) c1).compareTo(c2);

                    if (compareValue != 0) {
                        return compareValue;
                    }
                } else if (!c1.equals(c2)) {
                    final int c1HashCode = c1.hashCode();
                    final int c2HashCode = c2.hashCode();

                    if (c1HashCode < c2HashCode) {
                        return -1;
                    } else if (c1HashCode > c2HashCode) {
                        return 1;
                    }
                }
            }

            c1 = getLinks();
            c2 = otherMember.getLinks();

            // Compare links
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
                    // Links are compared the same way, and a null links value sorts first.
                    compareValue = ((Comparable) c1).compareTo(c2);

                    if (compareValue != 0) {
                        return compareValue;
                    }
                } else if (!c1.equals(c2)) {
                    final int c1HashCode = c1.hashCode();
                    final int c2HashCode = c2.hashCode();

                    if (c1HashCode < c2HashCode) {
                        return -1;
                    } else if (c1HashCode > c2HashCode) {
                        return 1;
                    }
                }
            }
        } else {
            // A Notification of any other subtype makes this one compare as greater.
            return 1;
        }
        // Reached only after all three fields tie, so the inherited fields settle the order.
        return super.compareTo(other);
    }
}
