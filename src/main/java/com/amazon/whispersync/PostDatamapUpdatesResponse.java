/*
 * Carries the outcome of posting datamap updates: a links object pointing at the saved entries,
 * plus lists of entries saved, entries in conflict and entries whose conflicts were auto-resolved,
 * on top of the inherited headers. All four fields are plain references, set and read without
 * copying. compareTo checks links, saved, conflicts and resolved in that order, then the headers
 * through HttpResponse, and returns at the first difference. equals and hashCode build on the same
 * fields.
 */
package com.amazon.whispersync;

import java.util.List;

/**
 * Output structure of the post datamap updates operation.
 */
public class PostDatamapUpdatesResponse extends HttpResponse
{

    private PostDatamapUpdatesLinks links;
    /**
     * Null until set; in compareTo a null list orders before a non-null one.
     */
    private List<Datamap> saved;
    /**
     * Conflicts are held as DatamapConflict objects, unlike the other two lists, which hold
     * Datamap entries.
     */
    private List<DatamapConflict> conflicts;
    private List<Datamap> resolved;

    /**
     * @return URI of saved entries list.
     */
    public PostDatamapUpdatesLinks getLinks() {
        return this.links;
    }

    /**
     * URI of saved entries list.
     * @param links the URIs.
     */
    public void setLinks(PostDatamapUpdatesLinks links) {
        this.links = links;
    }

    /**
     * @return List of entries that were saved successfully.
     */
    public List<Datamap> getSaved() {
        return this.saved;
    }

    /**
     * A list of Datamap entries that were saved successfully.
     * @param saved the saved entries
     */
    public void setSaved(List<Datamap> saved) {
        this.saved = saved;
    }

    /**
     * @return List of conflicting entries.
     */
    public List<DatamapConflict> getConflicts() {
        return this.conflicts;
    }

    /**
     * List of conflicting entries.
     * @param conflicts Conflicts to report back.
     */
    public void setConflicts(List<DatamapConflict> conflicts) {
        this.conflicts = conflicts;
    }

    /**
     * @return List of entries whose conflicts were auto-resolved.
     */
    public List<Datamap> getResolved() {
        return this.resolved;
    }

    /**
     * List of entries whose conflicts were auto-resolved.
     * @param resolved the entries after resolution
     */
    public void setResolved(List<Datamap> resolved) {
        this.resolved = resolved;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hashCode = 1;
        // Each field's hash is added to a running sum. Because addition ignores position, the same
        // list contributes the same amount whether it sits in saved or in resolved.
        hashCode = hashCode + (getLinks() == null ? 0 : getLinks().hashCode());
        hashCode = hashCode + (getSaved() == null ? 0 : getSaved().hashCode());
        hashCode = hashCode + (getConflicts() == null ? 0 : getConflicts().hashCode());
        hashCode = hashCode + (getResolved() == null ? 0 : getResolved().hashCode());
        // Example: links with children "x" (hash 121) and all other fields and headers null give a
        // sum of 1 + 121 = 122, then 31 * 122 + 1 = 3783.
        hashCode = (31 * hashCode) + super.hashCode();
        return hashCode;
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) { return true; }
        if (obj instanceof PostDatamapUpdatesResponse) {
            PostDatamapUpdatesResponse other = (PostDatamapUpdatesResponse)obj;
            // Only instances of this class or its subclasses reach compareTo; anything else is
            // unequal.
            return (compareTo(other) == 0);
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(HttpResponse obj) {
        int result;
        if (obj == null) {
            result = -1;
        } else if (obj == this) {
            result = 0;
        } else {
            if (obj instanceof PostDatamapUpdatesResponse) {
                int value = 0;

                PostDatamapUpdatesResponse that = (PostDatamapUpdatesResponse)obj;

                Object thisLinks = this.getLinks();
                Object thatLinks = that.getLinks();
                // Links decide first: a response whose links has children "a" sorts before one
                // with "b", and the lists are never looked at.
                if (thisLinks != thatLinks) {
                    // so we know they're not both null
                    if (thisLinks == null) { return -1; }
                    if (thatLinks == null) { return 1; }

                    // PostDatamapUpdatesLinks implements Comparable, so non-null links are ordered
                    // by their children URI strings.
                    if (thisLinks instanceof Comparable<?>) {
                        value = ((Comparable<PostDatamapUpdatesLinks>)thisLinks).compareTo((PostDatamapUpdatesLinks)thatLinks);
                        if (value != 0) { return value; }
                    } else if (!thisLinks.equals(thatLinks)) {
                        int thisCode = thisLinks.hashCode();
                        int thatCode = thatLinks.hashCode();
                        if (thisCode < thatCode) { return -1; }
                        if (thisCode > thatCode) { return 1; }
                    }
                }

                Object thisSaved = this.getSaved();
                Object thatSaved = that.getSaved();
                // Identical references, including both null, pass on to the next field. A null
                // list on one side orders that side first.
                if (thisSaved != thatSaved) {
                    // so we know they're not both null
                    if (thisSaved == null) { return -1; }
                    if (thatSaved == null) { return 1; }

                    // The JDK's List classes are not Comparable, so unequal lists fall to
                    // hash-code ordering.
                    if (thisSaved instanceof Comparable) {
                        value = ((Comparable)thisSaved).compareTo(thatSaved);
                        if (value != 0) { return value; }
                    } else if (!thisSaved.equals(thatSaved)) {
                        int thisCode = thisSaved.hashCode();
                        int thatCode = thatSaved.hashCode();
                        if (thisCode < thatCode) { return -1; }
                        if (thisCode > thatCode) { return 1; }
                    }
                }

                Object thisConflicts = this.getConflicts();
                Object thatConflicts = that.getConflicts();
                if (thisConflicts != thatConflicts) {
                    // so we know they're not both null
                    if (thisConflicts == null) { return -1; }
                    if (thatConflicts == null) { return 1; }

                    // Conflicts are compared only after the links and saved lists show no
                    // difference.
                    if (thisConflicts instanceof Comparable) {
                        value = ((Comparable)thisConflicts).compareTo(thatConflicts);
                        if (value != 0) { return value; }
                    } else if (!thisConflicts.equals(thatConflicts)) {
                        int thisCode = thisConflicts.hashCode();
                        int thatCode = thatConflicts.hashCode();
                        if (thisCode < thatCode) { return -1; }
                        if (thisCode > thatCode) { return 1; }
                    }
                }

                Object thisResolved = this.getResolved();
                Object thatResolved = that.getResolved();
                if (thisResolved != thatResolved) {
                    // so we know they're not both null
                    if (thisResolved == null) { return -1; }
                    if (thatResolved == null) { return 1; }

                    // The resolved list is the last own field checked before the headers.
                    if (thisResolved instanceof Comparable) {
                        value = ((Comparable)thisResolved).compareTo(thatResolved);
                        if (value != 0) { return value; }
                    } else if (!thisResolved.equals(thatResolved)) {
                        int thisCode = thisResolved.hashCode();
                        int thatCode = thatResolved.hashCode();
                        if (thisCode < thatCode) { return -1; }
                        if (thisCode > thatCode) { return 1; }
                    }
                }

                // None of the four own fields gave an ordering, so the inherited headers decide
                // the result.
                result = super.compareTo(that);
            } else {
                // Any other response class makes this object compare as greater.
                result = 1;
            }
        }
        return result;
    }

}
