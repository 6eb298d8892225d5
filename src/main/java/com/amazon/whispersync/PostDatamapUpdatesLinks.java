/*
 * Wraps the URI of a paged list of updated entries and gives it value semantics: equals and
 * hashCode follow the single children string, and compareTo orders by it. A null children value
 * sorts before any non-null one, and two null values compare equal.
 */
package com.amazon.whispersync;

/**
 * Map that identifies URIs for paged collections.
 */

public class PostDatamapUpdatesLinks implements Comparable<PostDatamapUpdatesLinks>
{

    private String children;

    /**
     * @return URI for paged List of updated entries
     */
    public String getChildren() {
        return this.children;
    }

    /**
     * URI for paged List of updated entries
     * @param children the child list URI.
     */
    public void setChildren(String children) {
        this.children = children;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hashCode = 1;
        // Example: children "x" gives 1 + 120 = 121, and null children gives 1.
        hashCode = hashCode + (getChildren() == null ? 0 : getChildren().hashCode());
        return hashCode;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (obj instanceof PostDatamapUpdatesLinks) {
            PostDatamapUpdatesLinks other = (PostDatamapUpdatesLinks)obj;
            // Equality rests on compareTo, so two links objects with the same children string are
            // equal.
            return (compareTo(other) == 0);
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @SuppressWarnings("unchecked")
	public int compareTo(PostDatamapUpdatesLinks obj) {
        int result;
        if (obj == null) {
            // A null argument gives -1 rather than throwing.
            result = -1;
        } else if (obj == this) {
            result = 0;
        } else {
            PostDatamapUpdatesLinks that = obj;

            Object thisChildren = this.getChildren();
            Object thatChildren = that.getChildren();
            if (thisChildren != thatChildren) {
                // so we know they're not both null
                if (thisChildren == null) { return -1; }
                if (thatChildren == null) { return 1; }

                if (thisChildren instanceof Comparable<?>) {
                    // children is declared as String, so when both values are non-null this branch
                    // decides the result by plain lexicographic String order; for example, "a"
                    // against "b" is negative.
                    return ((Comparable<String>)thisChildren).compareTo((String)thatChildren);
                }

                if (!thisChildren.equals(thatChildren)) {
                    int thisCode = thisChildren.hashCode();
                    int thatCode = thatChildren.hashCode();
                    if (thisCode < thatCode) { return -1; }
                    if (thisCode > thatCode) { return 1; }
                }
            }

            // Reached when both children references are identical, including both null.
            result = 0;
        }
        return result;
    }
}
