// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls.
package com.amazon.client.metrics.configuration;

import java.util.Set;

/**
 * How and over which networks metrics are sent.
 */
public interface NetworkConfiguration {
    TransportType getTransportType();

    Set<NetworkType> getNetworkTypes();
}
