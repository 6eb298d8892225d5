package com.amazon.dcp.framework.webrpc;

import com.amazon.dcp.framework.auth.DcpAuthType;

import java.net.URI;
import java.util.Map;

/**
 * This interface represents the information that is necessary to execute a web call.
 */
public interface CallMetadata {
    /**
     * @return The unique name of this call. It is used to look up the call's settings and metrics.
     */
    String getName();

    /**
     * @return The http verb to use for this call
     */
    String getRequestMethod();

    /**
     * @return The base uri to use for relative requests.
     */
    URI getBaseUri();

    /**
     * Allows customization of authentication method
     * @return the authentication type to use for this call.
     */
    DcpAuthType getAuthType();

    /**
     * Allows choice of using anonymous authentication.
     * @return true if an anonymous call is allowed.
     */
    boolean allowAnonymousCall();

    /**
     * @param statusCode The server returned status code
     * @return true if statusCode is in the list of success codes.
     */
    boolean isSuccessfulResponseCode(final int statusCode);

    /**
     * Allows to set special HTTP headers.
     * @return Map of special headers or null.
     */
    Map<String, String> getHeaders();

    /**
     * Allows disabling auto-compression for the call.
     * @return true if compression is enabled.
     */
    boolean isCompressionEnabled();

    /**
     * Allows skipping non important content (e.g. Error Message) for web call ignoring response body.
     * @return true if should read the HTTP body.
     */
    boolean needToReadResponseBody();

    /**
     * Allows configurable connectivity enforced call execution
     * @return timeout in milliseconds
     */
    long getConnectivityTimeoutMillis();
}
