/*
 * A datamap request type with no fields of its own; its hash adds a constant to the parent's, and
 * it compares by parent fields only against instances of the same class.
 */
package com.amazon.whispersync;

public class GetDescendentsUpdatesRequest extends DatamapRequest {

    public GetDescendentsUpdatesRequest() {
        super();
    }

    // Object
    @Override
    public int hashCode() {
        // The 31 offset distinguishes this hash from the parent's hash for identical fields.
        return 31 + super.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof GetDescendentsUpdatesRequest) && (compareTo((GetDescendentsUpdatesRequest) o) == 0);
    }

    // Comparable
    @Override
    public int compareTo(HttpRequest o) {
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // A non-GetDescendentsUpdatesRequest argument returns 1, so the parent comparison runs
        // only between instances of this class.
        if (!(o instanceof GetDescendentsUpdatesRequest)) {
            return 1;
        }

        return super.compareTo(o);
    }
}
