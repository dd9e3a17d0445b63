/*
 * Contract for a download engine: reacts to app foreground/background changes and starts, pauses
 * or stops tasks.
 */
package com.calbenor.base.download.engine;

import com.calbenor.base.download.DownloadTask;

public interface DownloadEngine {

    void onAppForeground();

    void onAppBackground();


    void startTask(DownloadTask task);

    void pauseTask(DownloadTask task);

    void stopTask(DownloadTask task);

}
