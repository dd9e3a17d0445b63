/*
 * Wraps a MediaPlayer so that a loaded file plays from a fixed position. When a loop length is
 * set, a repeating handler task jumps back to that position every loop-length milliseconds. load
 * prepares the file, and onPrepared, registered before prepare, marks it ready and starts the
 * task. seekTo moves the restart position, while pause and release cancel the task.
 */
package com.calbenor.base.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class PlayerController {

    private MediaPlayer player;
    private Handler handler;
    private boolean prepared;
    // in milliseconds
    private int position, progressInterval, loopLength;

    public PlayerController() {
        this(new MediaPlayer());
    }

    public PlayerController(MediaPlayer player) {
        this(player, new Handler(Looper.myLooper()));
    }

    public PlayerController(MediaPlayer player, Handler handler) {
        this.player = player;
        this.handler = handler;
    }

    /**
     * Turning looping on with a non-positive length keeps the earlier loopLength. Turning it off
     * clears loopLength, so after the next prepare the interval is 0 and the task stops repeating.
     */
    public void setLooping(boolean looping, int length) {
        player.setLooping(looping);
        if (looping) {
            if (length > 0) {
                loopLength = length;
            }
        } else {
            loopLength = 0;
        }
    }

    /**
     * Restarts the cycle at once from msec. Before onPrepared the task does not touch the player
     * and only reschedules itself.
     */
    public void seekTo(int msec) {
        handler.removeCallbacks(loopTask);
        position = msec;
        handler.postDelayed(loopTask, 0L);
    }

    /**
     * Returns true once prepare succeeds. Returns false for a null player, an empty path or any
     * thrown error. Position resets to 0, so each new file starts from its beginning.
     */
    public boolean load(String path) {
        position = 0;
        try {
            handler.removeCallbacks(loopTask);
            if (player == null) {
                return false;
            }
            player.reset();
            prepared = false;
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            if (loopLength > 0) {
                player.setLooping(true);
            }

            player.setDataSource(path);
            player.setOnPreparedListener(this::onPrepared);
            player.prepare();

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void onPrepared(MediaPlayer player) {
        prepared = true;
        // With loopLength 3000 and a 10000 ms file, the task restarts playback every 3000 ms. With
        // loopLength 0 the interval is 0, so the task runs once and does not repeat.
        progressInterval = Math.min(loopLength, player.getDuration());
        handler.postDelayed(loopTask, 0L);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        try {
            if (player != null) {
                player.setOnCompletionListener(listener);
            }
        } catch (Throwable ignore) {
        }
    }

    private Runnable loopTask = new Runnable() {
        @Override
        public void run() {
            if ((player == null)) {
                return;
            }
            if (prepared) {
                // Seeking before start makes every pass begin at position rather than where the
                // previous pass stopped.
                player.seekTo(position);
                player.start();
            }
            if (progressInterval > 0) {
                handler.postDelayed(this, progressInterval);
            }
        }
    };

    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    public int getPosition() {
        return position;
    }

    public int getProgressInterval() {
        return progressInterval;
    }

    public void play() {
        if (player == null) {
            return;
        }
        try {
            player.start();
        } catch (Throwable ignore) {
        }
    }

    /**
     * The loop task is cancelled only when the player is actually playing, so a pending pass
     * cannot restart it.
     */
    public void pause() {
        if (player == null) {
            return;
        }
        try {
            if (player.isPlaying()) {
                player.pause();
                handler.removeCallbacks(loopTask);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the state after the toggle, for example true when a paused player was started.
     */
    public boolean togglePlay() {
        if (player == null) {
            return false;
        }
        try {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        } catch (Throwable ignore) {
        }
        return isPlaying();
    }

    /**
     * Clears handler and loopTask, so the instance is finished after this: seekTo then throws, and
     * load returns false.
     */
    public void release() {
        handler.removeCallbacks(loopTask);
        handler = null;
        loopTask = null;
        if (player != null) {
            player.setOnCompletionListener(null);
            stopAndRelease(player);
            player = null;
        }
    }

    /**
     * Stops only when playing, then releases. An error from stop is swallowed and also skips the
     * release.
     */
    public static void stopAndRelease(MediaPlayer mp) {
        if (mp == null) {
            return;
        }

        try {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
        } catch (Throwable ignored) {
        }
    }
}
