// Stand-in for the sign-in library's ADP request signing (not available here). Instead of a
// signature, a signed request carries the plain account id in one header, which the local sync
// service stand-in checks.
package com.amazon.identity.auth.device.api;

import java.net.URLConnection;

/**
 * Signs requests for an account.
 */
public final class AdpRequestSigner {
    public static final String ACCOUNT_HEADER = "X-ADP-Account";

    private AdpRequestSigner() {
    }

    /**
     * Signs a connection that has not connected yet for the account.
     */
    public static void sign(final URLConnection connection, final String accountId) {
        connection.setRequestProperty(ACCOUNT_HEADER, accountId);
    }
}
