/*
 * Makes sure the account has a directory subscription with the service, registering one only when
 * the local database does not already record it. The subscription URI comes from the database, and
 * the local flag is saved only after the service call returns true. doExecute returns true only
 * when a new subscription was made in both places.
 */
package com.amazon.device.sync;

import android.content.Context;

import com.amazon.dcp.framework.DCPLog;
import com.amazon.device.sync.failures.WhispersyncClientException;
import com.amazon.device.sync.rpc.SubscriptionRPC;

import java.io.IOException;

/**
 * Send subscription request to service.
 */
class SendDirectorySubscriptionSyncOperation extends SyncOperation {

    private final String mAccountId;

    /**
     * constructor
     *
     * @param id the id of the instance
     * @param accountId the account id
     * @param log the logging utility
     */
    public SendDirectorySubscriptionSyncOperation(final int id, final String accountId, final DCPLog log) {
        super(
                id,
                "Sending directory subscription",
                WhispersyncClientException.SyncDirection.UPLOAD,
                Synchronizer.SyncActionScope.SUBSCRIPTIONS,
                log);

        this.mAccountId = accountId;
    }

    @Override
    protected boolean doExecute(final Context context, final DCPLog log) throws IOException {
        // False is returned both when the account is already subscribed and when the service
        // returns false; in the second case nothing is saved locally, so a later run tries again.
        if (!isSubscriptionAvailable(context)) {
            boolean isCreated = createCloudSubscription(context);
            if (isCreated) {
                createLocalSubscription(context);
                return true;
            }
        }
        return false;
    }

    public boolean isSubscriptionAvailable(final Context context) {
        GetIsSubscribedToDirectoryDbOperation operation = new GetIsSubscribedToDirectoryDbOperation(context, mAccountId);
        String isSubscribedToDirectory = operation.execute();
        // Calling equals on the constant keeps a null stored value from throwing and treats it as
        // not subscribed.
        if (SyncContract.Directory.DIRECTORY_SUBSCRIPTION_SUBSCRIBED.equals(isSubscribedToDirectory)) {
            return true;
        }
        return false;
    }

    private boolean createCloudSubscription(final Context context) throws IOException {
        SubscriptionRPC rpcWrapper = new SubscriptionRPC(context, mAccountId);
        GetDirectorySubscriptionUriDbOperation operation = new GetDirectorySubscriptionUriDbOperation(context, mAccountId);
        String directorySubscriptionUri = operation.execute();

        try {
            // The URI read from the database is passed to the service as it is.
            return rpcWrapper.createSubscription(directorySubscriptionUri);
        } catch (IOException e) {
            mLog.e("Failed to create subscription. Error : %s", e.getMessage());
            // The exception is rethrown after logging, so createLocalSubscription is never reached
            // when the request fails.
            throw e;
        }
    }

    private void createLocalSubscription(final Context context) {
        SaveIsSubscribedToDirectoryDbOperation operation = new SaveIsSubscribedToDirectoryDbOperation(context, mAccountId);
        operation.execute();
    }

    @Override
    public boolean equals(final Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // With no fields of its own to compare, equality is the class check plus the base class
        // fields.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    protected String getLockKey() {
        // Every subscription operation uses the same subscriptions lock key.
        return Synchronizer.SyncActionScope.SUBSCRIPTIONS.toString();
    }
}
