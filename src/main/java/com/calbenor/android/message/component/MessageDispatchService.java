/*
 * Runs on the IntentService worker thread, one intent at a time: it reads a MessageModel from the
 * intent, logs that it was received, and hands it to the shared MessageDispatcher so a
 * notification is shown. Intents without the extra are dropped.
 */
package com.calbenor.android.message.component;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.calbenor.android.analytics.MessageLogInfo;
import com.calbenor.android.message.push.MessageDispatcher;
import com.vaka.message.service.MessageModel;

public class MessageDispatchService extends IntentService {

    public MessageDispatchService() {
        this(MessageDispatchService.class.getSimpleName());
    }

    public MessageDispatchService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null)
            return;

        // The extra is keyed by the MessageModel class name, the same key convention
        // DefaultMessageProcessor and NotifyReceiver use.
        MessageModel messageModel = intent.getParcelableExtra(MessageModel.class.getName());

        if (messageModel != null) {
            MessageLogInfo.logReceive(messageModel);
            MessageDispatcher.getInstance().dispatchNotify(messageModel);
        }
    }
}
