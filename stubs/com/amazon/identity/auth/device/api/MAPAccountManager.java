// Stand-in for the sign-in library's com.amazon.identity.auth.device.api.MAPAccountManager (not
// available here). The library never calls it; it only probes that the class is present
// (FeatureHelpers.isMapR5Supported), which selects the ADP authentication path.
package com.amazon.identity.auth.device.api;

/**
 * Presence marker of the sign-in library.
 */
public class MAPAccountManager {
}
