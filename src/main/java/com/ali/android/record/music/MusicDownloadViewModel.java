/*
 * Downloads one music file at a time and publishes its progress and status as LiveData.
 * startDownload ignores a repeat of the current id and path pair. Otherwise it drops any earlier
 * task, skips the network when the file is already on disk, and builds a new task whose listener
 * writes progress and the final status. The second argument is used both for the existence check
 * and as the save path. deleteDownloaded and onReleased reset or cancel that shared state.
 */
package com.ali.android.record.music;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.SharedViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import com.calbenor.base.download.DownloadManager2;
import com.calbenor.base.download.DownloadTask;
import com.calbenor.base.download.DownloadTaskBuilder;
import com.calbenor.base.download.ThrottledDownloadListener;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.log.DebugLog;

public class MusicDownloadViewModel extends SharedViewModel {
    private static final String TAG = "MusicDownloadViewModel";
    /**
     * Whole percent from 0 to 100, starting at 0.
     */
    private MutableLiveData<Integer> progressLiveData = new MutableLiveData<>();
    /**
     * Takes 0 at rest or when the id or path is empty, 3 while a task runs, 1 when the file exists
     * or the task succeeds, and 2 when the task fails.
     */
    private MutableLiveData<Integer> statusLiveData = new MutableLiveData<>();
    private DownloadTask downloadTask;
    private String musicId;
    private String downloadUrl;

    public MusicDownloadViewModel(Application application) {
        super(application);

        progressLiveData.setValue(0);
        statusLiveData.setValue(0);
    }

    public LiveData<Integer> getProgress() {
        return progressLiveData;
    }

    public LiveData<Integer> getStatus() {
        return statusLiveData;
    }

    /**
     * 开始下载音乐
     */
    @MainThread
    public void startDownload(final String musicId, String downloadUrl) {
        //与当前任务相同时不处理
        if ((this.musicId != null && this.musicId.equalsIgnoreCase(musicId)) &&
                (this.downloadUrl != null && this.downloadUrl.equalsIgnoreCase(downloadUrl))) {
            // Both values must match ignoring case, and a null stored id or path never matches, so
            // the first call always proceeds.
            return;
        }
        //取消之前的下载
        cancelDownload();
        // Stored after the cancel so that the check in onTaskSuccess compares against the newest
        // request.
        this.musicId = musicId;
        this.downloadUrl = downloadUrl;

        if (FileUtil.exists(downloadUrl)) {
            //如果文件真实存在，不需要下载
            progressLiveData.setValue(100);
            statusLiveData.setValue(1);
            return;
        }
        //进度重置为零
        progressLiveData.setValue(0);
        //下载链接为空时，不处理
        if (TextUtils.isEmpty(this.musicId) || TextUtils.isEmpty(this.downloadUrl)) {
            statusLiveData.setValue(0);
        } else {
            //开始下载
            statusLiveData.setValue(3);
            downloadTask = DownloadTaskBuilder.create(this.musicId).setSavePath(downloadUrl).resetType().setListener(new ThrottledDownloadListener() {
                @Override
                public void onThrottledProgress(DownloadTask task, float progress) {
                    // The cast truncates the float, so 99.7 is published as 99.
                    progressLiveData.setValue((int) progress);
                }

                @Override
                public void onTaskSuccess(DownloadTask task) {
                    super.onTaskSuccess(task);
                    if (!downloadUrl.equalsIgnoreCase(MusicDownloadViewModel.this.downloadUrl)) {
                        //防止频繁点击时，旧任务的结果覆盖当前状态
                        return;
                    }
                    statusLiveData.setValue(1);
                    progressLiveData.setValue(100);
                }

                @Override
                public void onTaskFailed(DownloadTask task, Throwable e) {
                    super.onTaskFailed(task, e);
                    statusLiveData.setValue(2);
                }
            }).build();
        }

    }

    private void cancelDownload() {
        if (downloadTask != null) {
            DownloadManager2.getInstance().removeTask(downloadTask);
            downloadTask = null;
        }
    }


    /**
     * Deletes the file and resets both values to 0 but keeps musicId and downloadUrl, so a later
     * startDownload with the same pair still returns at the duplicate check.
     */
    public void deleteDownloaded(String path) {
        FileUtil.delete(path);
        statusLiveData.setValue(0);
        progressLiveData.setValue(0);
    }

    @Override
    protected void onReleased() {
        super.onReleased();
        // Removes any pending task from the download manager when the view model is released.
        cancelDownload();
        DebugLog.debug(TAG, "onDestroy");
    }
}
