/*
 * Engine that ignores app visibility: both lifecycle callbacks do nothing. Every new task is
 * launched at once through resumePendingTasks, which also flushes anything else left pending.
 */
package com.calbenor.base.download.glide;

import android.support.annotation.MainThread;

import com.calbenor.base.app.ForegroundDetector;
import com.calbenor.base.download.DownloadTask;
import com.calbenor.base.util.log.DebugLog;

class KeepAliveEngine extends GlideDownloadEngine {

    public KeepAliveEngine(ForegroundDetector detector) {
        super(detector);
    }

    @MainThread
    @Override
    public void startTask(DownloadTask task) {
        boolean isNew = super.addTask((GlideDownloadTask) task);
        if (!isNew) {
            return;
        }

        DebugLog.debug("Download-KeepAlive", "发起下载任务:"+task.toString());
        super.resumePendingTasks();
    }

    /**
     * Empty, so Glide requests keep running whatever the app's visibility.
     */
    @Override
    public void onAppBackground() {

    }

    @Override
    public void onAppForeground() {

    }
}
