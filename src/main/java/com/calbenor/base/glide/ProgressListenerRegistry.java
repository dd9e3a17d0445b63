/*
 * Keeps one process-wide map from URL to progress listeners and forwards progress reports to them.
 * Callers register with addListener and unregister with removeListener. dispatchProgress turns the
 * byte counts into a percent and, for each registered listener, queues a task through
 * AppHolder.post that calls notifyListener. Changes to the map are made under the instance lock,
 * and each URL's list is a synchronized list.
 */
package com.calbenor.base.glide;

import android.text.TextUtils;

import com.calbenor.base.app.AppHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProgressListenerRegistry {

    private static class InstanceHolder {
        private static ProgressListenerRegistry instance = new ProgressListenerRegistry();
    }

    /**
     * An entry is created on the first add for a URL, and removeListener drops the entry once its
     * list becomes empty.
     */
    private final Map<String, List<OkProgressListener>> listenersByUrl = new ConcurrentHashMap<>();

    private ProgressListenerRegistry() {
    }

    public static ProgressListenerRegistry getInstance() {
        return InstanceHolder.instance;
    }

    public void addListener(String url, OkProgressListener listener) {
        // Empty URLs and null listeners are ignored without any error.
        if (TextUtils.isEmpty(url) || listener == null) {
            return;
        }
        List<OkProgressListener> listeners;
        // The lookup and insert happen together under the lock, so two callers adding for the same
        // new URL end up sharing one list rather than each putting its own.
        synchronized (this){
            listeners = listenersByUrl.get(url);
            if (listeners == null) {
                listeners = Collections.synchronizedList(new ArrayList<>());
                listenersByUrl.put(url, listeners);
            }
        }
        // This add runs outside the instance lock and relies on the list being a synchronized
        // list, which locks on the list itself.
        listeners.add(listener);
    }

    public void removeListener(String url, OkProgressListener listener) {
        if (TextUtils.isEmpty(url) || listener == null) {
            return;
        }
        synchronized (this) {
            List<OkProgressListener> listeners = listenersByUrl.get(url);
            if (listeners != null) {
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    listenersByUrl.remove(url);
                }
            }
        }
    }

    public void dispatchProgress(final String url,
                                 final long current,
                                 final long total,
                                 final boolean done) {
        // A total of zero or less is dropped, which also keeps the division below from dividing by
        // zero.
        if (TextUtils.isEmpty(url) || total <= 0) {
            return;
        }
        long value = current;
        // Example: current 512 and total 2048 give 25.0.
        float percent = current * 100f / total;
        // A finished load always reports the full total and 100 percent, whatever current was.
        if (done) {
            value = total;
            percent = 100f;
        }
        // Iteration holds the instance lock, which removeListener also takes before changing a
        // list.
        synchronized (this) {
            List<OkProgressListener> listeners = listenersByUrl.get(url);
            if (listeners == null) {
                return;
            }
            for (final OkProgressListener listener : listeners) {
                if (listener == null) {
                    continue;
                }
                // The lambda can only capture effectively final locals, so value and percent are
                // copied here.
                final long valueCopy = value;
                final float percentCopy = percent;
                // The listener is not called inside this loop; it is called by the task handed to
                // AppHolder.post.
                AppHolder.post(() -> notifyListener(listener, valueCopy, total, percentCopy, done));
            }
        }
    }

    private static void notifyListener(OkProgressListener listener,
                                       long value,
                                       long total,
                                       float percent,
                                       boolean done) {
        listener.update(value, total, percent, done);
    }
}
