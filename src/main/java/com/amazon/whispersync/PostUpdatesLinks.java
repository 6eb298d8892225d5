/*
 * Bean holding three link strings returned after posting record updates, with hashCode, equals and
 * compareTo all built from the same fields. compareTo orders by directory, then records, then
 * dataset, and stops at the first field that differs. equals is compareTo returning 0, and
 * hashCode sums the same three fields, so equal objects hash alike.
 */
package com.amazon.whispersync;

/**
 * Links returned with posted record updates: "directory" (the directory URI to use next),
 * "records" (where the next batch of updates goes) and "dataset" (the dataset's self URI). Ordering
 * compares them in that order.
 */
public class PostUpdatesLinks implements Comparable<PostUpdatesLinks> {
    private String directory;
    private String records;
    private String dataset;

    public PostUpdatesLinks() {
        super();
    }

    // Links
    public String getDirectory() {
        return this.directory;
    }

    public void setDirectory(final String directory) {
        this.directory = directory;
    }

    public String getRecords() {
        return this.records;
    }

    public void setRecords(final String records) {
        this.records = records;
    }

    public String getDataset() {
        return this.dataset;
    }

    public void setDataset(final String dataset) {
        this.dataset = dataset;
    }

    // Object
    @Override
    public int hashCode() {
        // 1 plus the hash of each link, a null link adding 0. Int overflow wraps silently.
        int hashCode = 1;
        // The hashes are summed, so moving a value between fields keeps the hash: directory "a"
        // with records "b" and directory "b" with records "a" both give 1 + 97 + 98 = 196 when
        // dataset is null.
        hashCode += (getDirectory() == null) ? 0 : getDirectory().hashCode();
        hashCode += (getRecords() == null) ? 0 : getRecords().hashCode();
        hashCode += (getDataset() == null) ? 0 : getDataset().hashCode();
        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        // All three links must match, since compareTo returns 0 only after every field check has
        // passed.
        return (o == this) || (o instanceof PostUpdatesLinks) && (compareTo((PostUpdatesLinks) o) == 0);
    }

    // Comparable
    public int compareTo(PostUpdatesLinks o) {
        // A null argument sorts after this object instead of throwing.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        PostUpdatesLinks that = o;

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
            // Example: directories "a" and "b" give a negative result here, and records and
            // dataset are never read.
            int result = thisDirectory.compareTo(thatDirectory);
            if (result != 0) {
                return result;
            }
        }

        // Records
        String thisRecords = this.getRecords();
        String thatRecords = that.getRecords();
        // Reached only when the directories match; the same null-first rule applies as for the
        // directory.
        if (thisRecords != thatRecords) {
            if (thisRecords == null) {
                return -1;
            }
            if (thatRecords == null) {
                return 1;
            }
            int result = thisRecords.compareTo(thatRecords);
            if (result != 0) {
                return result;
            }
        }

        // Dataset
        String thisDataset = this.getDataset();
        String thatDataset = that.getDataset();
        // Last tie-breaker; falling through all three checks means every link matches.
        if (thisDataset != thatDataset) {
            if (thisDataset == null) {
                return -1;
            }
            if (thatDataset == null) {
                return 1;
            }
            int result = thisDataset.compareTo(thatDataset);
            if (result != 0) {
                return result;
            }
        }

        return 0;
    }
}
