/*
 * Runs downloads only while the app is in the foreground. Coming forward starts this manager's
 * Glide requests and launches the queued tasks. Going to the background pauses them. A new task
 * launches at once when the app is visible; otherwise it waits in the pending list until
 * onAppForeground.
 */
package com.calbenor.base.download.glide;

import android.support.annotation.MainThread;

import com.calbenor.base.app.ForegroundDetector;
import com.calbenor.base.download.DownloadTask;
import com.calbenor.base.util.log.DebugLog;

class ForegroundEngine extends GlideDownloadEngine {

    public ForegroundEngine(ForegroundDetector detector) {
        super(detector);
    }

    @Override
    public void onAppForeground() {
        super.onStart();
        super.resumePendingTasks();
    }

    @Override
    public void onAppBackground() {
        super.onStop();
    }

    @MainThread
    @Override
    public void startTask(DownloadTask task) {
        boolean isNew = super.addTask((GlideDownloadTask) task);
        if (!isNew) {
            return;
        }

        if (isForeground()) {
            DebugLog.debug("Download-Foreground", "发起前台下载任务:"+task.toString());
            super.resumePendingTasks();
        } else {
            DebugLog.debug("Download-Foreground", "等回--前--台再继续下载任务:"+task.toString());
        }

    }

}
