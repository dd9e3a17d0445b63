package com.ali.android.record.listener;

/**
 * Callbacks for one download: start, progress updates, then either success or failure.
 */
public interface DownloadListener {
    /**
     * 开始下载
     */
    void onStart();

    /**
     * 下载进度
     * @param i
     */
    void onProgress(int progress);

    /**
     * 成功
     */
    void onSuccess();

    /**
     * 失败
     * @param exception
     */
    void onFail(Exception exception);


}
