/*
 * Keeps one process-wide listener list. addListener ignores null and duplicates, and every
 * notification goes to all listeners, each of which filters by video id itself.
 */
package com.calbenor.android.manager.video_status;

import com.calbenor.android.base.play.VideoState;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the screens showing a video when its owner makes it private or public.
 */
public class VideoStateObserver {
    private static final VideoStateObserver INSTANCE = new VideoStateObserver();

    private final List<VideoStateListener> listeners = new ArrayList<>();

    public interface VideoStateListener {
        void onVideoStateChanged(String videoId, VideoState state);
    }

    public static VideoStateObserver getInstance() {
        return INSTANCE;
    }

    private VideoStateObserver() {
    }

    public synchronized void addListener(VideoStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(VideoStateListener listener) {
        listeners.remove(listener);
    }

    public void notifyVideoStateChanged(String videoId, VideoState state) {
        List<VideoStateListener> current;
        synchronized (this) {
            // A copy taken under the lock is iterated outside it, on the notifying thread, so a
            // listener can remove itself during its callback. A listener removed after the copy is
            // taken still hears this notification.
            current = new ArrayList<>(listeners);
        }
        for (VideoStateListener listener : current) {
            listener.onVideoStateChanged(videoId, state);
        }
    }
}
