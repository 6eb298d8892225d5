// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls.
package com.amazon.client.metrics.transport;

import java.io.IOException;

/**
 * Gives the access token metrics uploads are authorized with.
 */
public interface OAuthHelper {
    String getAccessToken() throws IOException;
}
