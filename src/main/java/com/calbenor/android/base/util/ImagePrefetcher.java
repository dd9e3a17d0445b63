/*
 * Preloads images ahead of display with low-priority Glide requests fed from a bounded queue of
 * URLs. prefetch enqueues and calls drainQueue, which starts requests while the number in flight
 * stays below a limit derived from the last network load time; each request's listener removes its
 * entry and drains again, so the queue empties as loads finish. pause, resume, cancelAll and reset
 * gate this loop, and nothing starts once the weakly held fragment is gone.
 */
package com.calbenor.android.base.util;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.analytics.FeedLoadLog;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.cache.ImageDiskCache;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Glide预取图片类，用于提前加载下一张图
 */

public class ImagePrefetcher {
    private final Queue<String> pendingUrls = new LinkedList<>();
    private long lastLoadDuration;
    /**
     * URLs with a started, still-running preload; the map's size is what drainQueue compares with
     * the concurrency limit.
     */
    private final ConcurrentHashMap<String, Target<Bitmap>> activeTargets = new ConcurrentHashMap<>();

    private WeakReference<Fragment> fragmentRef;
    private boolean paused;


    public ImagePrefetcher(Fragment fragment) {
        this.fragmentRef = new WeakReference<>(fragment);
    }

    private boolean hasFragment() {
        return fragmentRef.get() != null;
    }

    private Target<Bitmap> buildRequest(String url, RequestListener<Bitmap> listener) {
        final Fragment fragment = fragmentRef.get();
        // A fragment not attached to an activity uses the application context, so the request is
        // not tied to that fragment's lifecycle.
        RequestManager manager =
                fragment.getActivity() == null
                        ? Glide.with(AppHolder.getContext())
                        : Glide.with(fragment);
        return manager
                .asBitmap()
                .apply(RequestOptions.priorityOf(Priority.LOW))
                .load(url)
                .listener(listener)
                .preload();
    }

    /**
     * Picks how many preloads may run at once from the last remote load time: 250 ms gives 3, 450
     * ms gives 2, and 700 ms or the initial 0 gives 1.
     */
    private int maxConcurrency() {
        return lastLoadDuration > 0 && lastLoadDuration <= 300 ? 3 :
                lastLoadDuration > 300 && lastLoadDuration <= 600 ? 2 :
                        1;
    }

    private void drainQueue() {
        if (paused) {
            return;
        }
        if (!hasFragment()) {
            return;
        }
        while (!pendingUrls.isEmpty() && activeTargets.size() < maxConcurrency()) {
            final String url = pendingUrls.poll();
            if (activeTargets.containsKey(url)) {
                continue;
            }
            final long startTime = SystemClock.elapsedRealtime();
            final Target<Bitmap> target = buildRequest(url, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    activeTargets.remove(url);
                    drainQueue();
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    // Only remote loads update the duration, so cache hits don't make the network
                    // look faster than it is.
                    if (DataSource.REMOTE == dataSource && startTime > 0) { //统计网络加载耗时
                        lastLoadDuration = SystemClock.elapsedRealtime() - startTime;
                        FeedLoadLog.reportImageLoad("", url, lastLoadDuration);
                    }
                    activeTargets.remove(url);
                    drainQueue();
                    return false;
                }
            });
            Request request = target.getRequest();
            // A request that is not running after preload is not tracked, so it doesn't count
            // against the limit and the loop moves on to the next URL.
            if (request == null || !request.isRunning()) {
                continue;
            }
            activeTargets.put(url, target);
        }
    }

    public void prefetch(String url) {
        if (TextUtils.isEmpty(url) || !hasFragment()) {
            return;
        }
        if (ImageDiskCache.getCachedFile(AppHolder.getApplication(), url) != null) {
            return;
        }
        // A URL already pending is ignored; otherwise the queue is capped at 20 by dropping the
        // oldest, so with 20 pending a new URL evicts the head and the size stays 20.
        if (!pendingUrls.contains(url)) {
            while (pendingUrls.size() >= 20) {
                pendingUrls.poll();
            }
            pendingUrls.add(url);
            drainQueue();
        }
    }

    /**
     * Only removes a queued URL; a preload already running for it continues.
     */
    public void cancel(String url) {
        pendingUrls.remove(url);
    }

    public void clearPending() {
        pendingUrls.clear();
    }

    /**
     * Starts over for a list that was replaced: queued and running prefetches of the old list are
     * dropped, and prefetching goes on unless it was paused.
     */
    public void reset() {
        // cancelAll sets paused, so the earlier state must be read first; without it reset would
        // never resume.
        boolean wasPaused = paused;
        cancelAll();
        clearPending();
        if (!wasPaused) {
            resume();
        }
    }

    public void pause() {
        if (!paused) {
            paused = true;
        }
    }

    public void resume() {
        if (!paused) {
        } else {
            paused = false;
            drainQueue();
        }
    }

    public void cancelAll() {
        // Pausing first stops drainQueue from starting new preloads until resume is called.
        pause();
        try {
            if (activeTargets.isEmpty()) {
                return;
            }
            for (Target<Bitmap> target : activeTargets.values()) {
                final Request request = target.getRequest();
                if (request == null) {
                    continue;
                }
                request.clear();
            }
            activeTargets.clear();
        } catch (Throwable throwable) {
        }
    }
}
