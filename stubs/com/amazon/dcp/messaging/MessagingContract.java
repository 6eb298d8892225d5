// Stand-in for the device messaging library's com.amazon.dcp.messaging.MessagingContract (not
// available here). Only the member the library calls.
package com.amazon.dcp.messaging;

/**
 * Names shared between the messaging library and the apps it delivers to.
 */
public final class MessagingContract {
    private static final String HANDLER_ACTION_PREFIX = "com.amazon.dcp.messaging.action.HANDLE_MESSAGE.";

    private MessagingContract() {
    }

    /**
     * @return The broadcast action a message of the topic is delivered with.
     */
    public static String getMessagingHandlerIntentAction(final String topic) {
        return HANDLER_ACTION_PREFIX + topic;
    }
}
