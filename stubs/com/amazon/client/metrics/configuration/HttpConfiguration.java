// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls.
package com.amazon.client.metrics.configuration;

/**
 * How requests are signed, and the two end points batches are sent to.
 */
public class HttpConfiguration {
    public HttpConfiguration(final HttpRequestSignerType signerType, final String endPoint1, final String endPoint2) {
    }
}
