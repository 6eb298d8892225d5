/*
 * An update response type that adds no state: hash, equality and order come from
 * GetUpdatesResponse, with a type check that limits field comparison to instances of this class.
 */
package com.amazon.whispersync;

public class GetChildrenUpdatesResponse extends GetUpdatesResponse {

    public GetChildrenUpdatesResponse() {
        super();
    }

    // Object
    @Override
    public int hashCode() {
        // Adds 31 to the parent's hash so it differs from the parent's value for the same state.
        return 31 + super.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof GetChildrenUpdatesResponse) && (compareTo((GetChildrenUpdatesResponse) o) == 0);
    }

    // Comparable
    @SuppressWarnings("unchecked")
    public int compareTo(HttpResponse o) {
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // A response of a different class gets result 1, and only a matching one is passed on to
        // GetUpdatesResponse's comparison.
        if (!(o instanceof GetChildrenUpdatesResponse)) {
            return 1;
        }

        return super.compareTo(o);
    }
}
