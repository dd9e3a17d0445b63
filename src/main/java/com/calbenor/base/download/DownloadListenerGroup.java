/*
 * Fans each DownloadListener callback out to a list, so one task can hold several listeners
 * through a single field. The list is a CopyOnWriteArrayList, which lets listeners add or remove
 * themselves during a callback without breaking the loop in progress. Each listener is called
 * inside its own try/catch, so an exception from one is printed and the others still run.
 */
package com.calbenor.base.download;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class DownloadListenerGroup implements DownloadListener {

    private List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Varargs entries are added as given, without the null and duplicate checks of addListener.
     * Null entries are skipped later, at dispatch time.
     */
    public DownloadListenerGroup(DownloadListener... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
    }

    /**
     * Ignores null and any listener already present by equals, so a listener added through this
     * method is notified once per event.
     */
    public void addListener(DownloadListener listener) {
        if (listener == null)
            return;

        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the first equal entry; a listener that is not present is silently ignored.
     */
    public void removeListener(DownloadListener listener) {
        if (listener == null)
            return;

        listeners.remove(listener);
    }

    @Override
    public void onTaskStart(DownloadTask task) {
        // Iterates a snapshot of the list. A listener added during this loop is not called for
        // this event, and one removed mid-loop may still be called once.
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskStart(task);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskPaused(DownloadTask task) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskPaused(task);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskStop(DownloadTask task) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskStop(task);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskSuccess(DownloadTask task) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskSuccess(task);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskFailed(DownloadTask task, Throwable throwable) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskFailed(task, throwable);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onProgress(DownloadTask task, float progress) {
        // The progress value goes to every listener unchanged; any throttling is up to each
        // listener.
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onProgress(task, progress);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
