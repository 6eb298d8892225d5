// Stand-in for the device messaging library's receiver that an app declares in its manifest for
// its topic's handler action (MessagingContract.getMessagingHandlerIntentAction). It hands each
// delivered message to the app's service that declares the same action.
package com.amazon.dcp.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Starts the app's handler service with the message's intent.
 */
public class MessageHandlerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Intent handler = new Intent(intent.getAction()).setPackage(context.getPackageName());
        final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(handler, 0);
        if (!services.isEmpty()) {
            context.startService(new Intent(intent).setClassName(context, services.get(0).serviceInfo.name));
        }
    }
}
