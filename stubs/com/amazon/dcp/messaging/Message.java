// Stand-in for the device messaging library's com.amazon.dcp.messaging.Message (not available
// here). Only the members the library calls; a delivered message is an Intent whose extras
// below carry its fields.
package com.amazon.dcp.messaging;

import android.content.Intent;

/**
 * A push message delivered to the app.
 */
public class Message {
    public static final String EXTRA_ID = "com.amazon.dcp.messaging.extra.ID";
    public static final String EXTRA_TOPIC = "com.amazon.dcp.messaging.extra.TOPIC";
    public static final String EXTRA_ACCOUNT_ID = "com.amazon.dcp.messaging.extra.ACCOUNT_ID";
    public static final String EXTRA_PAYLOAD = "com.amazon.dcp.messaging.extra.PAYLOAD";

    private final String mId;
    private final String mTopic;
    private final String mAccountId;
    private final String mPayload;

    private Message(final String id, final String topic, final String accountId, final String payload) {
        mId = id;
        mTopic = topic;
        mAccountId = accountId;
        mPayload = payload;
    }

    /**
     * @return The intent the messaging library delivers the message with: a broadcast of the
     *         topic's handler action whose extras carry the fields.
     */
    public static Intent createIntent(final String id, final String topic, final String accountId,
                                      final String payload) {
        return new Intent(MessagingContract.getMessagingHandlerIntentAction(topic)).putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TOPIC, topic).putExtra(EXTRA_ACCOUNT_ID, accountId).putExtra(EXTRA_PAYLOAD, payload);
    }

    /**
     * Reads the message from the extras of a delivered intent. An absent extra reads as null.
     */
    public static Message constructMessageFromIntent(final Intent intent) {
        return new Message(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_TOPIC),
                intent.getStringExtra(EXTRA_ACCOUNT_ID), intent.getStringExtra(EXTRA_PAYLOAD));
    }

    public String getId() {
        return mId;
    }

    public String getTopic() {
        return mTopic;
    }

    public String getAccountId() {
        return mAccountId;
    }

    /**
     * @return The JSON text the sender posted.
     */
    public String getPayload() {
        return mPayload;
    }
}
