/*
 * Adds an optional Dataset value on top of the HttpResponse state. hashCode, equals and compareTo
 * handle the dataset first and then the parent's state. Equality is compareTo returning 0, and a
 * response of any other type is not compared by fields.
 */
package com.amazon.whispersync;

public class GetDatasetResponse extends HttpResponse {
    private Dataset dataset;

    public GetDatasetResponse() {
        super();
    }

    // Dataset
    public Dataset getDataset() {
        return this.dataset;
    }

    public void setDataset(final Dataset dataset) {
        this.dataset = dataset;
    }

    // Object
    @Override
    public int hashCode() {
        int hashCode = 1;

        // Dataset
        hashCode += (getDataset() == null) ? 0 : getDataset().hashCode();

        // The result is (1 + dataset hash) * 31 + parent hash; a null dataset leaves 31 + parent
        // hash.
        hashCode *= 31;
        hashCode += super.hashCode();

        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof GetDatasetResponse) && (compareTo((GetDatasetResponse) o) == 0);
    }

    // Comparable
    @SuppressWarnings("unchecked")
    public int compareTo(HttpResponse o) {
        // A null argument yields -1 instead of an exception.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // A response of a different type gets result 1 without its fields being inspected.
        if (!(o instanceof GetDatasetResponse)) {
            return 1;
        }

        GetDatasetResponse that = (GetDatasetResponse) o;

        // Dataset
        Dataset thisDataset = this.getDataset();
        Dataset thatDataset = that.getDataset();

        // A null dataset sorts before a non-null one. Otherwise Dataset's compareTo decides, and a
        // tie moves on to the parent.
        if (thisDataset != thatDataset) {
            if (thisDataset == null) {
                return -1;
            }
            if (thatDataset == null) {
                return 1;
            }

            if (thisDataset instanceof Comparable) {
                int result = thisDataset.compareTo(thatDataset);
                if (result != 0) {
                    return result;
                }
            } else if (!thisDataset.equals(thatDataset)) {
                int thisHashcode = thisDataset.hashCode();
                int thatHashcode = thatDataset.hashCode();
                if (thisHashcode < thatHashcode) {
                    return -1;
                }
                if (thisHashcode > thatHashcode) {
                    return 1;
                }
            }
        }

        // Reached only when the datasets tie.
        return super.compareTo(o);
    }
}
