/*
 * Holds a download's URL, save path, engine type and resumable flag, plus one listener slot. That
 * slot becomes a DownloadListenerGroup once a second listener is added. The manager assigns the
 * engine with setEngine before starting, and stop delegates to it. The URL, path, type and flag
 * have no setters.
 */
package com.calbenor.base.download;

import android.support.annotation.MainThread;

import com.calbenor.base.download.engine.DownloadEngine;

/**
 * 只描述下载任务信息的对象
 */
public class DownloadTask {

    protected DownloadEngine engine;
    private String url;
    private String savePath;
    private int type;
    private DownloadListener listener;
    private boolean resumable;

    public DownloadTask(String url, String savePath, int type, boolean resumable, DownloadListener listener) {
        this.url = url;
        this.savePath = savePath;
        this.type = type;
        this.resumable = resumable;
        this.listener = listener;
    }

    public void setEngine(DownloadEngine engine) {
        this.engine = engine;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public int getType() {
        return type;
    }

    public DownloadListener getListener() {
        return listener;
    }

    /**
     * Example: with A already set, adding B builds a group [B, A], so B is notified before A.
     * Further listeners are appended after those, and the group drops duplicates.
     */
    public void addListener(DownloadListener listener) {
        if (listener == null)
            return;

        if (this.listener == null) {
            this.listener = listener;
        } else {
            if (this.listener instanceof DownloadListenerGroup) {
                ((DownloadListenerGroup) this.listener).addListener(listener);
            } else {
                DownloadListenerGroup group = new DownloadListenerGroup(listener);
                group.addListener(this.listener);
                this.listener = group;
            }
        }
    }

    /**
     * Clears the slot when the slot is empty or when the given listener is the only one; otherwise
     * it removes the listener from the group. A group that shrinks to one or zero entries stays a
     * group. A listener found in neither place is ignored.
     */
    public void removeListener(DownloadListener listener) {
        if (this.listener == null || listener == this.listener) {
            this.listener = null;
        } else {
            if (this.listener instanceof DownloadListenerGroup) {
                ((DownloadListenerGroup) this.listener).removeListener(listener);
            }
        }
    }

    /**
     * Does nothing until the manager has assigned an engine.
     */
    @MainThread
    public void stop() {
        if (engine != null) {
            engine.stopTask(this);
        }
    }

    /**
     * Drops the single listener or the whole group at once; removeTask calls this.
     */
    void clearListener() {
        this.listener = null;
    }

    @Override
    public String toString() {
        return "Url:" + url + ", SaveTo:" + savePath;
    }

}
