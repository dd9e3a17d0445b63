/*
 * Retries failed download tasks from one process-wide instance. dispatchResult gets a finished
 * task and a result callback. A failed task with fewer than three recorded retries is put back on
 * a cached thread pool after 3000 ms via BackgroundScheduler. Otherwise the callback is posted to
 * the main looper. Retry counts live in a map keyed by the task object, so they rely on its
 * equals/hashCode.
 */
package com.calbenor.android.manager.share;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calbenor.base.util.thread.BackgroundScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpleDownloadManager {



    private static SimpleDownloadManager instance;
    private ExecutorService executor;
    private List<SimpleDownloadTask> pendingTasks;

    private int retryCount = 0;

    private Handler mainHandler;

    private HashMap<SimpleDownloadTask,Integer> retryCounts;

    private SimpleDownloadManager() {
        init();
    }

    private void init() {
        executor = Executors.newCachedThreadPool();
        pendingTasks = new ArrayList<>();
        mainHandler = new Handler(Looper.getMainLooper());
        retryCounts = new HashMap<>();
    }

    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static SimpleDownloadManager getInstance() {
        if (instance == null) {
            synchronized (SimpleDownloadManager.class) {
                if (instance == null) {
                    instance = new SimpleDownloadManager();
                }
            }
        }
        return instance;
    }


    private synchronized void removeTask(SimpleDownloadTask task) {
        pendingTasks.remove(task);
    }


    public void dispatchResult(Runnable runnable, final SimpleDownloadTask task) {
        // A task not yet in the map starts at zero retries.
        Integer count = retryCounts.get(task);
        if(count == null){
            count = 0;
        }

            // Trace: failures with counts 0, 1 and 2 each schedule a rerun and store 1, 2 and 3.
            // The next failure sees 3, so it falls through and the callback finally runs. A
            // retried failure never posts the callback.
            if (task.isFailed() && count < 3) {
                log("download error, retry time:" + count);

                BackgroundScheduler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executor.execute(task);
                    }
                },3000L);
                count++;

                retryCounts.put(task,count);

            } else{
                // if download success, or retry 3 times error, remove task unless it is still downloading
                if(!task.isDownloading()) {
                    removeTask(task);
                }
                // The callback runs on the main thread whether the task succeeded or used up its
                // retries.
                mainHandler.post(runnable);
            }
    }

    public static void log(String msg) {
        Log.i("SimpleDownload", msg);
    }
}
