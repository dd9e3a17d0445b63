/*
 * Creates tasks as GlideDownloadTask, the subtype that the Glide engines cast to in startTask and
 * check for in pauseTask and stopTask.
 */
package com.calbenor.base.download.glide;

import com.calbenor.base.download.DownloadListener;
import com.calbenor.base.download.DownloadTask;
import com.calbenor.base.download.DownloadTaskFactory;

public class TaskFactory implements DownloadTaskFactory {
    @Override
    public DownloadTask create(String url, String savePath, int type, boolean resumable, DownloadListener listener) {
        return new GlideDownloadTask(url, savePath, type, resumable, listener);
    }
}
