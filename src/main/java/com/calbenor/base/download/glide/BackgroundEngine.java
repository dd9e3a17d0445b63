/*
 * Runs downloads only while the app is in the background. Going to the background starts this
 * manager's Glide requests and launches the queued tasks. Returning to the foreground pauses those
 * requests. A new task launches at once when the app is already backgrounded; otherwise it waits
 * in the pending list until the next onAppBackground.
 */
package com.calbenor.base.download.glide;

import android.support.annotation.MainThread;

import com.calbenor.base.app.ForegroundDetector;
import com.calbenor.base.download.DownloadTask;
import com.calbenor.base.util.log.DebugLog;

class BackgroundEngine extends GlideDownloadEngine {

    public BackgroundEngine(ForegroundDetector detector) {
        super(detector);
    }

    @Override
    public void onAppForeground() {
        super.onStop();
    }

    @Override
    public void onAppBackground() {
        super.onStart();
        super.resumePendingTasks();
    }

    @MainThread
    @Override
    public void startTask(DownloadTask task) {
        // A null or already pending task returns here without a second launch.
        boolean isNew = super.addTask((GlideDownloadTask) task);
        if (!isNew) {
            return;
        }

        if(isForeground()) {
            DebugLog.debug("Download-Background", "等去--后--台再继续下载任务:"+task.toString());
        } else {
            //在后台中再发起请求
            DebugLog.debug("Download-Background", "发起后台下载任务:"+task.toString());
            super.resumePendingTasks();
        }
    }



}
