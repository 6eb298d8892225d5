package com.amazon.dcp.framework;

import android.content.ContentProviderClient;
import android.content.ContentResolver;

import com.google.inject.Inject;

/**
 * Wraps ContentResolver so provider acquisition can be substituted. The caller owns any returned
 * client and must release it.
 */
public class ContentProviderClientFactory {
    private final ContentResolver mContentResolver;

    @Inject
    public ContentProviderClientFactory(final ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * @param name The content provider name. If no provider with the given name is found
     *             then null is returned.
     * @return A {@link ContentProviderClient} pointing to the content provider, or
     *         null if no provider matching this name could be found.
     */
    public ContentProviderClient acquire(final String name) {
        return mContentResolver.acquireContentProviderClient(name);
    }
}
