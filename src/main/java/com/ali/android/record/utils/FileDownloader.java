/*
 * Downloads a URL synchronously on the calling thread into a sibling ".temp" file, then copies it
 * to the target path once the byte count matches the reported content length. A static map keyed
 * by target path records each download's state ("start", "downloading", "success", "fail");
 * getStatus reads it and setStatus writes it. Writing "cancel" for a path from another thread
 * stops that download's loop before its next read. Listener callbacks run on the downloading
 * thread.
 */
package com.ali.android.record.utils;

import android.text.TextUtils;
import android.util.Log;

import com.ali.android.record.listener.DownloadListener;
import com.calbenor.base.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader {

    /**
     * ConcurrentHashMap because the downloading thread and callers of getStatus and setStatus may
     * touch it concurrently.
     */
    private static Map<String, String> downloadStatus = new ConcurrentHashMap<String, String>();

    /**
     * 下载文件到toFile
     *
     * @param url 资源文件的URL地址
     * @param toFile 目标文件路径，同时作为下载标识
     * @param listener 回调监听
     */
    public static void download(String url, String toFile, DownloadListener listener) {
        try {
            File temp = new File(toFile + ".temp");
            FileUtil.makeDirs(temp.getParentFile().getAbsolutePath());
            File mTargetFile = new File(toFile);
            if (listener != null) {
                listener.onStart();
                // The "start" and "fail" states are recorded only when a listener is passed;
                // without one, only "downloading" and "success" are written.
                downloadStatus.put(toFile, "start");
            }
            URL destinationUrl = new URL(url);
            URLConnection conn = destinationUrl.openConnection();
            conn.connect();
            InputStream input = conn.getInputStream();
            int fileSize = conn.getContentLength();
            // getContentLength returns -1 when the server sends no length, as with a chunked
            // response, and the download is then treated as failed.
            if (fileSize <= 0) {
                if (listener != null) {
                    listener.onFail(new Exception("无法获知文件大小"));
                    downloadStatus.put(toFile, "fail");
                }
                return;
            }

            if (input == null) {
                if (listener != null) {
                    listener.onFail(new Exception("stream is null"));
                    downloadStatus.put(toFile, "fail");
                }
                return;
            }
            downloadStatus.put(toFile, "downloading");
            FileOutputStream out = new FileOutputStream(toFile + ".temp");
            byte[] temps = new byte[1024];
            int offset = 0;
            int downloadedSize = 0;
            while (true) {
                if ("cancel".equals(downloadStatus.get(toFile))) {
                    Log.e("DownloadFileUtil", "cancel!");
                    break;
                }
                offset = input.read(temps);
                if (offset == -1) {
                    break;
                }
                out.write(temps, 0, offset);
                downloadedSize += offset;
                if (listener != null) {
                    // The long multiplication avoids int overflow once more than about 21 MB has
                    // been downloaded; for example, 300,000 of 1,200,000 bytes gives 25.
                    int progress = (int) (downloadedSize * 100L / fileSize);
                    listener.onProgress(progress);
                    Log.e("DownloadFileUtil", "progress:" + progress);
                }
            }
            out.close();
            // After a cancel or a short stream the counts differ, so the temp file stays, no
            // callback fires and the status keeps its last value.
            if (downloadedSize == fileSize) {
                FileUtil.copyFile(temp, mTargetFile);
                FileUtil.deleteFile(temp);
                downloadStatus.put(toFile, "success");
                if (listener != null) {
                    listener.onSuccess();
                    Log.e("DownloadFileUtil", "success!");
                }
            }
            input.close();
        } catch (Exception e) {
            if (listener != null) {
                listener.onFail(e);
                downloadStatus.put(toFile, "fail");
            }
        }
    }

    public static String getStatus(String token) {
        String status = downloadStatus.get(token);
        if (TextUtils.isEmpty(status)) {
            return "unknown";
        }
        return status;
    }

    public static void setStatus(String token, String status) {
        downloadStatus.put(token, status);
    }

}
