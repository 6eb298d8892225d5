// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls.
package com.amazon.client.metrics.configuration;

/**
 * A metrics configuration lacks a required part.
 */
public class MetricsConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;
}
