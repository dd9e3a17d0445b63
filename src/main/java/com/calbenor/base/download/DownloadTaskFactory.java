/*
 * Builds a DownloadTask from URL, save path, type, resumable flag and listener.
 */
package com.calbenor.base.download;

public interface DownloadTaskFactory {
    DownloadTask create(String url, String savePath, int type, boolean resumable, DownloadListener listener);
}
