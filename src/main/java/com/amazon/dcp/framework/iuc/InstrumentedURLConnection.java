/*
 * Callers set the method, headers and timeouts and write the body on this object, but each attempt
 * runs on a fresh platform HttpURLConnection. The first call that needs a response runs connect().
 * It loops through enforceConnectivity(), openAuthenticatedConnection() and send() until one
 * attempt yields a response code. The connection that got a response is kept in mConnection, and
 * every response read delegates to it, with decode() unpacking gzip when compression was asked
 * for. Builder collects the options and its Factory supplies the injected dependencies. The body
 * must be written before any response is read.
 */
package com.amazon.dcp.framework.iuc;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.dcp.framework.ConnectivityEnforcer;
import com.amazon.dcp.framework.ConnectivityManagerWrapper;
import com.amazon.dcp.framework.ConnectivityUtils;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.dcp.framework.auth.DcpAuthMethod;
import com.amazon.dcp.framework.auth.DcpAuthType;
import com.amazon.identity.auth.device.api.AdpRequestSigner;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP(S) connection with the network behaviour its {@link Builder} was given: connectivity
 * enforcement, authentication, retries, compression and a timing log under a metric name.
 *
 * The request is buffered and sent when the response is first asked for (connect(),
 * getResponseCode(), ...), over a fresh underlying connection for each attempt; a failed attempt
 * (IOException, no response) is retried up to the retry count. The underlying connection always
 * reads the response, whatever doInput is set to here, so a call that wants no response body
 * still reaches the server.
 */
public class InstrumentedURLConnection extends HttpURLConnection {
    private static final String TAG = InstrumentedURLConnection.class.getName();

    /**
     * The options are read again on every attempt, so each retry uses the same settings. The
     * headers chosen by build() live in this object's request properties instead.
     */
    private final Builder mBuilder;
    /**
     * Holds the whole request body so it can be written again to each attempt's new connection.
     */
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
    /**
     * The connection whose attempt got a response. It stays null until connect() succeeds, which
     * getErrorStream(), disconnect() and usingProxy() all check.
     */
    private HttpURLConnection mConnection;

    private InstrumentedURLConnection(final Builder builder) {
        super(builder.mUrl);
        mBuilder = builder;
    }

    @Override
    public void connect() throws IOException {
        // A second call returns at once, so every response getter can call connect() without
        // resending the request.
        if (connected) {
            return;
        }
        // The timing covers every attempt and every connectivity wait, not only the last exchange.
        final long start = System.nanoTime();
        int attempt = 0;
        while (true) {
            // Connectivity and opening failures are thrown outside the try below. They end
            // connect() at once instead of counting as a failed attempt.
            enforceConnectivity();
            final HttpURLConnection connection = openAuthenticatedConnection();
            try {
                send(connection);
                // This call forces the exchange. An IOException from it, or from send(), is what
                // counts as a failed attempt.
                final int responseCode = connection.getResponseCode();
                // Set only after a response, so a failed attempt is never kept as the live
                // connection.
                mConnection = connection;
                connected = true;
                if (mBuilder.mMetricName != null) {
                    // Example of the logged line: "name: GET 200 in 120 ms, 1 attempt(s)".
                    Log.i(TAG, String.format(Locale.US, "%s: %s %d in %d ms, %d attempt(s)", mBuilder.mMetricName,
                            method, responseCode, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                            attempt + 1));
                }
                return;
            } catch (IOException e) {
                // Frees the failed attempt before the next one opens a new connection.
                connection.disconnect();
                // attempt counts the failures so far. With mMaxRetries 2, the first two failures
                // log "retry 1 of 2" and "retry 2 of 2", and the third is thrown because 2 >= 2,
                // making three sends in all. The default of 0 allows one send.
                if (attempt++ >= mBuilder.mMaxRetries) {
                    throw e;
                }
                Log.w(TAG, String.format(Locale.US, "%s %s failed (%s), retry %d of %d", method, url, e,
                        attempt, mBuilder.mMaxRetries));
            }
        }
    }

    /**
     * Builds a new enforcer for every attempt from the Builder's context, connectivity manager,
     * timeout and network type. A null enforcer lets the attempt go ahead without waiting.
     */
    private void enforceConnectivity() throws IOException {
        if (!mBuilder.mEnforceConnectivity) {
            return;
        }
        final ConnectivityEnforcer.Builder enforcerBuilder = new ConnectivityEnforcer.Builder();
        enforcerBuilder.setContext(mBuilder.mContext);
        enforcerBuilder.setConnectivityManager(mBuilder.mConnectivityManager);
        enforcerBuilder.setWaitForConnectivityTimeout(mBuilder.mConnectivityTimeoutMillis, TimeUnit.MILLISECONDS);
        enforcerBuilder.setNetworkType(mBuilder.mNetworkType);
        final ConnectivityEnforcer enforcer = enforcerBuilder.build();
        if (enforcer != null && !enforcer.waitForConnectivity()) {
            throw new IOException(String.format(Locale.US,
                    "No connectivity of network type %d within %d ms for %s", mBuilder.mNetworkType,
                    mBuilder.mConnectivityTimeoutMillis, url));
        }
    }

    /**
     * An OAuth attempt gets its connection from the LwaConnectionFactory created for the account
     * and the account manager. Every other case, including a null auth method, opens a plain
     * connection from the url.
     */
    private HttpURLConnection openAuthenticatedConnection() throws IOException {
        final DcpAuthMethod authMethod = mBuilder.mAuthMethod;
        if (authMethod != null && authMethod.getAuthType() == DcpAuthType.OAuth) {
            // The factory's connection is cast, so it must be an HttpURLConnection.
            return (HttpURLConnection) mBuilder.mLwaConnectionFactoryFactory
                    .create(authMethod.getAccountId(), mBuilder.mAccountManager).openConnection(url);
        }
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // ADPAuthenticator: an anonymous call (null account) goes unsigned.
        if (authMethod != null && authMethod.getAccountId() != null) {
            // Signing runs on every attempt, because each retry opens a new connection that
            // carries no earlier signature.
            AdpRequestSigner.sign(connection, authMethod.getAccountId());
        }
        return connection;
    }

    /**
     * Copies the settings made on this object onto the attempt's new connection, then writes the
     * buffered body. It runs while connected is still false, which getRequestProperties() needs,
     * since URLConnection throws IllegalStateException once connected.
     */
    private void send(final HttpURLConnection connection) throws IOException {
        connection.setRequestMethod(method);
        connection.setConnectTimeout(getConnectTimeout());
        connection.setReadTimeout(getReadTimeout());
        connection.setInstanceFollowRedirects(getInstanceFollowRedirects());
        connection.setUseCaches(getUseCaches());
        // Always true, so the underlying connection reads the response even when doInput is false
        // here.
        connection.setDoInput(true);
        connection.setDoOutput(doOutput);
        // Each value of a multi-valued header is added separately, so repeated headers reach the
        // server.
        for (final Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
            for (final String value : property.getValue()) {
                connection.addRequestProperty(property.getKey(), value);
            }
        }
        // When doOutput is false or the buffer is empty, no body is sent at all.
        if (doOutput && mBody.size() > 0) {
            final OutputStream out = connection.getOutputStream();
            try {
                mBody.writeTo(out);
            } finally {
                // The stream is closed even when writing the body fails.
                out.close();
            }
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Writes are refused once an attempt has got a response, because the buffer is only sent
        // by connect().
        if (connected) {
            throw new ProtocolException("Cannot write output after reading input.");
        }
        // Returns the one shared buffer, so repeated calls append to the same body.
        return mBody;
    }

    @Override
    public int getResponseCode() throws IOException {
        // connect() throws when the last allowed attempt fails, so mConnection is non-null by the
        // next line.
        connect();
        return mConnection.getResponseCode();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        // The response body is decoded with the same gzip rule as the error stream.
        return decode(mConnection.getInputStream());
    }

    @Override
    public InputStream getErrorStream() {
        // This method never connects. Before a successful connect() there is no error stream, and
        // null is returned.
        if (mConnection == null) {
            return null;
        }
        final InputStream errorStream = mConnection.getErrorStream();
        try {
            // GZIPInputStream reads the gzip header as it is built, which is where a corrupt body
            // throws.
            return errorStream == null ? null : decode(errorStream);
        } catch (IOException e) {
            Log.w(TAG, "Failed to decompress the error stream", e);
            return null;
        }
    }

    private InputStream decode(final InputStream stream) throws IOException {
        // Unpacks only when compression was requested and the server answered with gzip
        // Content-Encoding, ignoring case. Any other reply passes through unchanged.
        if (mBuilder.mCompression && "gzip".equalsIgnoreCase(mConnection.getContentEncoding())) {
            return new GZIPInputStream(stream);
        }
        return stream;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        // getHeaderFields() cannot throw IOException, so a failed connect is swallowed and the
        // caller sees an empty map.
        return connectQuietly() ? mConnection.getHeaderFields() : Collections.<String, List<String>>emptyMap();
    }

    private boolean connectQuietly() {
        try {
            connect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void disconnect() {
        // There is nothing to release when no attempt succeeded, because connect() already
        // disconnected each failed attempt.
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    @Override
    public boolean usingProxy() {
        // Returns false before a successful connect().
        return mConnection != null && mConnection.usingProxy();
    }

    /**
     * Collects the network behaviour of one connection. All options are set before build().
     */
    public static class Builder {
        private final URL mUrl;
        private final Context mContext;
        private final ConnectivityManagerWrapper mConnectivityManager;
        private final LwaConnectionFactory.Factory mLwaConnectionFactoryFactory;
        private final DcpAccountManager mAccountManager;
        /**
         * These flags and values are read later: by build() for the headers and by the connection
         * on each attempt.
         */
        private boolean mIdentifier;
        private boolean mStandardHeaders;
        /**
         * 0 by default, which means one send and no retries.
         */
        private int mMaxRetries;
        private int mNetworkType = ConnectivityUtils.TYPE_ANY;
        private boolean mEnforceConnectivity;
        /**
         * Only read when mEnforceConnectivity is set.
         */
        private long mConnectivityTimeoutMillis;
        /**
         * Null by default, which turns the timing log off.
         */
        private String mMetricName;
        /**
         * Null gives a plain, unsigned connection.
         */
        private DcpAuthMethod mAuthMethod;
        private boolean mCompression;

        /**
         * Takes the dependencies from the Factory once, so later changes to the Factory's fields
         * do not reach this Builder.
         */
        private Builder(final URL url, final Factory factory) {
            mUrl = url;
            mContext = factory.mContext;
            mConnectivityManager = factory.mConnectivityManager;
            mLwaConnectionFactoryFactory = factory.mLwaConnectionFactoryFactory;
            mAccountManager = factory.mAccountManager;
        }

        /**
         * Tags the request with a unique request id.
         */
        public Builder withIdentifier() {
            mIdentifier = true;
            return this;
        }

        /**
         * Adds the User-Agent and Accept-Language headers.
         */
        public Builder withStandardAmazonHeaders() {
            mStandardHeaders = true;
            return this;
        }

        /**
         * @param maxRetries How often a request that got no response is sent again.
         */
        public Builder withRetryLogic(final int maxRetries) {
            mMaxRetries = maxRetries;
            return this;
        }

        /**
         * @param type The network type connectivity is enforced on, -1 for any.
         */
        public Builder viaNetworkType(final int type) {
            mNetworkType = type;
            return this;
        }

        /**
         * Each attempt first waits up to the timeout for connectivity, and fails with an
         * IOException without it.
         */
        public Builder withConnectivityEnforced(final long timeout, final TimeUnit unit) {
            mEnforceConnectivity = true;
            // Example: a timeout of 30 seconds is stored as 30000 ms.
            mConnectivityTimeoutMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
            return this;
        }

        /**
         * @param metricName The name each completed request is logged under with its timing.
         */
        public Builder withMetrics(final String metricName) {
            mMetricName = metricName;
            return this;
        }

        /**
         * Chooses the signing path that each attempt takes. OAuth goes through the
         * LwaConnectionFactory; any other type is signed when the account id is non-null.
         */
        public Builder withAuthMethod(final DcpAuthMethod authMethod) {
            mAuthMethod = authMethod;
            return this;
        }

        /**
         * Asks for a gzip response and decompresses it.
         */
        public Builder withCompression() {
            mCompression = true;
            return this;
        }

        /**
         * @return The connection, not yet connected.
         */
        public InstrumentedURLConnection build() {
            final InstrumentedURLConnection connection = new InstrumentedURLConnection(this);
            if (mIdentifier) {
                // The id is generated once here, so every retry of this connection carries the
                // same id.
                connection.setRequestProperty("X-Request-Id", UUID.randomUUID().toString());
            }
            if (mStandardHeaders) {
                // Built from the context's package name and the Android release string.
                // Accept-Language takes the default locale at build time, not at send time.
                connection.setRequestProperty("User-Agent", String.format(Locale.US, "%s (Android %s)",
                        mContext.getPackageName(), Build.VERSION.RELEASE));
                connection.setRequestProperty("Accept-Language", Locale.getDefault().toLanguageTag());
            }
            if (mCompression) {
                // Pairs with decode(), which unpacks gzip only when this flag is set.
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            return connection;
        }

        /**
         * Creates Builders with the dependencies their connections need.
         */
        public static class Factory {
            @Inject private Context mContext;
            @Inject private ConnectivityManagerWrapper mConnectivityManager;
            @Inject private LwaConnectionFactory.Factory mLwaConnectionFactoryFactory;
            @Inject private DcpAccountManager mAccountManager;

            @Inject
            public Factory() {
            }

            public Builder create(final URL url) {
                // Each call returns an independent Builder for one connection.
                return new Builder(url, this);
            }
        }
    }
}
