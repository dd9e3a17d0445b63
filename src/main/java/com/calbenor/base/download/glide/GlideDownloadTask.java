/*
 * Download task that also carries Glide state. target holds the preload handle used for pause,
 * stop and restart; progressListener is the per-URL callback active during a load.
 */
package com.calbenor.base.download.glide;

import com.bumptech.glide.request.target.Target;
import com.calbenor.base.download.DownloadListener;
import com.calbenor.base.download.DownloadTask;
import com.calbenor.base.glide.OkProgressListener;

import java.io.File;

class GlideDownloadTask extends DownloadTask {

    Target<File> target;
    OkProgressListener progressListener;

    public GlideDownloadTask(String url, String savePath, int type, boolean resumable, DownloadListener listener) {
        super(url, savePath, type, resumable, listener);
    }

}
