/*
 * Adds an optional DeleteDirectoryLinks value on top of the HttpResponse state. hashCode, equals
 * and compareTo each handle the links first and then defer to the parent. equals is compareTo
 * returning 0, so ordering and equality agree. A response of any other HttpResponse type is never
 * compared field by field.
 */
package com.amazon.whispersync;

public class DeleteDirectoryResponse extends HttpResponse {
    private DeleteDirectoryLinks links;

    public DeleteDirectoryResponse() {
        super();
    }

    // Links
    public DeleteDirectoryLinks getLinks() {
        return this.links;
    }

    public void setLinks(final DeleteDirectoryLinks links) {
        this.links = links;
    }

    // Object
    @Override
    public int hashCode() {
        int hashCode = 1;

        // Links
        hashCode += (getLinks() == null) ? 0 : getLinks().hashCode();

        // The result is (1 + links hash) * 31 + parent hash. With null links this is 31 + parent
        // hash, and int overflow wraps silently.
        hashCode *= 31;
        hashCode += super.hashCode();

        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof DeleteDirectoryResponse) && (compareTo((DeleteDirectoryResponse) o) == 0);
    }

    // Comparable
    @SuppressWarnings("unchecked")
    public int compareTo(HttpResponse o) {
        // A null argument yields -1 rather than an exception.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // A response of any other type gets result 1 without its fields being read.
        if (!(o instanceof DeleteDirectoryResponse)) {
            return 1;
        }

        DeleteDirectoryResponse that = (DeleteDirectoryResponse) o;

        // Links
        DeleteDirectoryLinks thisLinks = this.getLinks();
        DeleteDirectoryLinks thatLinks = that.getLinks();

        // Null links sort before non-null ones. Otherwise DeleteDirectoryLinks.compareTo decides,
        // which orders by directory string.
        if (thisLinks != thatLinks) {
            if (thisLinks == null) {
                return -1;
            }
            if (thatLinks == null) {
                return 1;
            }

            if (thisLinks instanceof Comparable) {
                int result = thisLinks.compareTo(thatLinks);
                if (result != 0) {
                    return result;
                }
            } else if (!thisLinks.equals(thatLinks)) {
                int thisHashcode = thisLinks.hashCode();
                int thatHashcode = thatLinks.hashCode();
                if (thisHashcode < thatHashcode) {
                    return -1;
                }
                if (thisHashcode > thatHashcode) {
                    return 1;
                }
            }
        }

        // This is reached only when the links tie, so the parent's fields break the tie.
        return super.compareTo(o);
    }
}
