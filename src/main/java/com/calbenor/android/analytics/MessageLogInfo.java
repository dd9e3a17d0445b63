/*
 * Logs push message events in the "push_msg" module, and every event carries the message's id and
 * URI from buildLogParams. The log methods dispatch at once, while buildLogInfo only builds an
 * "open" log for the caller to pass along.
 */
package com.calbenor.android.analytics;

import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.vaka.message.service.MessageModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Push messages: received, shown as a notification, tapped, and the pages opened from them.
 */
public class MessageLogInfo extends BaseLogInfo {

    public MessageLogInfo(MessageModel message, String action) {
        setModule("push_msg");
        setAction(action);
        putArgs(buildLogParams(message));
    }

    public static void logReceive(MessageModel message) {
        LogDispatcher.logAsync(1, new MessageLogInfo(message, "receive"));
    }

    public static void logShow(MessageModel message) {
        LogDispatcher.logAsync(1, new MessageLogInfo(message, "show"));
    }

    public static void logClick(MessageModel message) {
        LogDispatcher.logAsync(1, new MessageLogInfo(message, "click"));
    }

    /**
     * The log that travels with the page a tapped message opens, so that page's logs name the
     * message.
     */
    public static BaseLogInfo buildLogInfo(MessageModel message) {
        MessageLogInfo logInfo = new MessageLogInfo(message, "open");
        logInfo.setReferPage("push");
        // The refer page marks the opened page's logs as coming from a push.
        return logInfo;
    }

    public static Map<String, String> buildLogParams(MessageModel message) {
        Map<String, String> params = new HashMap<>();
        // A null message yields an empty map, so the log is still built, only without message
        // fields.
        if (message != null) {
            params.put("msg_id", String.valueOf(message.getId()));
            params.put("msg_uri", message.getUri());
        }
        return params;
    }
}
