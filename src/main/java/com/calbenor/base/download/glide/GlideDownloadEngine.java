/*
 * Shared base of the Glide download engines: a RequestManager that also acts as a DownloadEngine
 * and downloads files through Glide's downloadOnly pipeline. Subclasses queue tasks with addTask
 * and launch them with resumePendingTasks. That call either restarts a task's held Glide request
 * or starts a fresh load. A load registers a per-URL progress listener and preloads into Glide's
 * disk cache. It then moves or copies the result to the save path and reports through the task's
 * listener. Pause and stop both clear the request, but only stop drops the target, so the next
 * start loads from scratch.
 */
package com.calbenor.base.download.glide;

import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.ForegroundDetector;
import com.calbenor.base.download.DownloadTask;
import com.calbenor.base.download.engine.DownloadEngine;
import com.calbenor.base.glide.OkProgressListener;
import com.calbenor.base.glide.ProgressListenerRegistry;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

abstract class GlideDownloadEngine extends RequestManager implements DownloadEngine{

    /**
     * Parent of the cache directory, used as the app's private data root. It is computed once at
     * class load, so AppHolder must already hold the application.
     */
    private static final String appDataDir = AppHolder.getApplication().getCacheDir().getParent();
    /**
     * Tasks waiting to be launched. Copy-on-write lets resumePendingTasks iterate a snapshot while
     * the list is being cleared.
     */
    protected final List<GlideDownloadTask> tasks = new CopyOnWriteArrayList<>();
    private ForegroundDetector detector;

    private GlideDownloadEngine(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, ForegroundDetector detector) {
        super(glide, lifecycle, treeNode, AppHolder.getApplication());
        this.detector = detector;
    }


    /*package*/ GlideDownloadEngine(ForegroundDetector detector) {
        // NoOpLifecycle starts the manager immediately and the empty tree node reports no child
        // managers, so no activity or fragment governs this manager.
        this(Glide.get(AppHolder.getApplication()),
                new NoOpLifecycle(),
                new EmptyTreeNode(),
                detector);
    }

    protected boolean isForeground(){
        // Without a detector the app always counts as background.
        return detector == null ? false : detector.isAppForeground();
    }

    protected boolean addTask(GlideDownloadTask task) {
        if(task == null) {
            return false;
        }

        // Duplicates are found by equals. Returning false lets startTask skip relaunching a task
        // that is already pending.
        if(tasks.contains(task)) {
            return false;
        }
        tasks.add(task);
        return true;
    }

    protected void resumePendingTasks(){
        if(tasks == null) {
            return;
        }
        // The iterator walks the list as it is now, so clearing the list on the next line still
        // visits every task and leaves the queue empty.
        Iterator<GlideDownloadTask> iterator = tasks.iterator();
        tasks.clear();
        while (iterator.hasNext()) {
            GlideDownloadTask task = iterator.next();
            // A task that has a target was loaded before, for example and then paused. Its
            // existing Glide request is restarted rather than a second one created.
            if(task.target != null) {
                DebugLog.debug("Download-Glide", "恢复下载:"+ task.toString());
                restartTask(task);
            } else {
                //发起下载请求
                DebugLog.debug("Download-Glide", "发起下载任务:"+task.toString());
                loadTask(task);
            }
        }
    }

    protected void loadTask(GlideDownloadTask task){
        // The listener and the start notification happen right away. The Glide request itself is
        // posted through AppHolder.post and runs later.
        createProgressListener(task);
        notifyTaskStart(task);

        AppHolder.post(() -> loadWithGlide(task));
    }

    private void loadWithGlide(GlideDownloadTask task) {
        // Registered before the load so progress for this URL reaches the task.
        // detachProgressListener removes it on success, failure or stop.
        ProgressListenerRegistry.getInstance().addListener(task.getUrl(), task.progressListener);
        final File saveFile = new File(task.getSavePath());
        // DATA keeps the raw downloaded bytes in the disk cache and the memory cache is skipped.
        // Integer.MIN_VALUE for both sizes is Glide's original-size marker, so no resizing is
        // requested.
        RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                .priority(Priority.IMMEDIATE)
                .skipMemoryCache(true)
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE);

        // The target returned by preload is stored on the task. pauseTask, stopTask and
        // restartTask reach the live request through it.
        task.target = downloadOnly().apply(options).listener(new RequestListener<File>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                detachProgressListener(task);
                notifyTaskFailed(task, e);
                return false;
            }

            @Override
            public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                detachProgressListener(task);
                final File downloadFile = resource;
                // Example: a cached file under appDataDir/cache with a save path on external
                // storage crosses the boundary, so it is copied on a worker thread. Two paths that
                // are both inside, or both outside, the data directory are moved with renameTo.
                if (isCrossingDataDir(downloadFile, saveFile)) {
                    WorkThreadPool.execute(() -> copyAndNotify(downloadFile, saveFile, task));
                } else {
                    if (downloadFile.renameTo(saveFile)) {
                        notifyTaskSuccess(task);
                    } else {
                        notifyTaskFailed(task, new IOException("rename failed: " + saveFile));
                    }
                }
                return false;
            }

            private void copyAndNotify(File src, File dst, GlideDownloadTask task) {
                try {
                    FileUtil.copy(src, dst);
                    // The cached source is deleted only after the copy succeeds. A failure is
                    // reported from the worker thread, while success is posted back through
                    // AppHolder.post.
                    src.delete();

                    AppHolder.post(() -> notifySuccess(task));
                } catch (final Throwable e) {
                    notifyTaskFailed(task, e);
                }
            }

            private void notifySuccess(GlideDownloadTask task) {
                notifyTaskSuccess(task);
            }
        }).load(task.getUrl()).preload();
    }

    private void dispatchProgress(GlideDownloadTask task, long read, long total, float percent, boolean done) {
        // Only percent is forwarded; read, total and done are dropped.
        notifyTaskProgress(percent, task);
    }

    protected OkProgressListener createProgressListener(GlideDownloadTask task) {
        task.progressListener = (read, total, percent, done) -> {
            dispatchProgress(task, read, total, percent, done);
        };
        return task.progressListener;
    }

    // true when exactly one of the two files lies under the app's data directory
    protected boolean isCrossingDataDir(File src, File dst) {
        boolean srcInDataDir = src.toString().startsWith(appDataDir);
        boolean dstInDataDir = dst.toString().startsWith(appDataDir);

        return srcInDataDir != dstInDataDir;
    }

    /**
     * Unregisters by URL and by this exact listener instance, then nulls the field. The cast
     * assumes a GlideDownloadTask.
     */
    protected void detachProgressListener(DownloadTask task) {
        ProgressListenerRegistry
                .getInstance()
                .removeListener(task.getUrl(), ((GlideDownloadTask)task).progressListener);
        ((GlideDownloadTask)task).progressListener = null;
    }


    /**
     * Each notify method catches any Throwable, including the NullPointerException from a null
     * listener, so a failing callback cannot break the engine's flow.
     */
    protected void notifyTaskStart(DownloadTask task) {
        try{
            task.getListener().onTaskStart(task);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void notifyTaskPaused(DownloadTask task) {
        try{
            task.getListener().onTaskPaused(task);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void notifyTaskStop(DownloadTask task) {
        try{
            task.getListener().onTaskStop(task);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void notifyTaskSuccess(DownloadTask task) {
        try{
            task.getListener().onTaskSuccess(task);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void notifyTaskFailed(DownloadTask task, Throwable e) {
        try{
            task.getListener().onTaskFailed(task, e);
        }catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected void notifyTaskProgress(float progress, DownloadTask task) {
        try{
            task.getListener().onProgress(task, progress);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @MainThread
    @Override
    public void pauseTask(DownloadTask task) {
        if(!(task instanceof GlideDownloadTask)) {
            return;
        }

        // Removing the task keeps resumePendingTasks from relaunching it. A later startTask
        // re-adds it and, because the target is kept, restarts the cleared request.
        tasks.remove(task);

        Target<File> target = ((GlideDownloadTask)task).target;
        if (target == null) {
            return;
        }
        Request request = target.getRequest();
        if(request == null) {
            return;
        }
        // Reports a pause only on an actual transition, never twice. Glide 4.8 pauses a request by
        // clearing it.
        if(request.isRunning()) {
            request.clear();
            notifyTaskPaused(task);
        }
    }

    @MainThread
    @Override
    public void stopTask(DownloadTask task) {
        if(!(task instanceof GlideDownloadTask)) {
            return;
        }

        // A task stopped before it ever launched is simply dropped here, with no callback.
        tasks.remove(task);

        if (((GlideDownloadTask)task).target == null) {
            return;
        }

        Request request = ((GlideDownloadTask)task).target.getRequest();
        if(request == null) {
            return;
        }
        // A paused request is a cleared one in Glide 4.8, so a stop acts on any request still held.
        {
            // Nulling the target sends the next startTask through loadTask and a brand-new request
            // instead of restartTask.
            request.clear();
            ((GlideDownloadTask)task).target = null;
            detachProgressListener(task);
            notifyTaskStop(task);
        }
    }

    protected  void restartTask(DownloadTask task) {
        Target<File> target = ((GlideDownloadTask)task).target;
        if(target == null) {
            return;
        }

        Request request = target.getRequest();
        if(request == null) {
            return;
        }
        // Only a cleared (paused) or failed request is begun again. A running or completed request
        // is left alone and no start is reported.
        if(request.isCleared() || request.isFailed()) {
            request.begin();
            notifyTaskStart(task);
        }
    }

    private static final class EmptyTreeNode implements RequestManagerTreeNode {
        @Override
        public Set<RequestManager> getDescendants() {
            return Collections.emptySet();
        }
    }

    /**
     * A lifecycle that never stops. Each listener is started as soon as it is added, so starting
     * and stopping come only from subclasses calling onStart and onStop.
     */
    private static class NoOpLifecycle implements Lifecycle {
        @Override
        public void removeListener(LifecycleListener listener) {} //NO OP

        @Override
        public void addListener(LifecycleListener listener) {
            listener.onStart();
        }
    }
}
