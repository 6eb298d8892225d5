// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls, plus getters so a run can read back what it was given.
package com.amazon.client.metrics.configuration;

/**
 * How requests are signed, and the two end points batches are sent to.
 */
public class HttpConfiguration {
    private final HttpRequestSignerType mSignerType;
    private final String mEndPoint1;
    private final String mEndPoint2;

    public HttpConfiguration(final HttpRequestSignerType signerType, final String endPoint1, final String endPoint2) {
        mSignerType = signerType;
        mEndPoint1 = endPoint1;
        mEndPoint2 = endPoint2;
    }

    public HttpRequestSignerType getSignerType() {
        return mSignerType;
    }

    public String getEndPoint1() {
        return mEndPoint1;
    }

    public String getEndPoint2() {
        return mEndPoint2;
    }
}
