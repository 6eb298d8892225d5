/*
 * Turns a CallMetadata, URL, account id and body into a ready HttpURLConnection in two phases.
 * First, build configures an InstrumentedURLConnection.Builder with identifier and standard
 * headers, retries, network type, connectivity wait, metric name, authentication and compression.
 * Then it builds the connection and sets timeouts, verb and input/output flags directly on it.
 * Most tunables come from SettingsCache through a per-call key, then a shared default key, then a
 * hard-coded or metadata value. mConnectionBuilder is set at the start of build and read by every
 * configure step, so those steps only work inside build.
 */
package com.amazon.dcp.framework.webrpc;

import com.google.inject.Inject;
import com.amazon.dcp.framework.EnumHelpers;
import com.amazon.dcp.framework.auth.DcpAuthMethod;
import com.amazon.dcp.framework.auth.DcpAuthType;
import com.amazon.dcp.framework.iuc.InstrumentedURLConnection;
import com.amazon.dcp.settings.SettingsCache;
import roboguice.inject.ContextScopedRoboInjector;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Used to configure an InstrumentedUrlConnection.Builder with network behavior based on call metadata and settings.
 */
/*package*/ class ConnectionBuilder {
    /**
     * Filled with the setting name first and the call name second, so max_retries for call
     * getItems gives webrpc.max_retries.getItems.
     */
    private static final String SETTING_FORMAT = "webrpc.%s.%s";

    /**
     * The fallback key that does not depend on the call, for example webrpc.max_retries.default.
     */
    private static final String DEFAULT_SETTING_FORMAT = "webrpc.%s.default";

    private static final String CONNECTION_TYPE = "connectivity_type";
    /**
     * Passed to viaNetworkType when no setting overrides it.
     */
    private static final long DEFAULT_CONNECTION_TYPE = -1L;

    private static final String CONNECTION_TIMEOUT = "connection_timeout_ms";
    /**
     * 30 seconds, expressed as 30000 ms; the read timeout default below is the same.
     */
    private static final long DEFAULT_CONNECTION_TIMEOUT = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    private static final String READ_TIMEOUT = "read_timeout_ms";
    private static final long DEFAULT_READ_TIMEOUT = TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

    private static final String MAX_RETRIES = "max_retries";
    private static final long DEFAULT_MAX_RETRIES = 3L;

    private static final String AUTHENTICATION_TYPE = "authentication_type";

    private static final String ALLOW_ANONYMOUS_CALL = "allow_anonymous";

    private static final String COMPRESSION_REQUIRED = "compression_required";

    private static final String METRIC_FORMAT = "webrpc_%s";

    private final CallMetadata mCallMetadata;
    private final URL mUrl;
    private final String mAccountId;
    private final byte[] mBody;
    /**
     * Null until build runs; every configure step before createConnection writes into it.
     */
    private InstrumentedURLConnection.Builder mConnectionBuilder;
    @Inject private InstrumentedURLConnection.Builder.Factory mConnectionBuilderFactory;

    /*package*/ ConnectionBuilder(final CallMetadata callMetadata, final URL url, final String accountId, final byte[] body) {
        mCallMetadata = callMetadata;
        mUrl = url;
        mAccountId = accountId;
        mBody = body;
    }

    /**
     * Used to construct a HttpURLConnection with network behavior based on configuration.
     *
     * @return A configured HttpURLConnection
     * @throws IOException
     *             If an error occurs while building the connection.
     */
    public HttpURLConnection build() throws IOException {
        // The builder-level steps must come before createConnection because they shape what
        // mConnectionBuilder.build returns. Timeouts, verb and I/O flags come after it because
        // they act on the built HttpURLConnection.
        mConnectionBuilder = mConnectionBuilderFactory.create(mUrl);
        configureForAmazonServiceCall();
        configureRetry();
        configureConnectionType();
        configureConnectivityEnforcement();
        configureMetric();
        configureAuthentication();
        configureCompression();
        HttpURLConnection connection = createConnection();
        configureTimeouts(connection);
        configureVerb(connection);
        configureInputOutput(connection);
        return connection;
    }

    private HttpURLConnection createConnection() throws IOException {
        return mConnectionBuilder.build();
    }

    private void configureAuthentication() {
        final DcpAuthType authType = mCallMetadata.getAuthType();
        // An anonymous call (null account id) is refused only for ADPAuthenticator, and only when
        // allow_anonymous resolves to false. That setting is looked up per call, then by default
        // key, with allowAnonymousCall() as the last fallback. Other auth types pass a null
        // account id through.
        if ((mAccountId == null) && (authType == DcpAuthType.ADPAuthenticator)
                && !getBooleanFromSettings(mCallMetadata.getName(),
                        ALLOW_ANONYMOUS_CALL, mCallMetadata.allowAnonymousCall())) {
            throw new UnsupportedOperationException(String.format(
                    "Anonymous call are prohibited for ADP webrpc %s call.", mCallMetadata.getName()));
        }
        // A setting can replace the metadata's auth type by enum constant name. For example,
        // setting webrpc.authentication_type.getItems to another DcpAuthType name switches this
        // call to that type. A name that does not parse yields null, which leads to the
        // IllegalStateException below.
        final String authTypeFromSettings = getStringFromSettings(mCallMetadata.getName(), AUTHENTICATION_TYPE,
                authType.name());
        final DcpAuthType configuredAuthType = EnumHelpers.parseEnum(DcpAuthType.class, authTypeFromSettings, null);
        if (configuredAuthType == null) {
            throw new IllegalStateException(String.format(
                    "Authentication type '%s' configured for webrpc call %s is invalid",
                    authTypeFromSettings, mCallMetadata.getName()));
        }
        mConnectionBuilder.withAuthMethod(new DcpAuthMethod(mAccountId, configuredAuthType));
    }

    private void configureForAmazonServiceCall() {
        mConnectionBuilder.withIdentifier();
        mConnectionBuilder.withStandardAmazonHeaders();
    }

    private void configureRetry() {
        // The long setting is narrowed with an int cast, so configured values must fit in int
        // range. The same applies to network type and both timeouts.
        mConnectionBuilder.withRetryLogic((int) getLongFromSettings(mCallMetadata.getName(),
            MAX_RETRIES, DEFAULT_MAX_RETRIES));
    }

    private void configureConnectionType() {
        mConnectionBuilder.viaNetworkType((int) getLongFromSettings(mCallMetadata.getName(),
            CONNECTION_TYPE, DEFAULT_CONNECTION_TYPE));
    }

    private void configureConnectivityEnforcement() {
        // The connectivity wait comes only from the metadata. For JsonCallMetadata it is itself a
        // per-call setting that defaults to one minute.
        mConnectionBuilder.withConnectivityEnforced(mCallMetadata.getConnectivityTimeoutMillis(), TimeUnit.MILLISECONDS);
    }

    private void configureMetric() {
        // For call getItems, the metric is named webrpc_getItems.
        mConnectionBuilder.withMetrics(String.format(METRIC_FORMAT, mCallMetadata.getName()));
    }

    private void configureCompression() {
        // compression_required, per call or by default, can turn compression on or off regardless
        // of isCompressionEnabled().
        if (getBooleanFromSettings(mCallMetadata.getName(), COMPRESSION_REQUIRED, mCallMetadata.isCompressionEnabled())) {
            mConnectionBuilder.withCompression();
        }
    }

    private void configureTimeouts(HttpURLConnection connection) {
        connection.setConnectTimeout((int) getLongFromSettings(mCallMetadata.getName(),
            CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT));
        connection.setReadTimeout((int) getLongFromSettings(mCallMetadata.getName(),
            READ_TIMEOUT, DEFAULT_READ_TIMEOUT));
    }

    private void configureInputOutput(HttpURLConnection connection) {
        // Output is enabled only for a non-empty body, matching CallExecutor.writeRequest. Input
        // follows needToReadResponseBody, which createResult checks before reading.
        connection.setDoOutput(mBody != null && mBody.length != 0);
        connection.setDoInput(mCallMetadata.needToReadResponseBody());
    }

    private String getStringFromSettings(final String requestName, final String settingName, final String defaultValue) {
        SettingsCache settingsCache = SettingsCache.getInstance();
        // The default-key lookup runs first and is passed as the fallback of the per-call lookup,
        // so values resolve by per-call key, then default key, then defaultValue. For example,
        // with only webrpc.max_retries.default set to 5, a call without its own key gets 5
        // retries; with neither key set, it gets 3.
        return settingsCache.getValue(formatSettingName(settingName, requestName),
                settingsCache.getValue(formatDefaultSetting(settingName), defaultValue));
    }

    private long getLongFromSettings(final String requestName, final String settingName, final long defaultValue) {
        SettingsCache settingsCache = SettingsCache.getInstance();
        return settingsCache.getLongValue(formatSettingName(settingName, requestName),
                settingsCache.getLongValue(formatDefaultSetting(settingName), defaultValue));
    }

    private boolean getBooleanFromSettings(final String requestName, final String settingName, final boolean defaultValue) {
        SettingsCache settingsCache = SettingsCache.getInstance();
        return settingsCache.getBooleanValue(formatSettingName(settingName, requestName),
                settingsCache.getBooleanValue(formatDefaultSetting(settingName), defaultValue));
    }

    private String formatSettingName(final String settingName, final String requestName) {
        return String.format(SETTING_FORMAT, settingName, requestName);
    }

    private String formatDefaultSetting(final String settingName) {
        return String.format(DEFAULT_SETTING_FORMAT, settingName);
    }

    private void configureVerb(HttpURLConnection connection) {
        try {
            // A ProtocolException for an unsupported verb is rethrown as an unchecked
            // IllegalStateException naming both the verb and the call.
            connection.setRequestMethod(mCallMetadata.getRequestMethod());
        } catch (ProtocolException e) {
            throw new IllegalStateException(String.format(
                    "Invalid request method '%s' provided for webrpc call %s",
                    mCallMetadata.getRequestMethod(), mCallMetadata.getName()), e);
        }
    }

    /**
     * Creates ConnectionBuilder with necessary dependencies
     */
    public static class Factory {
        @Inject
        private ContextScopedRoboInjector mInjector;

        @Inject
        public Factory() {
        }

        public ConnectionBuilder create(final CallMetadata callMetadata, final URL url, final String accountId,
                final byte[] body) {
            ConnectionBuilder builder = new ConnectionBuilder(callMetadata, url, accountId, body);
            // Fills mConnectionBuilderFactory; without it, build would throw a
            // NullPointerException on its first line.
            mInjector.injectMembers(builder);
            return builder;
        }
    }
}
