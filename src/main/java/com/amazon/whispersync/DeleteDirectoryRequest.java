/*
 * A request type with no fields of its own, so its hash and order come from the parent class, with
 * a type check so that only instances of this exact class are compared field by field.
 */
package com.amazon.whispersync;

public class DeleteDirectoryRequest extends CustomerRequest {

    public DeleteDirectoryRequest() {
        super();
    }

    // Object
    @Override
    public int hashCode() {
        // Adding 31 keeps this hash apart from the parent's hash for the same state.
        return 31 + super.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof DeleteDirectoryRequest) && (compareTo((DeleteDirectoryRequest) o) == 0);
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

        // Any other HttpRequest type gets result 1; only an instance of this class reaches the
        // parent's comparison.
        if (!(o instanceof DeleteDirectoryRequest)) {
            return 1;
        }

        return super.compareTo(o);
    }
}
