/*
 * Downloads a list of files one at a time and reports them to one listener as a single job.
 * downloadAll drops entries missing a URL or save path, queues the rest in order, and starts the
 * first download on a worker thread. A BatchDownloadListener is passed as the listener of each
 * FileDownloader.download call. Each success starts the next queued item, progress from each file
 * is folded into one overall percentage, and start, progress, success and failure are re-posted to
 * the main thread.
 */
package com.ali.android.record.manager;

import android.text.TextUtils;

import com.ali.android.record.listener.DownloadListener;
import com.ali.android.record.utils.FileDownloader;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.MainThreadUtils;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Batch download utility for downloading multiple resources one after another.
 *
 * <p>Accepts a list of {@link DownloadItem} entries (URL + save path),
 * downloads them on a background thread via {@link FileDownloader},
 * and delivers progress/success/failure callbacks on the main thread.</p>
 */
public class BatchDownloader {

    /**
     * Package-level hop onto the main thread, used by every callback of the batch listener.
     */
    static void dispatchToMain(Runnable runnable){
        BatchDownloader.postToMainThread(runnable);
    }

    /**
     * A null or empty list returns at once, as does one in which no item has both a URL and a save
     * path; in both cases the listener receives no callback at all.
     */
    public static void downloadAll(final DownloadListener downloadListener, final List<DownloadItem> items) {
        if (FP.isEmpty(items)) {
            return;
        }
        final Queue<DownloadItem> queue = new LinkedList<>();
        for (DownloadItem item: items) {
            if (TextUtils.isEmpty(item.url) || TextUtils.isEmpty(item.savePath)) {
                continue;
            }
            queue.offer(item);
        }
        if (queue.isEmpty()) {
            return;
        }
        final BatchDownloadListener listener = new BatchDownloadListener(queue, downloadListener);
        WorkThreadPool.execute(() -> {
            listener.downloadNext();
        });
    }

    private static void postToMainThread(Runnable runnable) {
        MainThreadUtils.runOnMainThread(runnable);
    }

    public static class DownloadItem {
        public String url;
        public String savePath;

        public DownloadItem(String url, String savePath) {
            this.url = url;
            this.savePath = savePath;
        }
    }

    /**
     * Its counters are updated from FileDownloader callbacks. total is fixed at construction to
     * the number of valid queued items, which downloadAll guarantees is at least one.
     */
    static class BatchDownloadListener implements DownloadListener {

        int total;
        int completedCount;
        /**
         * Starts at -1 so the first computed percentage, even 0, always differs from it and is
         * forwarded.
         */
        int lastProgress = -1;
        DownloadListener listener;
        Queue<DownloadItem> queue;
        AtomicBoolean failed;
        AtomicBoolean started;

        BatchDownloadListener(Queue<DownloadItem> queue, DownloadListener listener) {
            this.queue = queue;
            this.listener = listener;
            this.total = queue.size();
            this.failed = new AtomicBoolean(false);
            this.started = new AtomicBoolean(false);
        }

        /**
         * Takes the head of the queue. It is called once from downloadAll and again after each
         * success, and nowhere after a failure, so the first failed file stops the batch.
         */
        public void downloadNext() {
            if (queue == null || queue.isEmpty()) {
                return;
            }
            DownloadItem item = queue.poll();
            FileDownloader.download(item.url, item.savePath, this);
        }

        @Override
        public void onStart() {
            // Each file's download can report a start; compareAndSet lets only the first one reach
            // the caller.
            if (started.compareAndSet(false, true)) {
                dispatchToMain(() -> {
                    notifyStart();
                });
            }
        }

        private void notifyStart() {
            DownloadListener listener = this.getListener();
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        public void onProgress(int progress) {
            // Completed files count as whole shares and the current file's 0–100 progress as a
            // fraction of one share. With total 4, one file done and progress 50, this gives
            // 1/4*100 + 50/4 = 37.5, truncated to 37.
            int value = (int)(completedCount * 1.0f / total * 100 + progress * 1.0f / total);
            value = Math.min(value, 100);
            value = Math.max(value, 0);
            // Repeated values are dropped. lastProgress only moves when a value is actually
            // forwarded, so values computed before start or after a failure are never recorded.
            if (lastProgress == value) {
                return;
            }
            if (!failed.get() && started.get()) {
                lastProgress = value;
                final int progressValue = value;
                dispatchToMain(() -> {
                    notifyProgress(progressValue);
                });
            }
        }

        private void notifyProgress(int value) {
            DownloadListener listener = this.getListener();
            if (listener != null) {
                listener.onProgress(value);
            }
        }

        @Override
        public void onSuccess() {
            completedCount ++;
            // Overall success is posted only when every queued file has succeeded, the batch has
            // started and no failure was seen. Otherwise the next file is started from the thread
            // that delivered this callback.
            if (completedCount == total ) {
                if (!failed.get() && started.get()) {
                    dispatchToMain(() -> {
                        notifySuccess();
                    });
                }
            } else {
                downloadNext();
            }
        }

        private void notifySuccess() {
            DownloadListener listener = this.getListener();
            if (listener != null) {
                listener.onSuccess();
            }
        }

        @Override
        public void onFail(Exception e) {
            // Only the first failure is forwarded to the caller.
            if (failed.compareAndSet(false, true)) {
                dispatchToMain(() -> {
                    notifyFail(e);
                });
            }
        }

        private void notifyFail(Exception e) {
            DownloadListener listener = this.getListener();
            if (listener != null) {
                listener.onFail(e);
            }
        }

        public DownloadListener getListener() {
            return listener;
        }
    }

}
