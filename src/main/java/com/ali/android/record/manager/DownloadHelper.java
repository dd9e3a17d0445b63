package com.ali.android.record.manager;

import com.ali.android.record.listener.DownloadListener;
import com.ali.android.record.utils.FileDownloader;
import com.calbenor.base.util.thread.WorkThreadPool;

/**
 * Download helper for asynchronous resource downloads.
 *
 * <p>Provides convenient wrappers around {@link FileDownloader} for downloading
 * resources to local file paths on a background thread, along with
 * status-checking utilities.</p>
 */
public class DownloadHelper {

    /**
     * The listener is called from the worker thread or any thread FileDownloader uses.
     */
    public static void downloadAsync(final String url, final String localPath, final DownloadListener downloadListener) {
        WorkThreadPool.execute(() -> {
            downloadSync(url, localPath, downloadListener);
        });
    }

    private static void downloadSync(String url, String localPath, DownloadListener listener) {
        FileDownloader.download(url, localPath, listener);
    }

    public static boolean isDownloadFailed(String resUrl) {
        return isFailedStatus(FileDownloader.getStatus(resUrl));
    }

    /**
     * null, "fail", "cancel" and "unknown" count as failed. Any other status does not.
     */
    public static boolean isFailedStatus(String status) {
        return status == null || "fail".equals(status) || "cancel".equals(status) || "unknown".equals(status);
    }

    /**
     * A null status is not "unknown" here, although isFailedStatus treats it as failed.
     */
    public static boolean isUnknownStatus(String resUrl) {
        return "unknown".equals(FileDownloader.getStatus(resUrl));
    }
}
