// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls.
package com.amazon.client.metrics.configuration;

public enum TransportType {
    HTTP
}
