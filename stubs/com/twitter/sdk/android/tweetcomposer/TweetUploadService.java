// Plain stand-in for Twitter Kit's tweet upload service. Without the service nothing is posted;
// the service stops itself for each request.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TweetUploadService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service stops at once and sends no broadcast; Twitter Kit's service posts the tweet
        // and broadcasts success or failure.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
