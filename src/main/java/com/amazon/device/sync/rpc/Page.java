/*
 * Package-private holder of one fetched page, returned by PaginatedResponse.createNextPage for
 * next to unpack into items and links.
 */
package com.amazon.device.sync.rpc;

import java.util.List;

/**
 * One page of a paginated listing: its items and the links the page came with.
 */
class Page<T, L> {
    private final List<T> mItems;
    private final L mLinks;

    Page(final List<T> items, final L links) {
        mItems = items;
        mLinks = links;
    }

    List<T> getItems() {
        return mItems;
    }

    L getLinks() {
        return mLinks;
    }
}
