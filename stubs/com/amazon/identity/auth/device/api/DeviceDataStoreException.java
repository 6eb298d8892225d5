// Stand-in for the sign-in library's com.amazon.identity.auth.device.api.DeviceDataStoreException
// (not available here).
package com.amazon.identity.auth.device.api;

/**
 * A device data store value could not be given.
 */
public class DeviceDataStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public DeviceDataStoreException(final String message) {
        super(message);
    }
}
