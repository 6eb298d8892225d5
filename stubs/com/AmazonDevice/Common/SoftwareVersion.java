// Stand-in for the device platform's com.AmazonDevice.Common.SoftwareVersion (not available
// outside the platform). Only the member the library calls.
package com.AmazonDevice.Common;

/**
 * A device software version, from its text form.
 */
public class SoftwareVersion {
    public SoftwareVersion(final String version) {
    }
}
