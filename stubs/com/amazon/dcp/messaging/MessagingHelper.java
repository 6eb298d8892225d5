// Stand-in for the device messaging library's com.amazon.dcp.messaging.MessagingHelper (not
// available here). The library never calls it; it only probes that the class is present
// (FeatureHelpers.isS2DMSupported), which turns push messages on.
package com.amazon.dcp.messaging;

/**
 * Presence marker of the push messaging library.
 */
public class MessagingHelper {
}
