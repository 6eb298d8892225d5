/*
 * Holds one directory string and defines equality, hashing and ordering from it alone. Because
 * equals is compareTo returning 0 and hashCode uses the same field, instances work consistently as
 * keys in hash-based and sorted collections while the directory is not changed.
 */
package com.amazon.whispersync;

public class DirectoryRequestLinks implements Comparable<DirectoryRequestLinks> {
    private String directory;

    public DirectoryRequestLinks() {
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
        // The hash is 1 plus the directory's hash, with null counting as 0; for example, a
        // directory of "b" gives 1 + 98 = 99.
        return 1 + ((getDirectory() == null) ? 0 : getDirectory().hashCode());
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof DirectoryRequestLinks) && (compareTo((DirectoryRequestLinks) o) == 0);
    }

    // Comparable
    @SuppressWarnings("unchecked")
    public int compareTo(DirectoryRequestLinks o) {
        // Comparing against null returns -1 instead of throwing.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        DirectoryRequestLinks that = o;

        // Directory
        String thisDirectory = this.getDirectory();
        String thatDirectory = that.getDirectory();

        // Identical references, including both null, skip to 0. Otherwise the side whose directory
        // is null sorts first.
        if (thisDirectory != thatDirectory) {
            if (thisDirectory == null) {
                return -1;
            }
            if (thatDirectory == null) {
                return 1;
            }

            // Non-null directories follow String.compareTo's lexicographic order, and equal text
            // returns 0.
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
