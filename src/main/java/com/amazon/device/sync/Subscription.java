package com.amazon.device.sync;

import java.util.concurrent.Future;

/**
 * A listener's subscription to a dataset.
 */
public interface Subscription {

    /**
     * Removes the listener; it is notified no more.
     */
    void terminate();

    /**
     * @return a future that tells whether the subscription is in place
     */
    Future<Boolean> getSubscriptionStatus();
}
