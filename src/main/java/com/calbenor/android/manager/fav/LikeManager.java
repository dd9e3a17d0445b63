/*
 * Every like or unlike first passes start, which marks the video id as in flight, and then goes to
 * MGHttpManager with a LikeCallback holding the id, the direction and the calling listener. Both
 * the success and the failure path call finish to release the id, and only success goes on to
 * notifyChange. The listener list and the in-flight set share the instance's monitor, while the
 * listeners themselves are called outside it.
 */
package com.calbenor.android.manager.fav;

import com.calbenor.android.entity.like.LikeResponse;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.log.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Likes and unlikes videos on the server, one request per video at a time. When the server
 * confirms, the caller's listener and every registered listener showing that video hear the new
 * state and the server's like count.
 */
public class LikeManager {
    private static final String TAG = "LIKE-TAG";
    private static final LikeManager INSTANCE = new LikeManager();

    private final List<LikeListener> listeners = new ArrayList<>();
    private final Set<String> processing = new HashSet<>();

    public interface LikeListener {
        /**
         * realTime is true for a change the server has just confirmed.
         */
        void onLikeChange(String videoId, boolean liked, int likeCount, boolean realTime);

        String getVideoId();
    }

    public static LikeManager getInstance() {
        return INSTANCE;
    }

    private LikeManager() {
    }

    public synchronized void addListener(LikeListener listener) {
        // Duplicates are ignored, so a listener added twice is told once and a single
        // removeListener drops it.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(LikeListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isProcessing(String videoId) {
        return processing.contains(videoId);
    }

    public void like(String videoId, LikeListener listener) {
        // A null id, or one already in flight, makes start return false, and the request is
        // dropped without calling the listener.
        if (!start(videoId)) {
            return;
        }
        MGHttpManager.getInstance().likeVideo(videoId, new LikeCallback(videoId, true, listener));
    }

    public void unlike(String videoId, LikeListener listener) {
        if (!start(videoId)) {
            return;
        }
        MGHttpManager.getInstance().dislikeVideo(videoId, new LikeCallback(videoId, false, listener));
    }

    private synchronized boolean start(String videoId) {
        // Set.add returns false for an id already present, so the check and the mark are one step
        // under the lock; for example, two quick taps on one video send a single request.
        return videoId != null && processing.add(videoId);
    }

    private synchronized void finish(String videoId) {
        processing.remove(videoId);
    }

    private void notifyChange(String videoId, boolean liked, int likeCount, LikeListener caller) {
        List<LikeListener> targets = new ArrayList<>();
        if (caller != null) {
            targets.add(caller);
        }
        // Matches are collected under the lock and called after it, so a listener may add or
        // remove listeners from onLikeChange. The caller is skipped here by identity, so a caller
        // that is also registered for the same video is told once.
        synchronized (this) {
            for (LikeListener listener : listeners) {
                if (listener != caller && videoId.equals(listener.getVideoId())) {
                    targets.add(listener);
                }
            }
        }
        for (LikeListener listener : targets) {
            listener.onLikeChange(videoId, liked, likeCount, true);
        }
    }

    private class LikeCallback implements MGHttpCallback<LikeResponse> {
        private final String videoId;
        private final boolean like;
        private final LikeListener caller;

        LikeCallback(String videoId, boolean like, LikeListener caller) {
            this.videoId = videoId;
            this.like = like;
            this.caller = caller;
        }

        @Override
        public void handleResponse(LikeResponse response) {
            finish(videoId);
            // A null response reports a like count of 0.
            notifyChange(videoId, like, response != null ? response.getLikeNum() : 0, caller);
        }

        @Override
        public void onResponseFail(Throwable throwable) {
            // On failure no listener is called, so each one keeps whatever state it showed before
            // the request.
            finish(videoId);
            DebugLog.debug(TAG, (like ? "like" : "unlike") + " failed, vid:" + videoId + ", " + throwable);
        }
    }
}
