/*
 * Downloads a board's zip to the path from MagicFiles.zipPath, unzips it on success, and records
 * progress by writing status directly onto the passed MagicInfo, so list entries reflect their
 * download state. The listener is notified on the main thread on start, success and failure;
 * progress only updates the status.
 */
package com.ali.android.record.magic;

import com.ali.android.record.bean.MagicInfo;
import com.ali.android.record.helper.MagicFiles;
import com.ali.android.record.listener.DownloadListener;
import com.ali.android.record.manager.DownloadHelper;
import com.calbenor.base.util.MainThreadUtils;

/**
 * 魔板下载
 */
public class MagicFileDownloader {
    public interface MagicDownloadListener {
        void onDownloadStateChange(MagicInfo.Status status, MagicInfo info);
    }

    public static void download(final MagicInfo info, final MagicDownloadListener listener) {
        final String targetPath = MagicFiles.zipPath(info);
        DownloadHelper.downloadAsync(info.zip, targetPath, new DownloadListener() {
            @Override
            public void onStart() {
                info.status = MagicInfo.Status.DOWNLOADING;
                postStateChange(listener, info);
            }

            @Override
            public void onProgress(int progress) {
                // Progress only keeps the status at DOWNLOADING and posts nothing.
                info.status = MagicInfo.Status.DOWNLOADING;
            }

            @Override
            public void onSuccess() {
                // The unzip call returns before DOWNLOADED is set and posted.
                MagicFiles.unzip(info);
                info.status = MagicInfo.Status.DOWNLOADED;
                postStateChange(listener, info);
            }

            @Override
            public void onFail(Exception e) {
                // Failure resets the status to NONE, so a later selectInitialMagic starts the
                // download again.
                info.status = MagicInfo.Status.NONE;
                postStateChange(listener, info);
            }
        });
    }

    private static void postStateChange(final MagicDownloadListener listener, final MagicInfo info) {
        // dispatchStateChange reads info.status when the posted task runs, so a quick later change
        // can be the state the listener sees.
        MainThreadUtils.runOnMainThread(() -> dispatchStateChange(listener, info));
    }

    private static void dispatchStateChange(MagicDownloadListener listener, MagicInfo info) {
        if (listener != null)
            listener.onDownloadStateChange(info.status, info);
    }
}
