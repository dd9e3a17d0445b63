/*
 * Tracks active tasks in a map keyed by URL and hands each new task to one of three lazily created
 * engines, chosen by the task's type. addTask attaches a listener that drops the task from the map
 * once it succeeds, so a later addTask with the same URL starts a fresh download. removeTask stops
 * the task, detaches its listeners and drops it. App foreground and background changes are relayed
 * to whichever engines exist. The static ForegroundDetector is read only when an engine is first
 * created, so it must be set before the first task of each type.
 */
package com.calbenor.base.download;

import com.calbenor.base.app.ForegroundDetector;
import com.calbenor.base.download.engine.DownloadEngine;
import com.calbenor.base.download.engine.DownloadEngineFactory;
import com.calbenor.base.download.glide.EngineFactory;
import com.calbenor.base.util.log.DebugLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理多个下载引擎，运行下载任务，提供添加、去除下载任务等方法
 */
public class DownloadManager2 {

    /**
     * Because the map is keyed by URL, at most one task per URL is tracked. A second task with the
     * same URL is ignored by addTask, not queued.
     */
    private Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    private DownloadEngine foregroundEngine;
    private DownloadEngine backgroundEngine;
    private DownloadEngine keepAliveEngine;

    private static ForegroundDetector foregroundDetector;

    public static DownloadManager2 getInstance() {
        return InstanceHolder.instance;
    }

    public static void setForegroundDetector(ForegroundDetector foregroundDetector) {
        if (foregroundDetector != null) {
            DownloadManager2.foregroundDetector = foregroundDetector;
        }
    }

    public void notifyAppForeground() {
        if (foregroundEngine != null) {
            foregroundEngine.onAppForeground();
        }
        if (backgroundEngine != null) {
            backgroundEngine.onAppForeground();
        }
        if (keepAliveEngine != null) {
            keepAliveEngine.onAppForeground();
        }
    }

    public void notifyAppBackground() {
        if (foregroundEngine != null) {
            foregroundEngine.onAppBackground();
        }
        if (backgroundEngine != null) {
            backgroundEngine.onAppBackground();
        }
        if (keepAliveEngine != null) {
            keepAliveEngine.onAppBackground();
        }
    }

    private boolean containsTask(String url) {
        return tasks.containsKey(url);
    }

    /**
     * Stops the task through its engine and clears its listeners. The map removal goes by URL, so
     * it removes whatever task is stored under that URL, even a different object.
     */
    public void removeTask(DownloadTask task) {
        if (task == null)
            return;

        task.stop();
        task.clearListener();
        DebugLog.info("Download-Manager", "从Manager移除任务");
        tasks.remove(task.getUrl());
    }

    public void addTask(DownloadTask task) {
        if (task == null || containsTask(task.getUrl())) {
            return;
        }
        DebugLog.debug("Download-Manager", "添加下载任务到Manager");
        tasks.put(task.getUrl(), task);
        // DownloadTask.addListener places the newly added listener first in a new group, so this
        // internal listener runs before the caller's. On success it removes itself and then the
        // map entry.
        task.addListener(new ThrottledDownloadListener() {
            @Override
            public void onTaskSuccess(DownloadTask task) {
                super.onTaskSuccess(task);
                task.removeListener(this);
                tasks.remove(task.getUrl());
                DebugLog.info("Download-Manager", "下载成功,从Manager移除任务");
            }

            // Left empty because this listener only reacts to success.
            @Override
            public void onThrottledProgress(DownloadTask task, float progress) {

            }
        });
        DownloadEngine engine = selectEngine(task);
        // The engine is set before startTask so that a later stop() can reach it. The map entry
        // and listener are already in place when the engine starts.
        task.setEngine(engine);
        engine.startTask(task);
    }

    // 0: foreground, 1: background, 2: keep-alive; any other type has no engine
    private DownloadEngine selectEngine(DownloadTask task) {
        DownloadEngine engine = null;
        switch (task.getType()) {
            case 0:
                engine = getForegroundEngine();
                break;
            case 1:
                engine = getBackgroundEngine();
                break;
            case 2:
                engine = getKeepAliveEngine();
                break;
        }
        return engine;
    }

    /**
     * Created with the manager. The engines it builds are cached by the synchronized getters
     * below.
     */
    private DownloadEngineFactory engineFactory = new EngineFactory();

    /**
     * The method is synchronized, so concurrent addTask calls create at most one foreground
     * engine; the other two getters work the same way.
     */
    private synchronized DownloadEngine getForegroundEngine() {
        if (foregroundEngine == null) {
            foregroundEngine = engineFactory.createForegroundEngine(foregroundDetector);
        }
        return foregroundEngine;
    }

    private synchronized DownloadEngine getBackgroundEngine() {
        if (backgroundEngine == null) {
            backgroundEngine = engineFactory.createBackgroundEngine(foregroundDetector);
        }
        return backgroundEngine;
    }

    private synchronized DownloadEngine getKeepAliveEngine() {
        if (keepAliveEngine == null) {
            keepAliveEngine = engineFactory.createKeepAliveEngine(foregroundDetector);
        }
        return keepAliveEngine;
    }

    /**
     * The JVM initializes the holder on the first getInstance call, which gives thread-safe lazy
     * creation without explicit locking.
     */
    private static class InstanceHolder {
        private static DownloadManager2 instance = new DownloadManager2();
    }
}
