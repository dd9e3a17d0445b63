/*
 * Callbacks for showing a push message and acting on it.
 */
package com.calbenor.android.message.processor;

import com.vaka.message.service.MessageModel;

public interface IMessageProcessor {
    void onNotify(MessageModel messageModel);
    void onAction(MessageModel msgModel);
}
