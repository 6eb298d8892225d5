// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls, plus getters so a run can read back what it was given.
package com.amazon.client.metrics.configuration;

/**
 * How batches are encoded.
 */
public class CodecConfiguration {
    private final CodecType mType;
    private final String mVersion;

    public CodecConfiguration(final CodecType type, final String version) {
        mType = type;
        mVersion = version;
    }

    public CodecType getType() {
        return mType;
    }

    public String getVersion() {
        return mVersion;
    }
}
