/*
 * Holds one directory string and derives equality, hashing and ordering from that single value.
 * equals delegates to compareTo, so two instances are equal exactly when their directories are
 * both null or compare as equal strings, and hashCode is built from the same field so it stays
 * consistent with equals.
 */
package com.amazon.whispersync;

public class DeleteDirectoryLinks implements Comparable<DeleteDirectoryLinks> {
    private String directory;

    public DeleteDirectoryLinks() {
        super();
    }

    // Links
    public String getDirectory() {
        return this.directory;
    }

    public void setDirectory(final String directory) {
        this.directory = directory;
    }

    // Object
    @Override
    public int hashCode() {
        // The hash is 1 plus the directory's hash, or just 1 when the directory is null; for
        // example, a directory of "a" gives 1 + 97 = 98.
        return 1 + ((getDirectory() == null) ? 0 : getDirectory().hashCode());
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof DeleteDirectoryLinks) && (compareTo((DeleteDirectoryLinks) o) == 0);
    }

    // Comparable
    @SuppressWarnings("unchecked")
    public int compareTo(DeleteDirectoryLinks o) {
        // A null argument sorts after this instance (result -1) instead of throwing.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        DeleteDirectoryLinks that = o;

        // Directory
        String thisDirectory = this.getDirectory();
        String thatDirectory = that.getDirectory();

        // The reference check lets both-null or the same String instance fall through to 0; past
        // it, a null directory sorts before any non-null one.
        if (thisDirectory != thatDirectory) {
            if (thisDirectory == null) {
                return -1;
            }
            if (thatDirectory == null) {
                return 1;
            }

            // Two non-null directories are ordered by String.compareTo, lexicographically by
            // UTF-16 code units, and a tie falls through to 0.
            if (thisDirectory instanceof Comparable) {
                int result = thisDirectory.compareTo(thatDirectory);
                if (result != 0) {
                    return result;
                }
            } else if (!thisDirectory.equals(thatDirectory)) {
                int thisHashcode = thisDirectory.hashCode();
                int thatHashcode = thatDirectory.hashCode();
                if (thisHashcode < thatHashcode) {
                    return -1;
                }
                if (thisHashcode > thatHashcode) {
                    return 1;
                }
            }
        }

        return 0;
    }
}
