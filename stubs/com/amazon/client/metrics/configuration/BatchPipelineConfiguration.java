// Stand-in for the device metrics client library (com.amazon.client.metrics; not available
// here). Only the members the library calls.
package com.amazon.client.metrics.configuration;

/**
 * How the batches of one priority are formed, kept and sent.
 */
public interface BatchPipelineConfiguration {
}
