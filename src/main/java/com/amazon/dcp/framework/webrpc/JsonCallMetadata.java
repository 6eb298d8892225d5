package com.amazon.dcp.framework.webrpc;

import com.amazon.dcp.settings.SettingsCache;
import org.codehaus.jackson.map.ObjectMapper;

import java.util.concurrent.TimeUnit;

/**
 * Provides the necessary configurations for CallExecutors to execute requests over JSON.
 */
public abstract class JsonCallMetadata<ResponseType> implements CallMetadata {
    private static final String SETTING_FORMAT = "webrpc.%s.%s";

    private static final String CONNECTIVITY_TIMEOUT = "connectivity_waiting_timeout_ms";
    /**
     * 1 minute converts to 60000 ms.
     */
    private static final long DEFAULT_CONNECTIVITY_TIMEOUT = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);

    /**
     * @return The class of objects that this request's response will be parsed into.
     */
    public abstract Class<ResponseType> getResponseClass();

    /**
     * @return The {@link ObjectMapper} to use for serializing the request and parsing the response
     */
    public ObjectMapper createObjectMapper() {
        return new ObjectMapper();
    }

    /**
     * @return true if the metadata class has specified a response type
     */
    @Override
    public boolean needToReadResponseBody() {
        // A null response class means the body is never read, and a successful result carries no
        // response.
        return getResponseClass() != null;
    }

    /**
     * @return timeout in milliseconds to wait for connectivity before connecting
     */
    @Override
    public long getConnectivityTimeoutMillis() {
        SettingsCache settingsCache = SettingsCache.getInstance();
        // Only the per-call key "webrpc.connectivity_waiting_timeout_ms.<name>" is consulted.
        // There is no ".default" key fallback as in ConnectionBuilder.
        return settingsCache.getLongValue(formatSettingName(CONNECTIVITY_TIMEOUT, getName()),
                DEFAULT_CONNECTIVITY_TIMEOUT);
    }

    private String formatSettingName(final String settingName, final String requestName) {
        return String.format(SETTING_FORMAT, settingName, requestName);
    }
}
