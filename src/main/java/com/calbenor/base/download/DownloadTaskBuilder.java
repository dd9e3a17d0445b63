/*
 * Fluent entry point for downloads. create takes a URL, the Builder collects the save path and
 * listener, and build creates the task through a static TaskFactory and hands it straight to
 * DownloadManager2, which starts it. build therefore starts the download. Building again for a URL
 * the manager still tracks returns a task that is never started.
 */
package com.calbenor.base.download;

import android.support.annotation.NonNull;

import com.calbenor.base.download.glide.TaskFactory;

public class DownloadTaskBuilder {
    private static DownloadTaskFactory factory = new TaskFactory();

    public static Builder create(@NonNull String url) {
        return new Builder(url);
    }

    public static class Builder {
        private String url;
        private String savePath;
        // 2: keep-alive engine
        private int type = 2;
        private DownloadListener listener;
        private boolean resumable;

        public Builder(@NonNull String url) {
            this.url = url;
        }

        public Builder setSavePath(@NonNull String savePath) {
            this.savePath = savePath;
            return this;
        }

        /**
         * No setter for any other type exists here, so this builder always passes type 2.
         */
        public Builder resetType() {
            type = 2;
            return this;
        }

        public Builder setListener(@NonNull DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public DownloadTask build() {
            DownloadTask task = factory.create(url, savePath, type, resumable, listener);
            DownloadManager2.getInstance().addTask(task);
            return task;
        }
    }
}
