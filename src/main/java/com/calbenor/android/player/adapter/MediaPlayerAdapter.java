/*
 * Adapts the Apollo MediaPlayer to IMediaPlayer, so callers can drive it the same way as the
 * platform player. Each call forwards to the one Apollo player created in the constructor. A null
 * check guards every forwarding call, and getters return 0, false or null when it fails. Callback
 * setters wrap the caller's listener in an Apollo listener that reports this adapter, not the
 * Apollo player, as the source. Calls follow the wrapped player's own order: set a data source and
 * display, prepare or prepareAsync, then start. release stops the player and detaches the
 * callbacks before releasing it.
 */
package com.calbenor.android.player.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.UCMobile.Apollo.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayerAdapter implements IMediaPlayer {

    /**
     * The single Apollo player that every method forwards to; it is assigned only in the
     * constructor.
     */
    private MediaPlayer player;

    /**
     * The context goes straight to the Apollo player; PlayerFactory passes the application context
     * here, not an activity.
     */
    public MediaPlayerAdapter(Context context) {
        player = new MediaPlayer(context);
    }

    @Override
    public void reset() {
        if (player != null) {
            player.reset();
        }
    }

    @Override
    public void setLooping(boolean looping) {
        if (player != null) {
            // Looping is set through a named string option, not a dedicated call: "1" stands for
            // true and "0" for false, so setLooping(true) writes "1" to rw.instance.set_looping.
            player.setOption("rw.instance.set_looping", looping ? "1" : "0");
        }
    }

    @Override
    public int getBufferProgress() {
        return 0;
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IllegalStateException, IllegalArgumentException,
            SecurityException, IOException {
        if (player != null) {
            player.setDataSource(context, uri);
        }
    }

    @Override
    public void setDataSource(String path) throws IllegalStateException, IllegalArgumentException,
            SecurityException, IOException {
        if (player != null) {
            player.setDataSource(path);
        }
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        if (player != null) {
            player.setDataSource(context, uri, headers);
        }
    }

    /**
     * Returns 0 when there is no player; otherwise it returns the Apollo player's position, in the
     * same unit that seekTo takes.
     */
    @Override
    public int getCurrentPosition() {
        int pos = 0;

        if (player != null) {
            pos = player.getCurrentPosition();
        }

        return pos;
    }

    @Override
    public int getDuration() {
        int duration = 0;

        if (player != null) {
            duration = player.getDuration();
        }

        return duration;
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;

        if (player != null) {
            isPlaying = player.isPlaying();
        }

        return isPlaying;
    }

    @Override
    public void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Stops playback, then detaches all seven callbacks this adapter can register, so that no
     * wrapper passes an event to the caller's listeners during teardown. Only after that is the
     * Apollo player released.
     */
    @Override
    public void release() {
        if (player != null) {
            player.stop();

            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnErrorListener(null);
            player.setOnInfoListener(null);
            player.setOnVideoSizeChangedListener(null);
            player.setOnSeekCompleteListener(null);

            player.release();
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (player != null) {
            player.setScreenOnWhilePlaying(screenOn);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        if (player != null) {
            player.setDisplay(surfaceHolder);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void prepareAsync() {
        if (player != null) {
            player.prepareAsync();
        }
    }

    @Override
    public void prepare() throws IllegalStateException, IOException {
        if (player != null) {
            player.prepare();
        }
    }

    @Override
    public int getVideoWidth() {
        int width = 0;

        if (player != null) {
            width = player.getVideoWidth();
        }

        return width;
    }

    @Override
    public int getVideoHeight() {
        int height = 0;

        if (player != null) {
            height = player.getVideoHeight();
        }

        return height;
    }

    @Override
    public float getVideoAspectRatio() {
        return 0.0F;
    }

    /**
     * The anonymous wrapper captures the caller's listener and passes MediaPlayerAdapter.this, so
     * the caller only ever sees the IMediaPlayer type.
     */
    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        if (player != null) {
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    listener.onPrepared(MediaPlayerAdapter.this);
                }
            });
        }
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {

        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    listener.onCompletion(MediaPlayerAdapter.this);
                }
            });
        }
    }

    /**
     * The percent value from the Apollo player reaches the caller's listener unchanged.
     */
    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {

        if (player != null) {
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    listener.onBufferingUpdate(MediaPlayerAdapter.this, percent);
                }
            });
        }
    }

    /**
     * The listener's boolean goes back to the Apollo player unchanged, so the caller decides
     * whether the error counts as handled.
     */
    @Override
    public void setOnErrorListener(final OnErrorListener listener) {

        if (player != null) {
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    return listener.onError(MediaPlayerAdapter.this, what, extra);
                }
            });
        }
    }

    /**
     * As with errors, the what and extra codes and the handled flag pass through unchanged;
     * compare what with getMediaInfoBufferingStart and getMediaInfoBufferingEnd.
     */
    @Override
    public void setOnInfoListener(final OnInfoListener listener) {

        if (player != null) {
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return listener.onInfo(MediaPlayerAdapter.this, what, extra);
                }
            });
        }
    }

    /**
     * The stream type is given to the Apollo player's setAudioTrack, because the adapter has no
     * stream-type call to forward to; the int is not translated.
     */
    @Override
    public void setAudioStreamType(int streamType) {

        if (player != null) {
            player.setAudioTrack(streamType);
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {

        if (player != null) {
            player.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * Returns null when there is no player; otherwise it returns whatever Bitmap the Apollo player
     * gives for the current frame, so callers must handle null.
     */
    @Override
    public Bitmap getCurrentFrame() {
        Bitmap bitmap = null;

        if (player != null) {
            bitmap = player.getCurrentFrame();
        }

        return bitmap;
    }

    /**
     * The null check inside the wrapper lets callers pass null: a wrapper is still installed, but
     * size events are then dropped instead of reaching a listener.
     */
    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {

        if (player != null) {
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (listener != null) {
                        listener.onVideoSizeChanged(MediaPlayerAdapter.this, width, height);
                    }
                }
            });
        }
    }

    /**
     * Uses the same null-tolerant wrapping as the video-size callback, so a null listener silently
     * ignores seek completions.
     */
    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {

        if (player != null) {
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onSeekComplete(MediaPlayerAdapter.this);
                    }
                }
            });
        }
    }

    /**
     * -1004 is the value the platform MediaPlayer uses for MEDIA_ERROR_IO. Returning it lets
     * callers compare the what argument of onError against this result, whichever implementation
     * is active. With no player the method returns 0.
     */
    @Override
    public int getMediaErrorIo() {
        int errorId = 0;

        if (player != null) {
            errorId = -1004;
        }

        return errorId;
    }

    @Override
    public void setSubEncoding(String encoding) {

    }

    /**
     * 701 and 702 (below) match the platform MEDIA_INFO_BUFFERING_START and
     * MEDIA_INFO_BUFFERING_END values. SystemMediaPlayer returns the platform constants
     * themselves, so callers get the same numbers from both players.
     */
    @Override
    public int getMediaInfoBufferingStart() {
        int infoId = 0;

        if (player != null) {
            infoId = 701;
        }

        return infoId;
    }

    @Override
    public int getMediaInfoBufferingEnd() {
        int infoId = 0;

        if (player != null) {
            infoId = 702;
        }

        return infoId;
    }

    @Override
    public void setBufferSize(long bufferSize) {

    }

    @Override
    public void setVideoChroma(int videoChroma) {

    }

    @Override
    public void setVideoQuality(int videoQuality) {


    }

    @Override
    public void setDeinterlace(boolean deinterlace) {

    }

    @Override
    public void releaseDisplay() {

    }

    /**
     * Bridges the caller's statistic helper to Apollo's own IVideoStatistic. Each report map is
     * passed through as is. With a null helper, upload returns false.
     */
    @Override
    public void setStatisticHelper(final IVideoStatistic statistic) {
        if (player != null) {
            player.setStatisticHelper(new com.UCMobile.Apollo.IVideoStatistic() {
                @Override
                public boolean upload(HashMap<String, String> map) {
                    if (statistic != null) {
                        return statistic.upload(map);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Each of the three lookups forwards the key and the default string to the caller's listener.
     * When the listener is null they return 0, 0.0f or null, not anything derived from the default
     * string.
     */
    @Override
    public void setExternalValueListener(final IRequestExternalValueListener listener) {
        if (player != null) {
            player.setExternalValueListener(new MediaPlayer.IRequestExternalValueListener() {
                @Override
                public int getIntValue(int i, String s) {
                    int res = 0;
                    if (listener != null) {
                        res = listener.getIntValue(i, s);
                    }
                    return res;
                }

                @Override
                public float getFloatValue(int i, String s) {
                    float res = 0;
                    if (listener != null) {
                        res = listener.getFloatValue(i, s);
                    }
                    return res;
                }

                @Override
                public String getStringValue(int i, String s) {
                    String res = null;
                    if (listener != null) {
                        res = listener.getStringValue(i, s);
                    }
                    return res;
                }
            });
        }
    }
}
