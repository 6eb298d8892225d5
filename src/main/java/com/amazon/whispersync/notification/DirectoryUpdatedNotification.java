/*
 * Carries a single namespace string and adds it to the base notification's hashing, equality and
 * ordering. compareTo orders by namespace first and defers to the base class comparison only when
 * the namespaces are equal. equals returns true when compareTo yields 0.
 */
package com.amazon.whispersync.notification;

/**
 * Metadata Directory has been updated within the given namespace.
 */
public class DirectoryUpdatedNotification extends Notification {

    /**
     * Namespace of the directory.
     */
    private String namespace;

    /**
     * Gets namespace of the directory.
     *
     * @return the namespace
     */
    public String getNamespace() {
        return this.namespace;
    }

    /**
     * Sets namespace of the directory.
     *
     * @param namespace the namespace
     */
    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        // With a null namespace the sum stays 1, so hashCode returns 31 plus the base hash.
        hashCode += (getNamespace() == null ? 0 : getNamespace()
            .hashCode());

        return hashCode * 31 + super.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        boolean value = true;
        if (other != this) {
            if (other instanceof DirectoryUpdatedNotification) {
                // Equality therefore requires an equal namespace and equal inherited fields.
                value = compareTo((DirectoryUpdatedNotification) other) == 0;
            } else {
                value = false;
            }
        }

        return value;
    }
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public int compareTo(final Notification other) {
        Comparable c1;
        Comparable c2;
        int compareValue;

        // A null argument returns -1, and the same reference returns 0 without comparing any
        // fields.
        if (other == null) {
            return -1;
        } else if (other == this) {
            return 0;
        } else if (other instanceof DirectoryUpdatedNotification) {
            final DirectoryUpdatedNotification otherMember =
                (DirectoryUpdatedNotification) other;

            c1 = getNamespace();
            c2 = otherMember.getNamespace();

            // Compare namespace
            if (c1 != c2) {
                if (c1 == null) {
                    return -1;
                } else if (c2 == null) {
                    return 1;
                } else if (c1 instanceof Comparable) {
                    // The namespace is a String, so this is a lexicographic comparison: "a"
                    // against "b" returns a negative value and ends the comparison.
                    compareValue = c1.compareTo(c2);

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
            // Any other Notification subtype makes this one compare as greater.
            return 1;
        }
        // Reached only when both namespaces are null, the same object or equal.
        return super.compareTo(other);
    }
}
