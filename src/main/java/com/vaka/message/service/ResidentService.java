/*
 * startResidentService starts the service. onStartCommand forwards any MessageModel extra to
 * MessageDispatchService and asks to be kept running. The service allows no binding.
 */
package com.vaka.message.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.calbenor.android.message.component.MessageDispatchService;

/**
 * The long-lived service push messages arrive at. Each start that carries a MessageModel extra
 * (under the class name) is handed on to MessageDispatchService, which logs it and shows it.
 */
public class ResidentService extends Service {

    public static void startResidentService(Context context) {
        try {
            context.startService(new Intent(context, ResidentService.class));
        } catch (IllegalStateException e) {
            // From API 26 a background app may not start services; the next foreground start
            // brings it up.
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system may restart the service with a null intent, so both a
        // missing intent and a missing extra are tolerated.
        MessageModel message = intent != null ? intent.getParcelableExtra(MessageModel.class.getName()) : null;
        if (message != null) {
            Intent dispatch = new Intent(this, MessageDispatchService.class);
            // Forwarded under the same key it arrived under, so the dispatcher reads it the same
            // way.
            dispatch.putExtra(MessageModel.class.getName(), message);
            startService(dispatch);
        }
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: null refuses any bind.
        return null;
    }
}
