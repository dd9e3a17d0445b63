/*
 * Callback contract for one task's lifecycle: start, pause, stop, success, failure with its cause,
 * and float progress updates.
 */
package com.calbenor.base.download;

public interface DownloadListener {
    void onTaskStart(DownloadTask task);

    void onTaskPaused(DownloadTask task);

    void onTaskStop(DownloadTask task);

    void onTaskSuccess(DownloadTask task);

    void onTaskFailed(DownloadTask task, Throwable throwable);

    void onProgress(DownloadTask task, float progress);
}
