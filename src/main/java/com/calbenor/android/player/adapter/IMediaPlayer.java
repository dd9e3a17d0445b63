package com.calbenor.android.player.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Common surface over the platform android.media.MediaPlayer and the Apollo player, so callers can
 * switch backends through PlayerFactory without other changes. An implementation may leave a
 * method empty, or return 0, false or null, where its backend has no equivalent.
 */
public interface IMediaPlayer {

    void setDataSource(Context context, Uri uri) throws IllegalStateException, IllegalArgumentException, SecurityException, IOException;

    void setDataSource(String path) throws IllegalStateException, IllegalArgumentException, SecurityException, IOException;

    void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    int getCurrentPosition();

    int getDuration();

    boolean isPlaying();

    void seekTo(int msec);

    void start();

    void pause();

    void stop();

    void release();

    void setAudioStreamType(int streamType);

    void setScreenOnWhilePlaying(boolean screenOn);

    void setSubEncoding(String encoding);

    void prepareAsync();

    void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener);

    void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener);

    void setBufferSize(long bufferSize);

    void setVideoChroma(int videoChroma);

    void setVideoQuality(int videoQuality);

    void setDeinterlace(boolean deinterlace);

    void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener);

    void setOnErrorListener(IMediaPlayer.OnErrorListener listener);

    void setOnInfoListener(IMediaPlayer.OnInfoListener listener);

    void prepare() throws IllegalStateException, IOException;

    int getVideoWidth();

    int getVideoHeight();

    /**
     * Both implementations return 0 here. Derive the ratio from getVideoWidth and getVideoHeight
     * instead, e.g. 1920 / 1080 ≈ 1.78.
     */
    float getVideoAspectRatio();

    void setVolume(float leftVolume, float rightVolume);

    void setDisplay(SurfaceHolder surfaceHolder);

    void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener);

    void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener);

    /**
     * Returns the backend's I/O error code, for comparing against the what argument of
     * OnErrorListener. It is 0 when the implementation holds no player.
     */
    int getMediaErrorIo();

    /**
     * The buffering start and end codes are for comparing against OnInfoListener's what argument.
     * Both are 0 when there is no player.
     */
    int getMediaInfoBufferingStart();

    int getMediaInfoBufferingEnd();

    /**
     * May return null; the platform-backed implementation always does.
     */
    Bitmap getCurrentFrame();

    void releaseDisplay();

    /**
     * Both implementations return 0.
     */
    int getBufferProgress();

    void reset();

    void setSurface(Surface surface);

    void setLooping(boolean looping);

    void setExternalValueListener(IRequestExternalValueListener mRequestExternalValueCallback);

    void setStatisticHelper(IVideoStatistic statisticHelper);

    /**
     * Interface definition for a callback to be invoked when the media
     * source is ready for playback.
     */
    interface OnPreparedListener {
        /**
         * Called when the media file is ready for playback.
         *
         * @param player the MediaPlayer that is ready for playback
         */
        void onPrepared(IMediaPlayer player);
    }

    /**
     * Interface definition of a callback to be invoked when playback of
     * a media source has completed.
     */
    interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached
         * during playback.
         *
         * @param player the MediaPlayer that reached the end of the file
         */
        void onCompletion(IMediaPlayer player);
    }

    /**
     * Interface definition of a callback to be invoked indicating buffering
     * status of a media resource being streamed.
     */
     interface OnBufferingUpdateListener {
        /**
         * Called to update status in buffering a media stream.
         *
         * @param mp      the MediaPlayer the update pertains to
         * @param percent the percentage of the content
         *                that has been buffered or played thus far
         */
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    /**
     * Interface definition of a callback to be invoked to communicate some
     * info and/or warning about the media or its playback.
     */
     interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp    the MediaPlayer the info pertains to.
         * @param what  the type of info or warning.
         * @param extra an extra code, specific to the info.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    /**
     * Interface definition of a callback to be invoked to communicate an
     * error about the media or its playback.
     */
     interface OnErrorListener {

        /**
         * Called to indicate an error.
         * @param mp the MediaPlayer the error pertains to.
         * @param what the type of error that has occurred.
         * @param extra an extra code, specific to the error.
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    /**
     * Interface definition of a callback to be invoked when the
     * video size is first known or updated
     */
     interface OnVideoSizeChangedListener
    {
        /**
         * Called to indicate the video size
         *
         * @param mp        the MediaPlayer associated with this callback
         * @param width     the width of the video
         * @param height    the height of the video
         */
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of a seek operation.
         *
         * @param iMediaPlayer the MediaPlayer that issued the seek operation
         */
        void onSeekComplete(IMediaPlayer iMediaPlayer);
    }

    /**
     * Lets the player ask the app for values by integer key. defaultValue is passed as a String
     * whatever the return type.
     */
    interface IRequestExternalValueListener {

        int getIntValue(int key, String defaultValue);
        float getFloatValue(int key, String defaultValue);
        String getStringValue(int key, String defaultValue);
    }

    /**
     * Receives a report as string key/value pairs. MediaPlayerAdapter hands the boolean result
     * back to the player unchanged.
     */
    interface IVideoStatistic {
        boolean upload(HashMap<String, String> report);
    }
}
