/*
 * Base failure for sync: an IOException whose message is rebuilt on each getMessage call. It draws
 * on a description, dataset name and direction that setters can fill in after construction, as
 * when a wrapper tags a failure it passes on.
 */
package com.amazon.device.sync.failures;

import java.io.IOException;

/**
 * Base of the failures a sync operation reports. It tells what was being done (description), on
 * which dataset, and in which direction.
 */
public class WhispersyncClientException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * The direction of the sync that failed.
     */
    public enum SyncDirection {
        UPLOAD,
        DOWNLOAD
    }

    private String mDescription;
    private String mDatasetName;
    private SyncDirection mSyncDirection;

    /**
     * Leaves description, dataset and direction null, so only the raw message shows until the
     * setters fill them.
     */
    protected WhispersyncClientException(final String message) {
        super(message);
    }

    protected WhispersyncClientException(final String description, final String datasetName,
            final SyncDirection syncDirection) {
        // The description doubles as the raw message; getMessage prints it only once.
        super(description);
        mDescription = description;
        mDatasetName = datasetName;
        mSyncDirection = syncDirection;
    }

    public void setDescription(final String description) {
        mDescription = description;
    }

    public void setDatasetName(final String datasetName) {
        mDatasetName = datasetName;
    }

    public void setSyncDirection(final SyncDirection syncDirection) {
        mSyncDirection = syncDirection;
    }

    /**
     * The message names the description, dataset and direction, as far as they are known.
     */
    @Override
    public String getMessage() {
        final StringBuilder message = new StringBuilder();
        if (mDescription != null) {
            message.append(mDescription);
        }
        if (mDatasetName != null) {
            message.append(" [dataset ").append(mDatasetName).append(']');
        }
        if (mSyncDirection != null) {
            message.append(" [").append(mSyncDirection).append(']');
        }
        final String cause = super.getMessage();
        // The raw message is appended only when it differs from the description.
        if (cause != null && !cause.equals(mDescription)) {
            // Example: description upload, dataset scores, direction UPLOAD and raw message
            // timeout give "upload [dataset scores] [UPLOAD]: timeout"; with only the message set,
            // the result is just "timeout", with no colon.
            message.append(message.length() > 0 ? ": " : "").append(cause);
        }
        return message.toString();
    }
}
