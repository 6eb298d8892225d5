/*
 * Carries a list of Dataset objects and a BackwardCompatibleGetDirectoryLinks value on top of the
 * HttpResponse state. compareTo checks the list, then the links, then the parent, returning at the
 * first difference. equals is compareTo returning 0. The setter stores the list reference as
 * given, so later edits to that list change the hash and comparison results.
 */
package com.amazon.whispersync;

import java.util.List;

public class GetDirectoryResponse extends HttpResponse {
    private List<Dataset> datasets;
    private BackwardCompatibleGetDirectoryLinks links;

    public GetDirectoryResponse() {
        super();
    }

    // Datasets
    public List<Dataset> getDatasets() {
        return this.datasets;
    }

    public void setDatasets(final List<Dataset> datasets) {
        this.datasets = datasets;
    }
    
    // Links
    public BackwardCompatibleGetDirectoryLinks getLinks() {
        return this.links;
    }

    public void setLinks(final BackwardCompatibleGetDirectoryLinks links) {
        this.links = links;
    }

    // Object
    @Override
    public int hashCode() {
        int hashCode = 1;

        // Datasets
        hashCode += (getDatasets() == null) ? 0 : getDatasets().hashCode();

        // Links
        hashCode += (getLinks() == null) ? 0 : getLinks().hashCode();

        // The result is (1 + list hash + links hash) * 31 + parent hash, with nulls counting as 0.
        // List.hashCode depends on element order, so the same datasets in another order usually
        // hash differently.
        hashCode *= 31;
        hashCode += super.hashCode();

        return hashCode;
    }

    @Override
    public boolean equals(final Object o) {
        return (o == this) || (o instanceof GetDirectoryResponse) && (compareTo((GetDirectoryResponse) o) == 0);
    }

    // Comparable
    @SuppressWarnings("unchecked")
    public int compareTo(HttpResponse o) {
        // A null argument returns -1 rather than throwing.
        if (o == null) {
            return -1;
        }

        if (o == this) {
            return 0;
        }

        // A response of any other type gets result 1 before its fields are read.
        if (!(o instanceof GetDirectoryResponse)) {
            return 1;
        }

        GetDirectoryResponse that = (GetDirectoryResponse) o;

        // Datasets
        List<Dataset> thisDatasets = this.getDatasets();
        List<Dataset> thatDatasets = that.getDatasets();

        // A null list sorts before a non-null one.
        if (thisDatasets != thatDatasets) {
            if (thisDatasets == null) {
                return -1;
            }
            if (thatDatasets == null) {
                return 1;
            }

            // Standard lists such as ArrayList do not implement Comparable, so they go through
            // List.equals, which needs the same elements in the same order. Unequal lists are
            // ordered by hashCode; for example, hashes 10 and 3 give 1. The raw cast is why
            // unchecked warnings are suppressed.
            if (thisDatasets instanceof Comparable) {
                int result = ((Comparable) thisDatasets).compareTo(thatDatasets);
                if (result != 0) {
                    return result;
                }
            } else if (!thisDatasets.equals(thatDatasets)) {
                int thisHashcode = thisDatasets.hashCode();
                int thatHashcode = thatDatasets.hashCode();
                if (thisHashcode < thatHashcode) {
                    return -1;
                }
                if (thisHashcode > thatHashcode) {
                    return 1;
                }
            }
        }

        // Links
        BackwardCompatibleGetDirectoryLinks thisLinks = this.getLinks();
        BackwardCompatibleGetDirectoryLinks thatLinks = that.getLinks();

        // Null links sort first. Otherwise the links type's own compareTo decides, and a tie moves
        // on to the parent.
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

        // Reached only when both the dataset list and the links tie, so the parent's fields break
        // the tie.
        return super.compareTo(o);
    }
}
