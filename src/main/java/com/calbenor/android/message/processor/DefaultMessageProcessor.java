/*
 * Handles the two stages of a push message. onNotify shows a notification whose PendingIntent
 * broadcasts the message back to NotifyReceiver, clears the notice red point, and logs the show.
 * onAction handles that tap: it logs the click, reports an analytics event, and then either routes
 * to the message URI or opens the main tab with the whole message. The constructor stores the
 * context from AppHolder and, on Android O and later, creates the default notification channel
 * before any notification can be shown.
 */
package com.calbenor.android.message.processor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.ali.android.record.analytics.MusicLogInfo;
import com.calbenor.android.analytics.MessageLogInfo;
import com.calbenor.android.base.router.Router;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.redpoint.RedPointImpl;
import com.calbenor.android.message.notification.NotificationHelper;
import com.calbenor.android.message.component.NotifyReceiver;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.badge.AnalyticsManager;
import com.calbenor.base.uri.IUriMather;
import com.calbenor.base.util.AppUtil;
import com.vaka.message.service.MessageModel;

import java.util.HashMap;
import java.util.Map;

public class DefaultMessageProcessor implements IMessageProcessor {

    private Context appContext;

    public DefaultMessageProcessor() {
        this.appContext = AppHolder.getContext();

        // Notification channels exist only from API 26 (O), so older releases skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.createChannel(appContext, NotificationHelper.defaultChannelId, NotificationHelper.defaultChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        }
    }

    @Override
    public void onNotify(MessageModel messageModel) {
        int msgId = messageModel.getId();
        Intent notifyIntent = new Intent(appContext, NotifyReceiver.class);
        notifyIntent.putExtra(MessageModel.class.getName(), messageModel);
        notifyIntent.setPackage(AppUtil.getPackageName(appContext));
        // The message id is the request code, so each message id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the stored extras when a message with the same id is posted
        // again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, msgId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationHelper.show(appContext, messageModel, pendingIntent);

        RedPointImpl.getInstance().clearNoticeRedPoint();

        // 日志统计
        MessageLogInfo.logShow(messageModel);
    }

    @Override
    public void onAction(MessageModel msgModel) {
        // 日志统计
        MessageLogInfo.logClick(msgModel);

        reportMessageEvent(msgModel);

        String actionUrl = msgModel.getUri();
        // An empty or null URI falls to the else branch, which passes the full model to the main
        // tab instead of routing.
        if (!TextUtils.isEmpty(actionUrl)) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("log_info", MessageLogInfo.buildLogInfo(msgModel));

            Uri uri = Uri.parse(actionUrl);

            // Only URIs matching the music pattern set the music log source to push_msg before
            // routing; other URIs route without it.
            if (IUriMather.VAKA_MUSIC.match(uri)) {
                MusicLogInfo.setFrom("push_msg");
            }

            Router.routeUri(AppHolder.getContext(), uri, bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putParcelable(MessageModel.class.getName(), msgModel);
            Navigation.openMainTab(AppHolder.getContext(), bundle);
        }
    }

    private void reportMessageEvent(MessageModel model) {
        // A null model reports nothing; otherwise the event carries the fixed entrance value push
        // and the message id as a decimal string.
        if (model == null) {
            return;
        }
        Map<String, String> param = new HashMap<>();
        param.put("entrance", "push");
        param.put("msg_id", String.valueOf(model.getId()));
        AnalyticsManager.getInstance().reportEvent(param);
    }
}
