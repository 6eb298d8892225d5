/*
 * Opens HTTPS connections that carry a bearer token fetched from the account manager on every
 * call. When fetching the token fails with an HTTP error, openConnection returns a
 * CustomResponseFailedConnection holding that status code and message instead of throwing, so the
 * failure reaches the caller as a response. Instances come only from the nested Factory, because
 * the constructor is private.
 */
package com.amazon.dcp.framework.iuc;

import com.google.inject.Inject;
import com.amazon.dcp.framework.auth.DcpAccountManager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.HttpResponseException;

/**
 * An implementation of IUC's URLConnectionFactory to provide correct credentials
 */
public final class LwaConnectionFactory extends AuthenticatedConnectionFactory {
    private final DcpAccountManager mDcpAccountManager;
    private final String mAccountId;

    public static final class Factory {
        @Inject private Factory() {}

        /**
         * Creates a LwaConnectionFactory
         * @param accountId The accountId used to authenticate the call.
         * @param dcpAccountManager The DcpAccountManager instance providing the token.
         * @return A LwaConnectionFactory
         */
        public LwaConnectionFactory create(final String accountId, final DcpAccountManager dcpAccountManager) {
            return new LwaConnectionFactory(accountId, dcpAccountManager);
        }
    }

    private LwaConnectionFactory(final String accountId, final DcpAccountManager dcpAccountManager) {
        mAccountId = accountId;
        mDcpAccountManager = dcpAccountManager;
    }


    @Override
    public URLConnection openConnection(final URL url) throws IOException {
        final String authzToken;
        try {
            // The token is fetched again for each connection; nothing here caches it between
            // calls.
            authzToken = mDcpAccountManager.getToken();
        } catch (HttpResponseException e) {
            return new CustomResponseFailedConnection(url, e.getStatusCode(), e.getMessage());
        }

        // Note: We only support HTTPS
        final URLConnection urlConnection = url.openConnection();
        // A non-HTTPS connection, such as one opened for an http URL, is rejected before the
        // header is set, so the token is only ever attached to an HttpsURLConnection.
        if (!(urlConnection instanceof HttpsURLConnection)) {
            throw new IllegalStateException("Only HttpsURLConnections are supported. Got:" + urlConnection);
        }
        final HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
        connection.setRequestProperty("Authorization", "Bearer " + authzToken);
        return connection;
    }
}
