/*
 * Both entry points go through getProcessor, so received messages and notification taps share one
 * processor. Only its creation is locked; onNotify and onAction run on the caller's thread without
 * the lock.
 */
package com.calbenor.android.message.push;

import com.calbenor.android.message.processor.DefaultMessageProcessor;
import com.calbenor.android.message.processor.IMessageProcessor;
import com.vaka.message.service.MessageModel;

/**
 * Hands received messages and taps on their notifications to the message processor.
 */
public class MessageDispatcher {
    private static final MessageDispatcher INSTANCE = new MessageDispatcher();

    /**
     * Null until the first dispatch, and written only inside the synchronized getProcessor.
     */
    private IMessageProcessor processor;

    public static MessageDispatcher getInstance() {
        return INSTANCE;
    }

    private MessageDispatcher() {
    }

    /**
     * Built on first use, since the processor creates the notification channel.
     */
    private synchronized IMessageProcessor getProcessor() {
        if (processor == null) {
            processor = new DefaultMessageProcessor();
        }
        return processor;
    }

    public void dispatchNotify(MessageModel message) {
        getProcessor().onNotify(message);
    }

    public void dispatchAction(MessageModel message) {
        getProcessor().onAction(message);
    }
}
