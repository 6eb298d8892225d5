/*
 * Checked exception that the flush, reset and fetch of a deleted dataset declare; it carries only
 * a message.
 */
package com.amazon.device.sync;

/**
 * Thrown when a dataset is used after it was deleted.
 */
public class SyncableDeletedException extends Exception {
    private static final long serialVersionUID = 1L;

    public SyncableDeletedException(final String message) {
        super(message);
    }
}
