/*
 * Wraps one IMediaPlayer from PlayerFactory, shows it on a surface built by VideoSurfaceManager
 * and relays player events to a VideoViewCallBack. Callers set the callback and call init, which
 * builds the surface, the main-looper handler and the player type, before giving a path through
 * setVideoPath. openVideo creates the player only once path, URI, callback and surface all exist,
 * so it may run from setVideoURI or later from onSurfaceCreated. Most controls and queries act
 * only while the player is prepared and the callback's state passes isInPlaybackState. A seek
 * asked for before that point is stored and replayed in onPrepared.
 */
package com.calbenor.android.player.surface;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.calbenor.android.player.adapter.IMediaPlayer;
import com.calbenor.android.player.adapter.PlayerFactory;
import com.calbenor.android.player.statistic.PlayStatistic;
import com.calbenor.android.ui.ugc.videodetail.PlayPerfTracker;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.log.DebugLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives one IMediaPlayer on a surface from VideoSurfaceManager and forwards player events to
 * VideoViewCallBack. Controls act only when the player is prepared and the callback state counts
 * as playback.
 */
public class VideoView2 implements SufaceProviderCallback {

    /**
     * Tag passed to every DebugLog call in this class.
     */
    private String logTag = "Video-View";
    private Context context;
    private IMediaPlayer mediaPlayer;
    /**
     * Set true only in PreparedHandler.onPrepared and set false when openVideo builds a new player
     * or destroy runs; most public methods require it.
     */
    private boolean prepared;
    /**
     * Video size as last read. onPrepared reads it straight from the player, but the size-change
     * listener reads it through getters that return 0 outside playback state.
     */
    private int                  videoWidth;
    private int                  videoHeight;
    /**
     * Kept in step with the surface manager's fit-XY setting through setScaleToFill.
     */
    private boolean              scaleToFill                  = false;
    private String               videoPath;
    private Uri                  videoUri;
    /**
     * Headers for the URI data source, used by openVideo only when non-null and the player type
     * allows it.
     */
    private Map<String, String>  headers;
    private VideoViewCallBack    callback;
    /**
     * Stored even when the player cannot take the value yet, since setBufferSize assigns it after
     * the guarded call.
     */
    private long                 bufferSize;
    /**
     * Main-looper handler made in init. setDisplay, the info listener and onSurfaceChanged post to
     * it, so init must run before any of them.
     */
    private Handler              handler;
    /**
     * Layout mode reapplied with ratio 0 whenever the player type is 1.
     */
    private int                  layoutMode                   = 1;
    /**
     * Duration in ms cached by getDuration; -1 means not known.
     */
    private int                  cachedDuration;
    private int                  bufferPercent;
    /**
     * Seek target in ms requested before the player was ready; onPrepared replays it and clears it
     * to 0.
     */
    private int                  seekWhenPrepared;
    private ISurfaceView surfaceView;
    private VideoSurfaceManager surfaceManager;
    private IMediaPlayer.OnVideoSizeChangedListener sizeChangedCallback;
    private PlayerFactory playerFactory;
    private boolean looping;
    private PlayStatistic statistic;
    /**
     * Kept so that seekTo can update the pending position on the listener of a player that is
     * still preparing.
     */
    private PreparedHandler preparedListener;
    /**
     * Re-reads width and height through the guarded getters instead of using the arguments, then
     * passes the raw arguments to the external listener. Player type 1 gets a layout refresh;
     * other types fix the surface size unless either dimension is 0.
     */
    private IMediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height) {
            DebugLog.debug(logTag, "onVideoSizeChanged width = " + width + " height = " + height);
            videoWidth = getVideoWidth();
            videoHeight = getVideoHeight();
            if (sizeChangedCallback != null) {
                sizeChangedCallback.onVideoSizeChanged(mp, width, height);
            }
            if (playerFactory != null && mediaPlayer != null && playerFactory.getPlayerType() == 1) {
                setVideoLayout(layoutMode, 0);
            } else {
                if (videoWidth == 0 || videoHeight == 0) {
                    return;
                }
                if (surfaceView != null) {
                    surfaceView.setFixedSize(videoWidth, videoHeight);
                }
            }
        }
    };
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        public void onCompletion(IMediaPlayer mp) {
            if (callback != null) {
                callback.onCompletion(mp);
            }
        }
    };
    /**
     * Reports the error to statistics before anything else, then returns whatever the callback
     * returns, or false when there is no callback.
     */
    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            statistic.reportPlayError(framework_err, impl_err);
            DebugLog.info(logTag, "Error: " + framework_err + "," + impl_err);
            if (mediaPlayer != null) {
                mediaPlayer.getMediaErrorIo();
            }
            if (callback != null && callback.onError(mediaPlayer, framework_err, impl_err)) {
                return true;
            }
            return false;
        }
    };
    /**
     * Keeps the last percentage so that getBufferPercentage can answer without asking the player.
     */
    private IMediaPlayer.OnBufferingUpdateListener bufferingListener = new IMediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            bufferPercent = percent;
            if (callback != null) {
                callback.onBufferingUpdate(percent);
            }
        }
    };
    /**
     * Always returns false. Code 609 schedules reportPlayStart on the handler 30 ms later, even
     * when the player is already gone.
     */
    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (what == 609) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        statistic.reportPlayStart();
                    }
                }, 30);
            }
            if (mediaPlayer == null) {
                return false;
            }
            // Buffering start and end are compared against codes supplied by the current player
            // implementation, while 602 and 3 are fixed values.
            IMediaPlayer player = mediaPlayer;
            if (what == player.getMediaInfoBufferingStart()) {
                DebugLog.error(logTag, "BufferingStart currPos = " + getCurrentPosition());
                if (callback != null) {
                    callback.onMediaInfoBufferingStart();
                }
            } else if (what == player.getMediaInfoBufferingEnd()) {
                DebugLog.error(logTag, "BufferingEnd");
                if (callback != null) {
                    callback.onMediaInfoBufferingEnd();
                }
            } else if (what == 602) {
                DebugLog.error(logTag, "onInfo T3");
                if (callback != null) {
                    callback.onMediaInfoT3();
                }
            } else if (what == 3) {
                DebugLog.error(logTag, "onInfo rendering start");
                if (callback != null) {
                    callback.onMediaInfoRenderingStart();
                }
            }
            return false;
        }
    };
    /**
     * Forwards the current mediaPlayer field rather than the player passed in.
     */
    private IMediaPlayer.OnSeekCompleteListener seekCompleteListener = new IMediaPlayer.OnSeekCompleteListener() {
        public void onSeekComplete(IMediaPlayer mp) {
            if (callback != null) {
                callback.onSeekComplete(mediaPlayer);
            }
        }
    };
    /**
     * Reports end-of-play data and returns true only when a statistic object is set; the callback
     * hears of the end only in that case.
     */
    private IMediaPlayer.IVideoStatistic statisticListener = new IMediaPlayer.IVideoStatistic() {
        @Override
        public boolean upload(HashMap<String, String> data) {
            if (statistic != null) {
                statistic.reportPlayEnd(data);
                if (callback != null) {
                    callback.onPlayEnd(data);
                }
                return true;
            }
            return false;
        }
    };
    /**
     * Answers the player's requests for outside values through the callback, or with 0, 0 and null
     * when there is no callback.
     */
    private IMediaPlayer.IRequestExternalValueListener externalValueListener = new IMediaPlayer.IRequestExternalValueListener() {
        @Override
        public int getIntValue(int requestType, String key) {
            if (callback != null) {
                return callback.getIntValue(requestType, key);
            }
            return 0;
        }

        @Override
        public float getFloatValue(int requestType, String key) {
            if (callback != null) {
                return callback.getFloatValue(requestType, key);
            }
            return 0;
        }

        @Override
        public String getStringValue(int requestType, String key) {
            if (callback != null) {
                return callback.getStringValue(requestType, key);
            }
            return null;
        }
    };

    /**
     * Stores only the context; init must follow before the view or player can be used.
     */
    public VideoView2(Context ctx) {
        this.context = ctx;
    }

    public void setStatistic(PlayStatistic statistic) {
        this.statistic = statistic;
    }

    /**
     * Creates the surface first so that the surface view exists for initSurfaceView at the end.
     * Resets the cached size and lets the factory choose the player type that later branches
     * depend on.
     */
    public void init(boolean onlySystemPlayer, int viewType) {
        createSurface(viewType);
        handler = new Handler(Looper.getMainLooper());
        videoWidth = 0;
        videoHeight = 0;
        playerFactory = PlayerFactory.getInstance();
        playerFactory.selectPlayerType(onlySystemPlayer, context);
        if (surfaceView != null) {
            surfaceView.initSurfaceView();
        }
    }

    /**
     * Registers this object as the provider callback, so surface lifecycle events come back
     * through onSurfaceCreated, onSurfaceChanged and onSurfaceDestroyed.
     */
    private void createSurface(int viewType) {
        surfaceManager = new VideoSurfaceManager(context);
        surfaceManager.setProviderCallback(this);
        surfaceView = surfaceManager.createSurfaceView(viewType);
    }

    /**
     * Returns null before init or after destroy.
     */
    public View getView() {
        if (surfaceView != null) {
            return surfaceView.getSurfaceView();
        }
        return null;
    }

    public void setCallback(VideoViewCallBack callback) {
        this.callback = callback;
    }

    public void setLayoutParams(ViewGroup.LayoutParams layout) {
        View surfaceView = getView();
        if (surfaceView != null) {
            surfaceView.setLayoutParams(layout);
        }
    }

    /**
     * Returns -1 when no factory is held, that is before init or after destroy.
     */
    public int getCoreType() {
        if (playerFactory != null) {
            return playerFactory.getPlayerType();
        }
        return -1;
    }

    /**
     * Returns 0 when the player is missing, not prepared or outside playback state, and also when
     * the player throws.
     */
    public int getVideoWidth() {
        try {
            if (mediaPlayer != null && prepared && isInPlaybackState()) {
                return mediaPlayer.getVideoWidth();
            }
        } catch (Exception e) {
            if (AppHolder.isDebug()) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public int getVideoHeight() {
        try {
            if (mediaPlayer != null && prepared && isInPlaybackState()) {
                return mediaPlayer.getVideoHeight();
            }
        } catch (Exception e) {
            if (AppHolder.isDebug()) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns 0 under the same conditions as the size getters.
     */
    public float getAspectRatio() {
        try {
            if (mediaPlayer != null && prepared && isInPlaybackState()) {
                return mediaPlayer.getVideoAspectRatio();
            }
        } catch (Exception e) {
            if (AppHolder.isDebug()) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void setScaleToFill(boolean scaleToFill) {
        this.scaleToFill = scaleToFill;
        if (surfaceManager != null) {
            surfaceManager.setFitXY(this.scaleToFill);
        }
    }

    public void resetSurfaceSize() {
        DebugLog.debug(logTag, "resetHolderSize");
        if (surfaceView != null) {
            surfaceView.resetHolderSize();
        }
    }

    public void requestViewFocus() {
        View surfaceView = getView();
        if (surfaceView != null) {
            surfaceView.requestFocus();
        }
    }

    /**
     * Does nothing before preparation; otherwise passes the current size and aspect ratio with the
     * mode and ratio so the manager can compute the scale.
     */
    public void setVideoLayout(int layoutMode, float ratio) {
        DebugLog.debug(logTag, "setVideoLayout mode = " + layoutMode + " userRatio = " + ratio);
        if (!prepared || !isInPlaybackState()) {
            return;
        }
        if (surfaceManager != null) {
            surfaceManager.setScaleType(layoutMode, ratio, getVideoWidth(), getVideoHeight(), getAspectRatio());
        }
    }

    /**
     * Same guard as the two-argument form, but sets only the display mode on the manager.
     */
    public void setVideoLayout(int layoutMode) {
        DebugLog.debug(logTag, "setVideoLayout mode = " + layoutMode);
        if (!prepared || !isInPlaybackState()) {
            return;
        }
        if (surfaceManager != null) {
            surfaceManager.setDisplayMode(layoutMode);
        }
    }

    /**
     * The string is kept as well as the URI because openVideo refuses to run without it and
     * getCurrentFrame reads from it.
     */
    public void setVideoPath(String path) {
        videoPath = path;
        setVideoURI(Uri.parse(videoPath));
    }

    /**
     * openVideo may return at once when the surface or callback is missing; the later
     * onSurfaceCreated then opens the video.
     */
    public void setVideoURI(Uri uri) {
        videoUri = uri;
        DebugLog.info(logTag, "setVideoURI mSeekWhenPrepared = " + seekWhenPrepared);
        openVideo();
        View view = getView();
        if (view != null) {
            view.requestLayout();
            view.invalidate();
        }
        DebugLog.error(logTag, "statistics setVideoURI time = " + System.currentTimeMillis());
    }

    /**
     * Stops, resets and releases in that order, then drops the reference so the next openVideo
     * builds a fresh player.
     */
    public void stopAndRelease() {
        stop();
        reset();
        releaseMediaPlayer();
        mediaPlayer = null;
    }

    /**
     * Returns quietly until path, URI, callback and a surface all exist. If a player already
     * exists, it only re-attaches the display.
     */
    private void openVideo() {
        if (videoPath != null && videoUri != null && callback != null
            && surfaceView != null && surfaceView.getSurface() != null) {
            DebugLog.info(logTag, "openVideo mIsPrepared = " + prepared);
            try {
                if (mediaPlayer != null) {
                    setDisplay();
                    return;
                }
                mediaPlayer = PlayerFactory.getInstance().createPlayer(context);
                // Clears the preparation state, duration cache and buffer percentage left from any
                // earlier player.
                prepared = false;
                cachedDuration = -1;
                bufferPercent = 0;
                // The pending seek is copied into the handler, and seekTo keeps it up to date
                // while preparation runs.
                preparedListener = new PreparedHandler(seekWhenPrepared);
                // Every listener is registered before the data source is set and prepareAsync is
                // called, so no early event is missed.
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(errorListener);
                mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
                mediaPlayer.setOnInfoListener(infoListener);
                mediaPlayer.setOnSeekCompleteListener(seekCompleteListener);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setStatisticHelper(statisticListener);
                mediaPlayer.setExternalValueListener(externalValueListener);
                int playerType = playerFactory.getPlayerType();
                // The && binds tighter than ||, so headers are used for type 2, or for type 0 on
                // API 14 and up; every other case falls back to the plain path.
                if (headers != null
                    && (playerType == 2 || playerType == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
                    mediaPlayer.setDataSource(context, videoUri, headers);
                } else {
                    mediaPlayer.setDataSource(videoPath);
                }
                setDisplay();
                mediaPlayer.setScreenOnWhilePlaying(true);
                mediaPlayer.prepareAsync();
                mediaPlayer.setLooping(looping);
                PlayPerfTracker.getInstance().logPrepare(videoPath);
            } catch (Throwable ex) {
                if (AppHolder.isDebug()) {
                    ex.printStackTrace();
                }
                if (callback != null) {
                    callback.onError(mediaPlayer, 1, 0);
                }
            }
        }
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) {
        sizeChangedCallback = l;
    }

    /**
     * Runs only when a callback and factory exist. For type 0 on API 14 and up with a prepared
     * player, the display is re-attached.
     */
    @Override
    public void onSurfaceChanged() {
        if (callback != null && playerFactory != null) {
            DebugLog.debug(logTag, "surfaceChanged");
            int playerType = playerFactory.getPlayerType();
            if (mediaPlayer != null && surfaceView != null
                && playerType != 1 && playerType == 0
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && prepared) {
                setDisplay();
            }
            // The callback is told on the main looper, and only if playback state still holds when
            // the runnable runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null && mediaPlayer != null
                        && prepared && isInPlaybackState()) {
                        callback.surfaceChanged();
                    }
                }
            });
            // Type 1 players get their layout reapplied on every surface change, even before
            // preparation, where setVideoLayout returns at once.
            if (playerType == 1 && mediaPlayer != null) {
                setVideoLayout(layoutMode, 0);
            }
        }
    }

    @Override
    public void onSurfaceCreated() {
        DebugLog.info(logTag, "surfaceCreated mSeekWhenPrepared1 = " + seekWhenPrepared);
        openVideo();
    }

    @Override
    public void onSurfaceDestroyed() {
        DebugLog.info(logTag, "surfaceDestroyed mSeekWhenPrepared1 = " + seekWhenPrepared);
        releaseDisplay();
    }

    /**
     * Posts the attach to the main looper. The null checks are repeated inside the runnable
     * because destroy may clear the fields before it runs.
     */
    private void setDisplay() {
        DebugLog.debug(logTag, "setDisplay");
        if (mediaPlayer != null && surfaceManager != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mediaPlayer != null && surfaceManager != null) {
                        try {
                            surfaceManager.attachToPlayer(mediaPlayer);
                        } catch (Exception e) {
                            if (AppHolder.isDebug()) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    public void setBufferSize(long size) {
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            mediaPlayer.setBufferSize(size);
        }
        bufferSize = size;
    }

    public void setVideoQuality(int quality) {
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            mediaPlayer.setVideoQuality(quality);
        }
    }

    public void setDeinterlace(boolean enable) {
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            mediaPlayer.setDeinterlace(enable);
        }
    }

    /**
     * Clamps each channel to the range 0 to 1; for example (1.5, -0.2) becomes (1, 0) and (0.4,
     * 0.7) stays as given.
     */
    public void setVolume(float left, float right) {
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            float leftVolumeValue, rightVolumeValue;
            if (left <= 0) {
                leftVolumeValue = 0;
            } else if (left >= 1) {
                leftVolumeValue = 1;
            } else {
                leftVolumeValue = left;
            }
            if (right <= 0) {
                rightVolumeValue = 0;
            } else if (right >= 1) {
                rightVolumeValue = 1;
            } else {
                rightVolumeValue = right;
            }
            mediaPlayer.setVolume(leftVolumeValue, rightVolumeValue);
        }
    }

    /**
     * Tears down in order: stop, detach display, reset and release the player, then release the
     * surface manager and view. Nulling the fields afterwards turns every guarded method into a
     * no-op.
     */
    public void destroy() {
        stop();
        releaseDisplay();
        reset();
        releaseMediaPlayer();
        if (surfaceManager != null) {
            surfaceManager.release();
        }
        if (surfaceView != null) {
            surfaceView.release();
        }
        surfaceView = null;
        surfaceManager = null;
        mediaPlayer = null;
        callback = null;
        prepared = false;
        playerFactory = null;
    }

    /**
     * Returns true only when the guard passes and the player starts without throwing.
     */
    public boolean start() {
        DebugLog.error(logTag, "start");
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            try {
                PlayPerfTracker.getInstance().logPlayStart();
                mediaPlayer.start();
                return true;
            } catch (Exception e) {
                if (AppHolder.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Pauses only while playing, so calling it twice or before start has no effect.
     */
    public void pause() {
        DebugLog.error(logTag, "onPause");
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            if (isPlaying()) {
                try {
                    mediaPlayer.pause();
                    DebugLog.error(logTag, "onPause real");
                } catch (Exception e) {
                    if (AppHolder.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Like pause, acts only while the player reports that it is playing.
     */
    public void stop() {
        DebugLog.error(logTag, "stop");
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            if (isPlaying()) {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    if (AppHolder.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void releaseDisplay() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.releaseDisplay();
            } catch (Exception e) {
                if (AppHolder.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void reset() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (Exception e) {
                if (AppHolder.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                if (AppHolder.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Caches the first positive duration. A value of 0 or less is returned but fetched again on
     * the next call, and an unready player resets the cache to -1.
     */
    public int getDuration() {
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            if (cachedDuration > 0) {
                return cachedDuration;
            }
            try {
                cachedDuration = mediaPlayer.getDuration();
                return cachedDuration;
            } catch (Exception e) {
                if (AppHolder.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        cachedDuration = -1;
        return cachedDuration;
    }

    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            try {
                return mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                if (AppHolder.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * When ready, the callback first learns the target, whether playback was running and whether
     * this is a seek call, and then the player seeks. Otherwise the position in ms is stored both
     * in the field and in the pending prepared handler.
     */
    public void seekTo(int msec, boolean isSeekCall) {
        DebugLog.error(logTag, "seekTo Buffer msec = " + msec);
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            if (callback != null) {
                callback.onSeekTo(msec, isPlaying(), isSeekCall);
            }
            try {
                mediaPlayer.seekTo(msec);
            } catch (Exception e) {
                if (AppHolder.isDebug()) {
                    e.printStackTrace();
                }
            }
        } else {
            seekWhenPrepared = msec;
            if (null != preparedListener) {
                preparedListener.setSeekPosition(msec);
            }
        }
    }

    public boolean isPlaying() {
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            try {
                return mediaPlayer.isPlaying();
            } catch (Exception e) {
                if (AppHolder.isDebug()) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns the last percentage from the buffering listener, or 0 when not in playback.
     */
    public int getBufferPercentage() {
        if (mediaPlayer != null && prepared && isInPlaybackState()) {
            return bufferPercent;
        }
        return 0;
    }

    /**
     * Asks the callback for its state and treats every state except 0, 1 and 6 as playback;
     * returns false without a callback or a player.
     */
    public boolean isInPlaybackState() {
        if (callback != null && mediaPlayer != null) {
            int state = callback.getCurrState();
            if (state != 0
                && state != 1 && state != 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type 2 asks the player for the frame. Type 0 on API 10 and up decodes it with
     * MediaMetadataRetriever from videoPath at the current position in microseconds, so 2500 ms
     * becomes 2,500,000. Returns null otherwise or on failure.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public Bitmap getCurrentFrame() {
        if (mediaPlayer != null && playerFactory != null) {
            int playerType = playerFactory.getPlayerType();
            if (playerType == 2 && prepared && isInPlaybackState()) {
                try {
                    return mediaPlayer.getCurrentFrame();
                } catch (Exception e) {
                    if (AppHolder.isDebug()) {
                        e.printStackTrace();
                    }
                }
            }
            else if (playerType == 0
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1
                && prepared && isInPlaybackState()) {
                MediaMetadataRetriever mmr = null;
                try {
                    mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(videoPath);
                    return mmr.getFrameAtTime(getCurrentPosition() * 1000L);
                } catch (Exception ex) {
                    if (AppHolder.isDebug()) {
                        ex.printStackTrace();
                    }
                } finally {
                    try {
                        if (mmr != null) {
                            mmr.release();
                        }
                    } catch (Exception e) {
                        if (AppHolder.isDebug()) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes effect only when openVideo next creates a player, where it is passed to setLooping.
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean hasSurface() {
        return surfaceView != null && surfaceView.isSurfaceAvailable();
    }

    /**
     * Finishes setup once the player is prepared: replays a pending seek, auto-starts when asked
     * and refreshes the layout.
     */
    private final class PreparedHandler implements IMediaPlayer.OnPreparedListener {

        /**
         * Seek target in ms, taken from seekWhenPrepared at construction and updated by seekTo
         * while preparing.
         */
        private int seekPosition;

        public void setSeekPosition(int seekPosition) {
            this.seekPosition = seekPosition;
        }

        public PreparedHandler(int seekPosition) {
            this.seekPosition = seekPosition;
        }

        @Override
        public void onPrepared(IMediaPlayer mp) {
            DebugLog.error(logTag, "onPrepared");
            // Set first so that the guarded seekTo and start calls below can pass, although they
            // still need the callback state to count as playback.
            prepared = true;
            if (callback != null) {
                callback.onPrepared(mediaPlayer);
            }
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // With a known size, the surface is fixed to it, but the seek and auto-start below run
            // only if the surface already has exactly that size. With a size of 0 they run at
            // once.
            if (videoWidth != 0 && videoHeight != 0 && surfaceView != null) {
                surfaceView.setFixedSize(videoWidth, videoHeight);
                if (surfaceView.getSurfaceWidth() == videoWidth && surfaceView.getSurfaceHeight() == videoHeight) {
                    if (seekWhenPrepared != 0) {
                        DebugLog.info(logTag, "onPrepared mSeekWhenPrepared1 = " + seekWhenPrepared);
                        seekTo(seekWhenPrepared, true);
                        seekWhenPrepared = 0;
                    }
                    // State 3 from the callback means playback should start as soon as the player
                    // is prepared.
                    if (callback != null && callback.getCurrState() == 3) {
                        start();
                    }
                }
            } else {
                if (seekWhenPrepared != 0) {
                    DebugLog.info(logTag, "onPrepared mSeekWhenPrepared2 = " + seekWhenPrepared);
                    seekTo(seekWhenPrepared, true);
                    seekWhenPrepared = 0;
                }
                if (callback != null && callback.getCurrState() == 3) {
                    start();
                }
            }
            DebugLog.info(logTag, "onPrepared position = " + seekPosition);
            // A second seek runs when the handler's own position is above 0, then it is cleared so
            // the same position is not replayed.
            if (seekPosition > 0) {
                DebugLog.info(logTag, "seekTo position = " + seekPosition);
                seekTo(seekPosition, true);
                seekPosition = 0;
            }
            if (playerFactory != null && mediaPlayer != null && playerFactory.getPlayerType() == 1) {
                setVideoLayout(layoutMode, 0);
            }
        }
    }
}
