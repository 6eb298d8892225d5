/*
 * Holds one nullable link string and derives hashCode, equals and compareTo from it. equals
 * delegates to compareTo, so two instances are equal exactly when both directory strings are null
 * or they are equal in String order.
 */
package com.amazon.whispersync;

/**
 * Links returned by a dataset creation: "directory", the directory URI to use for the next
 * creation. Equality, hashing and ordering depend on that single string, which may be null.
 */
public class CreateDatasetLinks implements Comparable<CreateDatasetLinks> {
    private String directory;

    public CreateDatasetLinks() {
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
        // 1 plus the hash of each link, a null link adding 0. Int overflow wraps silently.
        int hashCode = 1;
        // Example: a null directory gives 1, and equal strings give equal hashes, which matches
        // equals.
        hashCode += (getDirectory() == null) ? 0 : getDirectory().hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        // Only the class of o is checked, so a subclass instance with the same directory is equal
        // too.
        return (o == this) || (o instanceof CreateDatasetLinks) && (compareTo((CreateDatasetLinks) o) == 0);
    }

    // Comparable
    public int compareTo(CreateDatasetLinks o) {
        // A null argument sorts after this object instead of throwing.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        CreateDatasetLinks that = o;

        // Directory
        String thisDirectory = this.getDirectory();
        String thatDirectory = that.getDirectory();

        // The same instance, or null on both sides, counts as equal and the next link decides.
        // Otherwise a null link sorts first, and two set links compare in String order.
        if (thisDirectory != thatDirectory) {
            if (thisDirectory == null) {
                return -1;
            }
            if (thatDirectory == null) {
                return 1;
            }
            // Example: "/a" against "/b" returns a negative number, so the instance holding "/a"
            // sorts first.
            int result = thisDirectory.compareTo(thatDirectory);
            if (result != 0) {
                return result;
            }
        }

        // Reached when the directories are both null, the same instance, or equal strings.
        return 0;
    }
}
