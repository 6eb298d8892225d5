/*
 * Tests that ContentProviderClientFactory returns a client only for an authority with a registered
 * provider, and that SettingsSecureWrapper.getInt does not return the stored value under unit
 * tests. EmptyProvider is a do-nothing provider whose only job is to make the authority resolve.
 */
package com.amazon.dcp.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.amazon.dcp.SettingsSecureWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 23: provider clients and secure settings. */
@RunWith(RobolectricTestRunner.class)
public class ProviderAndSecureSettingsTest {
    /**
     * Registered by the first test through Robolectric.buildContentProvider; the "missing"
     * authority in the same test is never registered.
     */
    private static final String AUTHORITY = "com.amazon.dcp.framework.test.provider";

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void acquireGivesAClientForARegisteredProviderOnly() {
        Robolectric.buildContentProvider(EmptyProvider.class).create(AUTHORITY);
        final ContentProviderClientFactory factory = new ContentProviderClientFactory(mContext.getContentResolver());

        final ContentProviderClient client = factory.acquire(AUTHORITY);
        assertNotNull(client);
        // Closed so that the acquired client is released.
        client.close();
        // An unknown authority gives null rather than throwing.
        assertNull(factory.acquire("com.amazon.dcp.framework.test.missing"));
    }

    @Test
    public void secureIntIsNonZeroUnderUnitTests() {
        Settings.Secure.putInt(mContext.getContentResolver(), "dcp_test_flag", 0);
        // Both the stored 0 and the default 0 are ignored: the wrapper gives 1 here, so code that
        // uses it in tests sees the setting as set.
        assertEquals(1, new SettingsSecureWrapper().getInt(mContext, "dcp_test_flag", 0));
    }

    /**
     * Public and static with an implicit no-arg constructor so Robolectric can instantiate it;
     * every method returns null or 0.
     */
    public static class EmptyProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
