package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.Checks;

/**
 * Asks the synchronizer to send a directory subscription for the account.
 */
final class CreateDirectorySubscriptionOperation {
    private final Context mContext;
    private final String mAccountId;

    /**
     * Both arguments are required. A null one throws IllegalArgumentException.
     */
    public CreateDirectorySubscriptionOperation(Context context, String accountId) {
        Checks.checkNotNull(context, IllegalArgumentException.class, "Context is required");
        Checks.checkNotNull(accountId, IllegalArgumentException.class, "AccountId is required");

        mContext = context;
        mAccountId = accountId;
    }

    /**
     * Sends the directory subscription for the account through the synchronizer
     */
    public void execute() {
        // This only goes through the shared Synchronizer instance; no database work happens here.
        Synchronizer syncer = Synchronizer.getInstance();
        syncer.sendDirectorySubscription(mAccountId);
    }
}
