/*
 * Implements IMediaPlayer on the platform android.media.MediaPlayer, mirroring MediaPlayerAdapter
 * so that PlayerFactory can hand out either one behind the same interface. Each call forwards to
 * one platform player created in the constructor. Null checks make the getters return 0, false or
 * null when there is no player. Listener setters wrap the caller's listener in a platform listener
 * that reports this object as the player. Callers must keep the platform player's state order:
 * data source, then prepare or prepareAsync, then start, with release last.
 */
package com.calbenor.android.player.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public class SystemMediaPlayer implements IMediaPlayer {

    /**
     * The single platform player, assigned only in the constructors.
     */
    private MediaPlayer player;

    public SystemMediaPlayer() {
        player = new MediaPlayer();
    }

    /**
     * The context is not used: the platform player is built exactly as in the no-argument
     * constructor. PlayerFactory calls this form.
     */
    public SystemMediaPlayer(Context context) {
        player = new MediaPlayer();
    }

    @Override
    public void reset() {
        if (player != null) {
            player.reset();
        }
    }

    @Override
    public void setLooping(boolean looping) {
        // Uses the platform player's own setLooping, whereas the Apollo adapter writes a named
        // option instead.
        if (player != null) {
            player.setLooping(looping);
        }
    }

    @Override
    public int getBufferProgress() {
        return 0;
    }

    /**
     * Exceptions thrown by the platform setDataSource propagate unchanged to the caller, as the
     * interface declares.
     */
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
     * Returns 0 without a player; otherwise it returns the platform position in milliseconds, the
     * same unit seekTo takes.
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

    /**
     * The platform seek runs asynchronously; its end is reported through the wrapper set by
     * setOnSeekCompleteListener, if one is installed.
     */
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
     * No frame is captured here, so callers of getCurrentFrame must handle a null result from this
     * implementation.
     */
    @Override
    public Bitmap getCurrentFrame() {
        return null;
    }

    /**
     * Unlike MediaPlayerAdapter, this neither stops playback nor detaches listeners first; it only
     * releases the platform player.
     */
    @Override
    public void release() {
        if (player != null) {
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

    @TargetApi (14)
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
        return 0;
    }

    /**
     * The wrapper reports SystemMediaPlayer.this rather than the platform player, so callers see
     * only the interface type.
     */
    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        if (player != null) {
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    listener.onPrepared(SystemMediaPlayer.this);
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
                    listener.onCompletion(SystemMediaPlayer.this);
                }
            });
        }
    }

    @Override
    public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {

        if (player != null) {
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    listener.onBufferingUpdate(SystemMediaPlayer.this, percent);
                }
            });
        }
    }

    /**
     * The listener's boolean goes back to the platform player. Under the platform contract,
     * returning false from onError makes the player go on to call the completion listener.
     */
    @Override
    public void setOnErrorListener(final OnErrorListener listener) {

        if (player != null) {
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    return listener.onError(SystemMediaPlayer.this, what, extra);
                }
            });
        }
    }

    /**
     * what and extra pass through unchanged; compare what with getMediaInfoBufferingStart and
     * getMediaInfoBufferingEnd to detect buffering.
     */
    @Override
    public void setOnInfoListener(final OnInfoListener listener) {

        if (player != null) {
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return listener.onInfo(SystemMediaPlayer.this, what, extra);
                }
            });
        }
    }

    /**
     * The stream type, for example AudioManager.STREAM_MUSIC, goes to the platform
     * setAudioStreamType; the Apollo adapter sends it to setAudioTrack instead.
     */
    @Override
    public void setAudioStreamType(int streamType) {

        if (player != null) {
            player.setAudioStreamType(streamType);
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {

    }

    /**
     * The null check inside the wrapper means a null listener still installs a wrapper, but size
     * changes are then ignored.
     */
    @Override
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener listener) {

        if (player != null) {
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (listener != null) {
                        listener.onVideoSizeChanged(SystemMediaPlayer.this, width, height);
                    }
                }
            });
        }
    }

    @Override
    public void setOnSeekCompleteListener(final OnSeekCompleteListener listener) {

        if (player != null) {
                player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        if (listener != null) {
                            listener.onSeekComplete(SystemMediaPlayer.this);
                        }
                    }
                });
        }
    }

    /**
     * Returns the platform MEDIA_ERROR_IO code, so callers can match the what argument of onError
     * without knowing which player is active; with no player it returns 0.
     */
    @Override
    public int getMediaErrorIo() {
        int errorId = 0;

        if (player != null) {
            errorId = MediaPlayer.MEDIA_ERROR_IO;
        }

        return errorId;
    }

    @Override
    public void setSubEncoding(String encoding) {

    }

    /**
     * These platform buffering constants, here and in the next method, are what callers compare
     * with the what argument of onInfo.
     */
    @Override
    public int getMediaInfoBufferingStart() {
        int infoId = 0;

        if (player != null) {
            infoId = MediaPlayer.MEDIA_INFO_BUFFERING_START;
        }

        return infoId;
    }

    @Override
    public int getMediaInfoBufferingEnd() {
        int infoId = 0;

        if (player != null) {
            infoId = MediaPlayer.MEDIA_INFO_BUFFERING_END;
        }

        return infoId;
    }

    @Override
    public void setBufferSize(long bufferSize) {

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

    @Override
    public void setExternalValueListener(IRequestExternalValueListener mRequestExternalValueCallback) {

    }

    @Override
    public void setStatisticHelper(IVideoStatistic statisticHelper) {

    }

    @Override
    public void setVideoChroma(int videoChroma) {

    }
}
