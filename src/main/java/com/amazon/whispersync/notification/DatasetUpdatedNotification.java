/*
 * Holds a dataset and an action string, and adds both to the base notification's hashing, equality
 * and ordering. equals is built on compareTo, so two instances are equal only when compareTo
 * returns 0. compareTo orders by dataset first, then by action. Only when both tie does it hand
 * off to the base class comparison of the inherited fields.
 */
package com.amazon.whispersync.notification;

import com.amazon.whispersync.Dataset;

/**
 * Notifies that the state of a dataset was updated.
 */

public class DatasetUpdatedNotification extends Notification {

    /**
     * First key in compareTo; a null dataset sorts before any non-null one.
     */
    private Dataset dataset;

    private String action;

    /**
     * Gets updated dataset.
     *
     * @return the dataset
     */
    public Dataset getDataset() {
        return dataset;
    }

    /**
     * Sets updated dataset.
     *
     * @param dataset the dataset
     */
    public void setDataset(final Dataset dataset) {
        this.dataset = dataset;
    }

    /**
     * Gets the action that resulted in this notification.
     *
     * @return the action
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets the action that resulted in this notification.
     *
     * @param action the action
     */
    public void setAction(final String action) {
        this.action = action;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // Null fields add 0, so with both fields null the sum stays 1 and the method returns 31
        // plus the base hash; int overflow wraps silently.
        hashCode += (getDataset() == null ? 0 : getDataset().hashCode());

        hashCode += (getAction() == null ? 0 : getAction().hashCode());

        return hashCode * 31 + super.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        boolean value = true;
        if (other != this) {
            if (other instanceof DatasetUpdatedNotification) {
                value = compareTo((DatasetUpdatedNotification) other) == 0;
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

        // A null argument returns -1 rather than throwing, so this instance sorts first.
        if (other == null) {
            return -1;
        } else if (other == this) {
            return 0;
        } else if (other instanceof DatasetUpdatedNotification) {
            final DatasetUpdatedNotification otherMember =
                (DatasetUpdatedNotification) other;

            c1 = getDataset();
            c2 = otherMember.getDataset();

            // Compare dataset
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
                    // Used when the dataset implements Comparable; a nonzero result decides the
                    // order, and 0 falls through to the action check.
                    compareValue = ((Comparable) c1).compareTo(c2);

                    if (compareValue != 0) {
                        return compareValue;
                    }
                } else if (!c1.equals(c2)) {
                    // A non-Comparable dataset that is not equal to the other is ordered by
                    // hashCode, smaller first; equal datasets fall through to the action check.
                    final int c1HashCode = c1.hashCode();
                    final int c2HashCode = c2.hashCode();

                    if (c1HashCode < c2HashCode) {
                        return -1;
                    } else if (c1HashCode > c2HashCode) {
                        return 1;
                    }
                }
            }

            c1 = getAction();
            c2 = otherMember.getAction();

            // Compare action
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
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
            // Any Notification that is not a DatasetUpdatedNotification makes this one compare as
            // greater.
            return 1;
        }
        // Reached only when dataset and action both tie, so the inherited fields decide the order.
        return super.compareTo(other);
    }
}
