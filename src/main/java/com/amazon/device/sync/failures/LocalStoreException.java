/*
 * Client failure on the local database; it passes description, dataset name and direction to the
 * base, which builds the message from them.
 */
package com.amazon.device.sync.failures;

/**
 * A sync operation failed on the local database.
 */
public class LocalStoreException extends WhispersyncClientException {
    private static final long serialVersionUID = 1L;

    public LocalStoreException(final String description, final String datasetName, final SyncDirection syncDirection) {
        super(description, datasetName, syncDirection);
    }
}
