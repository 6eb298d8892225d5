/*
 * Walks a paginated listing: callers loop on hasNext and next. next asks the subclass for the page
 * at the stored uri, returns its items and keeps its links for getLinks and the directory link
 * getters. Those links also give the uri of the following page.
 */
package com.amazon.device.sync.rpc;

import com.amazon.whispersync.GetDirectoryLinks;
import com.amazon.whispersync.PaginationLinks;

import java.io.IOException;
import java.util.List;

/**
 * A listing read one page per request. The first page is read from the uri given at construction
 * (null lets the subclass pick its default); each later page from the "next" link of the page
 * before it. The listing ends with the first page that has no "next" link.
 */
public abstract class PaginatedResponse<T, L extends PaginationLinks> {
    private String mNextPageUri;
    /**
     * True at the start, so the first next call happens before any page is known.
     */
    private boolean mHasNextPage;
    private L mPageLinks;

    protected PaginatedResponse(final String firstPageUri) {
        mNextPageUri = firstPageUri;
        mHasNextPage = true;
    }

    /**
     * Requests the page at nextPageUri.
     */
    protected abstract Page<T, L> createNextPage(String nextPageUri) throws IOException;

    public boolean hasNext() {
        return mHasNextPage;
    }

    /**
     * Requests the next page and returns its items; its links are then given by getLinks.
     */
    public List<T> next() throws IOException {
        final Page<T, L> page = createNextPage(mNextPageUri);
        mPageLinks = page.getLinks();
        // A page with no links ends the listing just as one without a next link does.
        mNextPageUri = (mPageLinks != null) ? mPageLinks.getNext() : null;
        // Example: page A links next to B and B links none; the first next returns A's items and
        // hasNext stays true, the second returns B's items and hasNext turns false.
        mHasNextPage = mNextPageUri != null;
        return page.getItems();
    }

    /**
     * @return the links of the page last returned by next, null before the first page
     */
    public L getLinks() {
        return mPageLinks;
    }

    /**
     * @return the directory "updates" link of the page last returned, null for other listings
     */
    public String getUpdatesUri() {
        // For other link types, or before the first page when no links are held, the result is
        // null.
        return (mPageLinks instanceof GetDirectoryLinks) ? ((GetDirectoryLinks) mPageLinks).getUpdates() : null;
    }

    /**
     * @return the directory "subscription" link of the page last returned, null for other listings
     */
    public String getSubscriptionUri() {
        return (mPageLinks instanceof GetDirectoryLinks) ? ((GetDirectoryLinks) mPageLinks).getSubscription() : null;
    }
}
