/*
 * Receives the broadcast from the PendingIntent that DefaultMessageProcessor.onNotify attaches to
 * a notification. It reads the MessageModel stored under its class-name key and passes it to
 * MessageDispatcher.dispatchAction, ignoring intents that lack the extra.
 */
package com.calbenor.android.message.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbenor.android.message.push.MessageDispatcher;
import com.vaka.message.service.MessageModel;

public class NotifyReceiver extends BroadcastReceiver {
    public static final String TAG = "NotifyReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        MessageModel msgModel = intent.getParcelableExtra(MessageModel.class.getName());

        if (msgModel != null) {
            MessageDispatcher.getInstance().dispatchAction(msgModel);
        }
    }
}
