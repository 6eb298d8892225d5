/*
 * Stateless placeholder. hashCode always returns 1 and compareTo returns 0 for any non-null
 * argument, so any two FieldValues are equal.
 */
package com.amazon.whispersync;

/**
 * Value of one datamap field. No caller reads its members yet, so all values compare as equal.
 */
public class FieldValue implements Comparable<FieldValue> {
    public FieldValue() {
        super();
    }

    // Object
    @Override
    public int hashCode() {
        // No fields, so every instance hashes to 1.
        return 1;
    }

    @Override
    public boolean equals(final Object o) {
        // Equal to any FieldValue, subclass instances included, since compareTo reads nothing from
        // its argument past the null check.
        return (o == this) || (o instanceof FieldValue) && (compareTo((FieldValue) o) == 0);
    }

    // Comparable
    public int compareTo(FieldValue o) {
        // A null argument sorts after this object instead of throwing.
        if (o == null) {
            return -1;
        }

        // Nothing else to compare, so any two instances are equal.
        return 0;
    }
}
