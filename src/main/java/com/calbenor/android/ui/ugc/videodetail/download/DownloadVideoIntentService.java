/*
 * Downloads a video's shareable file to local storage, handling queued intents on IntentService's
 * worker thread. Callers use enqueueVideoDownload or enqueueDownload, which pack a
 * DownloadVideoInfo into an Intent. onHandleIntent unpacks it, and handleDownload checks the URL,
 * name and path, records the download in DownloadRecordManager, and hands it to one of two engines
 * chosen by a runtime switch. Both engines end in onDownloadSuccess or onDownloadFailed, and each
 * of these removes that record again. Success also shows a toast and asks the media scanner to
 * index the file.
 */
package com.calbenor.android.ui.ugc.videodetail.download;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.ali.android.record.listener.DownloadListener;
import com.ali.android.record.manager.DownloadHelper;
import com.ali.android.record.utils.FileDownloader;
import com.alibaba.vaka.video.R;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.ui.ugc.videodetail.Interaction.DownloadRecordManager;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.download.DownloadTask;
import com.calbenor.base.download.DownloadTaskBuilder;
import com.calbenor.base.download.ThrottledDownloadListener;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.util.Locale;

public class DownloadVideoIntentService extends IntentService {

    private static final String KEY_VIDEO_INFO = "download_video_info";
    private static final String ACTION_DOWNLOAD_VIDEO = "com.calbenor.android.ui.ugc.videodetail.action.DOWNLOAD_VIDEO";

    public DownloadVideoIntentService() {
        super("DownloadVideoIntentService");
    }

    /**
     * A null info is dropped without a message. Otherwise the record goes into the Intent as a
     * Serializable extra, and the service handles such intents one at a time.
     */
    public static void enqueueDownload(Context context, DownloadVideoInfo info) {
        if (info == null) {
            return;
        }
        Intent intent = new Intent(context, DownloadVideoIntentService.class);
        intent.setAction(ACTION_DOWNLOAD_VIDEO);
        intent.putExtra(KEY_VIDEO_INFO, info);
        context.startService(intent);
    }

    /**
     * Checks the URL and the derived path up front, so a video whose URL is not a web URL, and so
     * yields a null path, never reaches the service.
     */
    public static void enqueueVideoDownload(Context context, MGVideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }

        String downloadUrl = videoInfo.getSharePlayUrl();
        String filePath = VideoDownloadPaths.getFilePath(videoInfo);
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(filePath)) {
            return;
        }
        enqueueDownload(context, DownloadVideoInfo.fromVideoInfo(videoInfo));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if (ACTION_DOWNLOAD_VIDEO.equals(action)) {
                DownloadVideoInfo info =
                        (DownloadVideoInfo) intent.getSerializableExtra(KEY_VIDEO_INFO);
                handleDownload(info);
            }
        }
    }

    private void handleDownload(DownloadVideoInfo info) {
        if (info == null) {
            return;
        }
        String downloadUrl = info.downloadUrl;
        // The URL's last path segment serves as the log tag and as the key passed to
        // logDownloadComplete. An empty segment stops the download, just as an empty URL or path
        // does.
        String tag = VideoDownloadPaths.getFileNameFromUrl(downloadUrl);
        String filePath = info.filePath;
        if (TextUtils.isEmpty(downloadUrl)
                || TextUtils.isEmpty(tag)
                || TextUtils.isEmpty(filePath)) {
            return;
        }
        DebugLog.debug("Download-Video", String.format(Locale.ENGLISH,
                "downloadUrl = %s", downloadUrl));
        DebugLog.debug("Download-Video", String.format(Locale.ENGLISH,
                "filePath = %s", filePath));

        DownloadRecordManager.getInstance().addDownloadVideo(info);

        // A missing "glide_down_engine" setting counts as 1 and selects downloadWithVaka; any
        // other value uses the DownloadHelper path.
        if (RunTime.getInt("glide_down_engine", 1) == 1) {
            downloadWithVaka(info, tag);
        } else {
            downloadWithEngine(info, tag);
        }
    }

    private void downloadWithVaka(DownloadVideoInfo info, String tag) {
        long startTime = SystemClock.elapsedRealtime();
        // The status is written against the file path as start, then downloading, then success or
        // fail as the task's callbacks arrive.
        FileDownloader.setStatus(info.filePath, "start");
        DownloadTaskBuilder.create(info.downloadUrl)
                .setSavePath(info.filePath).resetType()
                .setListener(new ThrottledDownloadListener() {
                    @Override
                    public void onTaskStart(DownloadTask task) {
                        FileDownloader.setStatus(info.filePath, "downloading");
                        final String format = String.format(Locale.ENGLISH,
                                "%s,onStart,downloadUrl = %s", tag, info.downloadUrl);
                        DebugLog.info("Download-Video", format);
                    }

                    @Override
                    public void onThrottledProgress(DownloadTask task, float progress) {
                        final String format = String.format(Locale.ENGLISH,
                                "%s,onProgress = %f", tag, progress);
                        DebugLog.debug("Download-Video", format);
                    }

                    @Override
                    public void onTaskSuccess(DownloadTask task) {
                        FileDownloader.setStatus(info.filePath, "success");
                        // Duration is measured with elapsedRealtime from when the download method
                        // ran. It therefore includes any wait before onTaskStart and is unaffected
                        // by wall-clock changes.
                        long duration = SystemClock.elapsedRealtime() - startTime;
                        onDownloadSuccess(info, tag, duration);
                    }

                    @Override
                    public void onTaskFailed(DownloadTask task, Throwable throwable) {
                        FileDownloader.setStatus(info.filePath, "fail");
                        onDownloadFailed(info, tag, throwable);
                    }
                })
                .build();
    }


    @Deprecated
    private void downloadWithEngine(DownloadVideoInfo info, String tag) {
        long startTime = SystemClock.elapsedRealtime();
        DownloadHelper.downloadAsync(info.downloadUrl,
                info.filePath, new DownloadListener() {
                    private int lastProgress;

                    @Override
                    public void onStart() {
                        final String format = String.format(Locale.ENGLISH,
                                "%s,onStart,downloadUrl = %s", tag, info.downloadUrl);
                        DebugLog.debug("Download-Video", format);
                    }

                    @Override
                    public void onProgress(int progress) {
                        // Logs only when the percentage changes, so reports of 42, 42, 43 produce
                        // two lines.
                        if (lastProgress != progress) {
                            lastProgress = progress;
                            final String format = String.format(Locale.ENGLISH,
                                    "%s,onProgress = %d", tag, progress);
                            DebugLog.debug("Download-Video", format);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        long duration = SystemClock.elapsedRealtime() - startTime;
                        onDownloadSuccess(info, tag, duration);
                    }

                    @Override
                    public void onFail(Exception e) {
                        onDownloadFailed(info, tag, e);
                    }
                });
    }

    private void onDownloadSuccess(DownloadVideoInfo info, String tag, long duration) {
        DebugLog.debug("Download-Video", String.format(Locale.ENGLISH,
                "%s,onSuccess", tag));

        DownloadRecordManager.getInstance().logDownloadComplete(tag, duration);

        // The toast and scan go through AppHolder.post because Toast needs a thread with a Looper.
        // The record is removed without waiting for them.
        AppHolder.post(() -> notifySuccess(info));
        DownloadRecordManager.getInstance().removeDownloadVideo(info);
    }

    private void notifySuccess(DownloadVideoInfo info) {
        Toast.makeText(AppHolder.getContext(), R.string.download_video_success,
                Toast.LENGTH_SHORT).show();

        //remind photo app media file
        scanMediaFile(AppHolder.getContext(), info.filePath);
    }

    private void onDownloadFailed(DownloadVideoInfo info, String tag, Throwable throwable) {
        // A null cause is replaced so that the getMessage calls below have an object to read.
        if (throwable == null) {
            throwable = new UnknownError("Unknown vaka download error.");
        }
        DebugLog.debug("Download-Video", String.format(Locale.ENGLISH,
                "%s,onFail = %s", tag, throwable.getMessage()));

        PerfLogInfo perfLog = new PerfLogInfo();
        perfLog.setEvent("download_video");
        perfLog.addParam("download_url", info.downloadUrl);
        perfLog.addParam("error", throwable.getMessage());
        perfLog.addParam("video_id", info.id);

        LogDispatcher.logAsync(1, perfLog);
        DownloadRecordManager.getInstance().removeDownloadVideo(info);
    }

    /**
     * ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI asks the system media scanner to index the
     * new file so gallery apps list it.
     */
    private void scanMediaFile(Context context, String path) {
        Uri data = Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(data);
        context.sendBroadcast(intent);
    }
}
