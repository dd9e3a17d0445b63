/*
 * A FrameLayout that hosts a VideoView2 surface and turns playback requests, lifecycle calls and
 * some player events into numeric messages for a PlayStateMachine. onCreate must run first. It
 * builds the video view from the player and surface flags set beforehand, attaches that view,
 * registers this object as the player callback and size-change listener, and creates the state
 * machine. The set*State methods carry out player actions such as opening vPath, start, pause and
 * stop, and report them to an optional MediaPlayerCallback. Getters return 0, -1, false or null in
 * place of a missing video view or callback, with getSurfaceView as the exception. A PlayStatistic
 * shared with the video view records play starts and errors.
 */
package com.calbenor.android.player.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.calbenor.android.entity.player.VideoInfo;
import com.calbenor.android.player.adapter.IMediaPlayer;
import com.calbenor.android.player.playstate.PlayStateMachine;
import com.calbenor.android.player.statistic.PlayStatistic;
import com.calbenor.android.player.surface.VideoView2;
import com.calbenor.android.player.surface.VideoViewCallBack;
import com.calbenor.base.R;
import com.calbenor.base.util.DimensionUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.log.DebugLog;

import java.util.ArrayList;
import java.util.Map;

/**
 * MediaPlayerCore 负责视频播放时各种状态处理，视频消息回调
 * 视频托管与切换类 负责视频逻辑处理 
 */
public class MediaPlayerCore extends FrameLayout implements VideoViewCallBack {
    private static final String TAG = "VMatePlayer_" + MediaPlayerCore.class.getSimpleName();
    /**
     * Created in onCreate and set back to null in onDestroy; outside that window it is null, which
     * is why nearly every method checks it first.
     */
    protected VideoView2 mVideoView = null;
    /**
     * Path opened by playVideo when the preparing state is entered; reset replaces it before the
     * posted replay.
     */
    public String vPath;
    public String title;
    private Context mContext;
    /**
     * Layout params of this view itself, made on the first setVideoAreaSize call and reused
     * afterwards; the video view gets new params each time.
     */
    private LayoutParams mLayoutParams;
    /**
     * Made in onCreate and never cleared, so after onDestroy messages still reach it while video
     * view calls are skipped.
     */
    private PlayStateMachine stateManager;
    /**
     * 0 selects the default-height layout; 1, 3 and 4 select full screen in setScreenType.
     */
    public int screenType = 0;
    protected int mDelayUpdateMVTime = 0;
    private MediaPlayerCallback mediaPlayerCallback;
    /**
     * Height for screen type 0; 0 means the scaled height from DimensionUtils is used instead.
     */
    private int mDefaultHeight;
    /**
     * This flag and mSufaceType are read only in onCreate, where they go to VideoView2.init, so
     * they must be set before it.
     */
    private boolean onlySystemPlayer = false; //only use system player
    private int mSufaceType = 1;
    /**
     * Created with the view and never replaced; onCreate hands this same instance to the video
     * view.
     */
    private PlayStatistic playStatistic = new PlayStatistic();

    /**
     * Both constructors only keep the context; no player exists until onCreate.
     */
    public MediaPlayerCore(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MediaPlayerCore(Context context) {
        super(context);
        init(context);
    }

    public PlayStatistic getPlayStatistic() {
        return playStatistic;
    }

    public void setOnlySystemPlayer(boolean onlySystemPlayer) {
        this.onlySystemPlayer = onlySystemPlayer;
    }
    public void setSufaceType(int mSufaceType){
        this.mSufaceType = mSufaceType;
    }

    private void init(Context context) {
        mContext = context;
    }

    /**
     * Stores the screen type without applying a layout, then runs the plain onCreate;
     * setScreenType is what switches layouts.
     */
    public void onCreate(int screenType) {
        this.screenType = screenType;
        onCreate();
    }

    public void onCreate() {
        DebugLog.info(TAG, "onCreate");
        mVideoView = new VideoView2(mContext);
        mVideoView.setStatistic(playStatistic);

        mVideoView.init(onlySystemPlayer, mSufaceType);
        mVideoView.setCallback(this);
        MediaPlayerCore mediaPlayerCore = MediaPlayerCore.this;
        // Resizes this view to the video's proportions through adjustVideoSize whenever the player
        // reports new dimensions.
        mVideoView.setOnVideoSizeChangedListener((player, videoWidth, videoHeight) -> mediaPlayerCore.adjustVideoSize(videoWidth, videoHeight));
        // Starts with fill scaling off; setFixXY changes it later.
        mVideoView.setScaleToFill(false);

        addView(mVideoView.getView());

        // The state machine is built only after the video view exists; its first message is the
        // same one that reset and onDestroy send after releasing the player.
        stateManager = new PlayStateMachine(this);
        stateManager.handleMessage(1000001);
    }

    /**
     * Has no effect before onCreate or after onDestroy.
     */
    public void setFixXY(boolean fixXY){
        if(mVideoView != null) {
            mVideoView.setScaleToFill(fixXY);
        }
    }

    public void setMediaPlayerCallback(MediaPlayerCallback mediaPlayerCallback) {
        this.mediaPlayerCallback = mediaPlayerCallback;
    }

    // 设置默认高度
    public void setDefaultHeight(int h) {
        // Only read when screen type 0 is applied, so a new value shows after the next
        // setScreenType(0) or scale-button click in that type.
        mDefaultHeight = h;
    }

    public void setScreenType(int screenType) {
        DebugLog.info(TAG, "setScreenType :" + screenType);
        this.screenType = screenType;

        setTitle(title);
        // Types 1, 3 and 4 all fill the parent and 0 uses the default height; any other value is
        // stored but leaves the layout unchanged.
        switch (screenType) {
            case 0:
                switchDefaultScreenMode();
                break;
            case 1:
                switchFullScreenMode();
                break;
            case 3:
                switchFullScreenMode();
                break;
            case 4:
                switchFullScreenMode();
                break;
            default:
                break;
        }
    }

    public void setVPath(String vPath) {
        this.vPath = vPath;
    }

    public String getVPath() {
        return vPath;
    }

    /**
     * Reports a play start only from state 0, so calling it again from another state does not
     * count twice; the message is sent either way.
     */
    public void
    play() {
        if (stateManager != null) {
            if(stateManager.getCurrState() == 0){  // still in the initial state
                playStatistic.reportPlayStart();
            }
            stateManager.handleMessage(1000004);
        }
    }

    /**
     * Same as play, but from state 0 it also clears the replay count before reporting the start;
     * reset relies on this.
     */
    public void playWithReset() {
        if (stateManager != null) {
            if(stateManager.getCurrState() == 0){ // still in the initial state
                playStatistic.resetReplayNum();
                playStatistic.reportPlayStart();
            }
            stateManager.handleMessage(1000004);
        }
    }

    /**
     * Before onCreate these control calls do nothing, because no state machine exists yet.
     */
    public void pause() {
        if (stateManager != null) {
            stateManager.handleMessage(1000015);
        }
    }

    public void start() {
        if (stateManager != null) {
            stateManager.handleMessage(1000020);
        }
    }

    public void stop() {
        if (stateManager != null) {
            stateManager.handleMessage(1000023);
        }
    }

    /**
     * Pauses, releases the player, resets the surface and applies currentPosition with seekTo. It
     * then returns the state machine to its first message and swaps in the new path. The replay is
     * posted to this view's message queue, so playWithReset runs after the current call returns,
     * with vPath already set.
     */
    public void reset(String vPath, int currentPosition) {
        DebugLog.info(TAG, "reset vPath = " + vPath);
        if (stateManager != null) {
            stateManager.handleMessage(1000015);
        }
        if (mVideoView != null) {
            mVideoView.stopAndRelease();
            mVideoView.seekTo(0, false);
            mVideoView.resetSurfaceSize();
            mVideoView.seekTo(currentPosition, false);
        }

        if (stateManager != null) {
            stateManager.handleMessage(1000001);
        }
        this.vPath = vPath;
        post(() -> playWithReset());
    }

    /**
     * Only stores the title; this class does not display it.
     */
    public void setTitle(String title) {
        this.title = title;

    }

    public String getTitle() {
        return title;
    }

    /**
     * Resume and stop are passed to the state machine as messages; the video view is not touched
     * directly here.
     */
    public void onResume() {
        DebugLog.info(TAG, "onResume");
        if (stateManager != null) {
            stateManager.handleMessage(1000014);
        }
    }

    public void onStop() {
        DebugLog.info(TAG, "onStop");
        if (stateManager != null) {
            stateManager.handleMessage(1000013);
        }
    }

    /**
     * Pauses and destroys the player before dropping the video view, then resets the state machine
     * and removes the child view; afterwards getters return their defaults and mContext is null.
     */
    public void onDestroy() {
        DebugLog.info(TAG, "onDestroy");
        if (stateManager != null) {
            stateManager.handleMessage(1000015);
        }
        closePlayer();
        mVideoView = null;

        if (stateManager != null) {
            stateManager.handleMessage(1000001);
        }
        removeAllViews();
        mContext = null;
    }

    private void closePlayer() {
        DebugLog.info(TAG, "closePlayer");
        if (mVideoView != null) {
            mVideoView.destroy();
        }
    }

    /**
     * 播放器初始状态
     */
    public void setInitState() {
        DebugLog.info(TAG, "setInitState");
    }

    /**
     * 播放器prepare状态
     */
    public void setPrepareingState() {
        DebugLog.info(TAG, "setPrepareState");
        checkNetwork2Play();
    }

    /**
     * 播放器prepared状态
     */
    public void setPreparedState() {
        if (stateManager != null) {
            stateManager.handleMessage(1000021);
        }
    }

    public void setCompleteState() {
    }

    /**
     * 播放器error 状态
     */
    public void setNoNetErr() {
        DebugLog.info(TAG, "setNoNetErr");
    }

    /**
     * 播放器play状态
     */
    public void setPlayState() {
        DebugLog.info(TAG, "setPlayState");
        if (mVideoView != null) {
            mVideoView.start();
        }
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onVideoPlay();
        }
    }
    /**
     * 播放器pause状态
     */
    public void setPauseState() {
        DebugLog.info(TAG, "setPauseState");
        if (mVideoView != null) {
            mVideoView.pause();
        }
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onVideoPause();
        }
    }
    /**
     * 播放器stopped状态
     */
    public void setStoppedState() {
        DebugLog.info(TAG, "setStoppedState");
        if (mVideoView != null) {
            mVideoView.stop();
        }
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onVideoStopped();
        }
    }
    /**
     * 播放器 error 状态
     */
    public void setPlayErrState() {
        DebugLog.info(TAG, "setPlayErrState");
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            setNoNetErr();
        }
        else if(TextUtils.isEmpty(vPath)){
            playStatistic.reportPlayError(-20080418, 0);
        }
    }

    public void setProgressSeekPauseState() {
    }

    public void setProgressSeekPlayState() {
    }

    private void checkNetwork2Play() {
        DebugLog.info(TAG, "checkNetwork2Play");
        first2PlayVideo();
    }

    private void first2PlayVideo() {
        DebugLog.info(TAG, "first2PlayVideo");
        playVideo(vPath);
    }

    /**
     * A null or empty path shows an error toast and sends a failure message to the state machine
     * without touching the player. Otherwise the path is set on the video view, which then
     * requests focus.
     */
    protected void playVideo(String path) {
        DebugLog.info(TAG, "playVideo vPath = " + path);
        if (TextUtils.isEmpty(path)) {
            ToastUtils.showLongToast(mContext, R.string.player_play_error);
            if (stateManager != null) {
                stateManager.handleMessage(1000006);
            }
            return;
        }

        if (mVideoView != null) {
            mVideoView.setVideoPath(path);
            mVideoView.requestViewFocus();
        }
    }

    /**
     * Scale type 0 keeps full width with the default height, or the scaled height when none is
     * set; 1 fills the parent in both directions; other values do nothing.
     */
    private void setVideoScaleType(int scaleType) {
        switch (scaleType) {
            case 0:
                setVideoAreaSize(
                    LayoutParams.MATCH_PARENT,
                    mDefaultHeight == 0 ? DimensionUtils.getScaledHeight(mContext) : mDefaultHeight);
                break;
            case 1:
                setVideoAreaSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                break;
            default:
                break;
        }
    }

    /**
     * Sizes and centers both this view and the video view; width and height may be pixel values or
     * LayoutParams constants such as MATCH_PARENT.
     */
    public void setVideoAreaSize(int width, int height) {
        DebugLog.info(TAG, "setVideoAreaSize");
        if (mLayoutParams == null) {
            mLayoutParams = new LayoutParams(width, height);
        }
        mLayoutParams.gravity = Gravity.CENTER;
        mLayoutParams.width = width;
        mLayoutParams.height = height;
        setLayoutParams(mLayoutParams);

        LayoutParams lp = new LayoutParams(width, height);
        lp.gravity = Gravity.CENTER;

        lp.height = height;
        lp.width = width;
        if (mVideoView != null) {
            mVideoView.setLayoutParams(lp);
        }
    }

    private void switchFullScreenMode() {
        DebugLog.info(TAG, "switchFullScreenMode");
        setVideoScaleType(1);
    }

    private void switchDefaultScreenMode() {
        DebugLog.info(TAG, "switchDefaultScreenMode");
        setVideoScaleType(0);
    }

    private void switchNetworkPlay() {
        DebugLog.info(TAG, "switchNetworkPlay ->");
        if (!NetworkUtil.isNetworkConnected(mContext)) {
            ToastUtils.showLongToast(mContext, R.string.g_network_error);
            if (stateManager != null) {
                stateManager.handleMessage(1000005);
            }
            return;
        }

        if (stateManager != null) {
            stateManager.handleMessage(1000017);
        }
    }

    /**
     * Returns 0 when no video view exists; getCurrentPosition and getBufferPercentage below fall
     * back the same way.
     */
    public int getDuration() {
        if (mVideoView != null) {
            return mVideoView.getDuration();
        }
        return 0;
    }

    public int getCurrentPosition() {
        if (mVideoView != null) {
            return mVideoView.getCurrentPosition();
        }
        return 0;
    }

    public int getBufferPercentage() {
        if (mVideoView != null) {
            return mVideoView.getBufferPercentage();
        }
        return 0;
    }

    /**
     * Touch seeking sends one message when it begins and another when it ends.
     */
    public void onTouch2seek() {
        if (stateManager != null) {
            stateManager.handleMessage(1000018);
        }
    }

    public void onTouch2seekEnd() {
        if (stateManager != null) {
            stateManager.handleMessage(1000019);
        }
    }

    /**
     * Seeks the video view directly and then notifies the state machine; unlike the three-argument
     * overload below, it does not reach the outer callback.
     */
    public void onSeekTo(int msec) {
        DebugLog.info(TAG, "onSeekTo msec = " + msec);
        if (mVideoView != null) {
            mVideoView.seekTo(msec, false);
        }

        if (stateManager != null) {
            stateManager.handleMessage(1000010);
        }
    }

    public boolean isPlaying() {
        if (mVideoView != null) {
            return mVideoView.isPlaying();
        }
        return false;
    }

    /**
     * These info and buffering events are only relayed to the outer callback and do not change the
     * state machine.
     */
    @Override
    public void onMediaInfoBufferingStart() {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onBufferingStart();
        }
    }

    @Override
    public void onMediaInfoBufferingEnd() {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onBufferingEnd();
        }
    }

    @Override
    public void onMediaInfoT3() {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onInfoT3();
        }
    }

    @Override
    public void onMediaInfoRenderingStart() {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onRenderingStart();
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onBufferingUpdate(percent);
        }
    }

    /**
     * Prepared, error and completion events each send a message to the state machine before
     * reaching the outer callback.
     */
    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        DebugLog.info(TAG, "onPrepared");
        if (stateManager != null) {
            stateManager.handleMessage(1000008);
        }
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onPrepared(iMediaPlayer);
        }
    }

    /**
     * Always returns true, after both the state machine and the callback have been told.
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        if (stateManager != null) {
            stateManager.handleMessage(1000011);
        }
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onError(iMediaPlayer, what, extra);
        }
        return true;
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        if (stateManager != null) {
            stateManager.handleMessage(1000012);
        }
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onCompletion(iMediaPlayer);
        }
    }
    /**
     * Returns -1 before onCreate, which callers can tell apart from state 0 used by play.
     */
    @Override
    public int getCurrState() {
        int state = -1;
        if (stateManager != null) {
            state = stateManager.getCurrState();
        }
        return state;
    }
    @Override
    public void surfaceChanged() {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onSurfaceChanged();
        }
    }

    @Override
    public void onPlayEnd(Map<String, String> extraInfo) {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onPlayEnd(extraInfo);
        }
    }
    /**
     * Seek notification from the video view, relayed only to the outer callback.
     */
    @Override
    public void onSeekTo(int msec, boolean isPlaying, boolean isSeekCall) {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onSeekTo(msec, isPlaying, isSeekCall);
        }
    }

    @Override
    public void onSeekComplete(IMediaPlayer iMediaPlayer) {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onSeekComplete(iMediaPlayer);
        }
    }

    /**
     * Value lookups are delegated to the outer callback, defaulting to 0, 0 and null when none is
     * set.
     */
    @Override
    public int getIntValue(int type, String key) {
        if (mediaPlayerCallback != null) {
            return mediaPlayerCallback.getIntValue(type, key);
        }
        return 0;
    }

    @Override
    public float getFloatValue(int type, String key) {
        if (mediaPlayerCallback != null) {
            return mediaPlayerCallback.getFloatValue(type, key);
        }
        return 0;
    }

    @Override
    public String getStringValue(int type, String key) {
        if (mediaPlayerCallback != null) {
            return mediaPlayerCallback.getStringValue(type, key);
        }
        return null;
    }

    /**
     * These setters forward to the video view and are dropped while it is null.
     */
    public void setBufferSize(long bufferSize) {
        if (mVideoView != null) {
            mVideoView.setBufferSize(bufferSize);
        }
    }

    public void setVideoQuality(int videoQuality) {
        if (mVideoView != null) {
            mVideoView.setVideoQuality(videoQuality);
        }
    }

    public void setDeinterlace(boolean deinterlace) {
        if (mVideoView != null) {
            mVideoView.setDeinterlace(deinterlace);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (mVideoView != null) {
            mVideoView.setVolume(leftVolume, rightVolume);
        }
    }

    public int getVideoWidth() {
        if (mVideoView != null) {
            return mVideoView.getVideoWidth();
        }
        return 0;
    }

    public int getVideoHeight() {
        if (mVideoView != null) {
            return mVideoView.getVideoHeight();
        }
        return 0;
    }

    public float getVideoAspectRatio() {
        if (mVideoView != null) {
            return mVideoView.getAspectRatio();
        }
        return 0;
    }

    public boolean isInPlaybackState() {
        if (mVideoView != null) {
            return mVideoView.isInPlaybackState();
        }
        return false;
    }

    /**
     * Handles known control ids first, then forwards every click to the outer callback when one is
     * set, including the back button, which gets no handling here. The scale button reapplies the
     * layout for the current screen type, 0 or 1 only, rather than toggling it. The no-network
     * view retries only when a network is available and otherwise shows a toast.
     */
    public void onClickListener(View v) {
        if (v.getId() == com.alibaba.vaka.video.R.id.back_btn) {

        } else if (v.getId() == com.alibaba.vaka.video.R.id.scale_button) {
            switch (screenType) {
                case 0:
                    switchDefaultScreenMode();
                    break;
                case 1:
                    switchFullScreenMode();
            }
        } else if (v.getId() == com.alibaba.vaka.video.R.id.no_network_view) {
            if (NetworkUtil.isNetworkAvailable(mContext)) {
                if (stateManager != null) {
                    stateManager.handleMessage(1000016);
                }
            } else {
                ToastUtils.showToast(mContext, mContext.getString(R.string.g_network_error));
            }
        } else if (v.getId() == com.alibaba.vaka.video.R.id.turn_button) {
            if (stateManager != null) {
                stateManager.handleMessage(1000007);
            }
        } else if (v.getId() == com.alibaba.vaka.video.R.id.play_btn) {
            if (stateManager != null) {
                stateManager.handleMessage(1000002);
            }
        }

        if(null != mediaPlayerCallback) {
            mediaPlayerCallback.onClickListener(v);
        }
    }

    public int getCoreType() {
        if (mVideoView != null) {
            return mVideoView.getCoreType();
        }else {
            return 0;
        }
    }

    /**
     * Returns -1 without a callback; getVideoId does the same.
     */
    public int getVideoType() {
        if (null != mediaPlayerCallback) {
            return mediaPlayerCallback.getVideoType();
        }
        return -1;
    }

    public void setVideoLayout(int layout, float ratio) {
        if (mVideoView != null) {
            mVideoView.setVideoLayout(layout, ratio);
        }
    }

    public void setVideoLayout(int shape) {
        if (mVideoView != null) {
            mVideoView.setVideoLayout(shape);
        }
    }

    public int getVideoId() {
        if (null != mediaPlayerCallback) {
            return mediaPlayerCallback.getVideoId();
        }
        return -1;
    }

    /**
     * Pauses before asking the callback to switch, while the single-argument overload below
     * switches without pausing.
     */
    public void switchVideo(int videoId, VideoInfo info) {
        pause();
        if (null != mediaPlayerCallback){
            mediaPlayerCallback.switchVideo(videoId, info);
        }
    }

    public void onException(int what, int extra) {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.onException(what, extra);
        }
    }

    public Bitmap getCurrentFrame() {
        if (null != mVideoView) {
            return mVideoView.getCurrentFrame();
        }
        return null;
    }

    public boolean showTitle() {
        if (null != mediaPlayerCallback) {
            return mediaPlayerCallback.showTitle();
        }
        return false;
    }

    public ArrayList<VideoInfo> getVideoList() {
        if (null != mediaPlayerCallback) {
            return mediaPlayerCallback.getVideoList();
        }
        return null;
    }

    public String getFileTitle() {
        if (null != mediaPlayerCallback) {
            return mediaPlayerCallback.getFileTitle();
        }
        return null;
    }

    public void switchVideo(VideoInfo info) {
        if (null != mediaPlayerCallback) {
            mediaPlayerCallback.switchVideo(info);
        }
    }

    public int getQuality() {
        if (null != mediaPlayerCallback) {
            return mediaPlayerCallback.getQuality();
        }
        return 0;
    }

    /**
     * Pauses playback.
     */
    public void switchingVideo(int pos) {
        pause();
    }

    public void touch2seek() {
    }

    public void setLooping(boolean isLooping) {
        if (mVideoView != null) {
            mVideoView.setLooping(isLooping);
        }
    }

    /**
     * Reports whether the video view holds a surface; false before onCreate or after onDestroy.
     */
    public boolean isSurfaceAvailable() {
        if (mVideoView != null) {
            return mVideoView.hasSurface();
        } else {
            return false;
        }
    }

    /**
     * Sets the visibility of the video view's own view, for example View.GONE, and leaves this
     * container untouched.
     */
    public void setSurfaceVisible(int visible) {
        if (mVideoView == null) {
            return;
        }
        View surface = mVideoView.getView();
        if (surface != null) {
            surface.setVisibility(visible);
        }
    }

    /**
     * Installs the completor on the PlayStatistic instance that onCreate also gives to the video
     * view.
     */
    public void setPlayStatisticCompeletor(PlayStatistic.StatisticCompeletor compeletor) {
        this.playStatistic.setCompletor(compeletor);
    }

    /**
     * Compares the video's aspect ratio with this view's and resizes only when the video is at
     * least as wide for its height as the view. Usually width stays w and height follows the
     * video: a 1920x1080 video in a 1080x1920 view gives 1080x607. When ScreenUtils reports the
     * video as narrow, height stays h and width follows: 720x1560 in 1080x2400 gives 1107x2400.
     * Before layout, w and h are 0, the float ratio is NaN, the comparison is false, and nothing
     * changes.
     */
    public void adjustVideoSize(int videoWidth, int videoHeight) {
        final int w = getWidth();
        final int h = getHeight();
        DebugLog.info("Video-PlayerView", "View size:" + w + " x " + h);


        boolean adjustHeight =
                (float) videoWidth / (float) videoHeight >= (float) w / (float) h;
        if (adjustHeight) {
            if (ScreenUtils.isNarrowAspectRatio(videoWidth, videoHeight)) {
                this.setVideoAreaSize((int) (videoWidth * h * 1.0F / (float) videoHeight), h);
            } else {
                int height = (int) ((float) videoHeight / (float) videoWidth * w);
                DebugLog.info("Video-PlayerView", "Final view size:" + w + " x " + height);
                this.setVideoAreaSize(w, height);
            }
        }
    }

    public boolean isScreenLock() {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    public void onOrientationChanged(Configuration newConfig) {
    }

    /**
     * Dereferences mVideoView without a check, so call it only between onCreate and onDestroy.
     */
    public View getSurfaceView() {
        return mVideoView.getView();
    }
}
