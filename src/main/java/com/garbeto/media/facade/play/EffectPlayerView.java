/*
 * Hosts a video preview that renders an EffectMediaPlayer into a SurfaceView on SDK 18 and below,
 * or into a TextureView on later releases. The player is built only once both a file path and a
 * surface exist. setDataSource builds it when a surface is already there; otherwise the surface
 * callbacks post UpdateSurfaceRunnable to build it later, and initPlayer replays the settings
 * cached in fields before then. start, pause and seek requests are queued to a background
 * HandlerThread and run there under the view's monitor, while mState tracks idle, prepared,
 * playing, paused, stopped and finished. When the surface goes away, viewDisappear saves the
 * position and releases the player, and the next surface rebuilds it and seeks back.
 */
package com.garbeto.media.facade.play;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.LinearLayout;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.effect.IMovingSticker;
import com.garbeto.media.facade.effect.TimeRemapper;
import com.garbeto.media.facade.effect.TransitionConfig;
import com.garbeto.media.shortvideo.source.VideoSource;
import com.garbeto.media.shortvideo.effect.FilterSegment;
import com.garbeto.media.shortvideo.effect.FilterSegmentList;
import com.garbeto.media.shortvideo.player.EffectMediaPlayer;
import com.garbeto.media.shortvideo.player.LFMediaPlayer;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Player lifecycle methods are synchronized on the view, while mWaitLock separately guards
 * mSurface and player construction against the surface callbacks.
 */
public class EffectPlayerView extends LinearLayout {
    private static final String TAG = "DebugEffectEditor";
    private Context mContext;
    private int mVideoWidth;
    private int mVideoHeight;
    private View mSurfaceView;
    private Surface mSurface;
    /**
     * Bounds for the display transforms, taken from the first surface size reported and not
     * changed again once non-zero.
     */
    private int mMaxWidth;
    private int mMaxHeight;
    /**
     * Last position read from the player; getCurrentPosition returns it as is while no player
     * exists, for example after stop.
     */
    private long mCurrentPosition = 0;
    /**
     * Null before a file and a surface are both known, and again after stop or viewDisappear;
     * initPlayer replaces it.
     */
    private EffectMediaPlayer mMagicPlayer;
    private boolean mReverse = false;    // 是否倒放
    private long mTimeUs = -100 * 1000;
    private long mStartSeekTo = -1;
    private long mDuration;
    private float mVolume = 1;

    // 播放状态
    public static final int STATE_IDLE = 0x01;
    public static final int STATE_PREPARE = 0x02;
    public static final int STATE_PLAYING = 0x03;
    public static final int STATE_PAUSE = 0x04;
    public static final int STATE_STOP = 0x05;
    /**
     * STATE_FINISH is only set by mOnNotifyViewListener, and startAsync accepts it as a state it
     * can restart from.
     */
    public static final int STATE_FINISH = 0x06;

    public static final int DISPLAY_TYPE_FULL = 0x00;   // 全屏填充
    public static final int DISPLAY_TYPE_WRAP = 0x01;   // 等比缩放，黑边填充
    public static final int DISPLAY_TYPE_ROOM = 0x02;   // 短的边全屏填充，长的边等比缩放黑边填充

    /**
     * Render size handed to the player: the latest surface size from the surface callbacks, or the
     * laid-out size from the display transforms.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;

    private int mDisplayType = DISPLAY_TYPE_ROOM;

    private int mState = STATE_IDLE;

    private String mFilePath;

    /**
     * Set when start arrives before the player is ready; initPlayer consumes it and starts
     * playback once preparation finishes.
     */
    private boolean mAutoStart = false;
    /**
     * Reentrant, so UpdateSurfaceRunnable can hold it while initPlayer takes it again inside the
     * same build.
     */
    private Lock mWaitLock = new ReentrantLock();
    // 视频角度
    private int mVideoDegree;

    private IMovingSticker movingSticker;

    private LFMediaPlayer.OnErrorListener mOnErrorListener;
    private LFMediaPlayer.OnCompleteListener mOnCompletionListener;
    private LFMediaPlayer.OnPreparedListener mOnPreparedListener;
    private LFMediaPlayer.OnSeekFinishListener mOnSeekFinishListener;
    private LFMediaPlayer.OnPlayerReadyListener mOnPlayerReadyListener;
    private LFMediaPlayer.OnStoppedListener mStoppedListener;
    private LFMediaPlayer.OnNotifyViewListener mOnNotifyViewListener = new LFMediaPlayer.OnNotifyViewListener() {
        @Override
        public void onFinished(LFMediaPlayer lfMediaPlayer) {
            // Notifications from any player other than the current one are ignored, so a replaced
            // player cannot mark the current one finished.
            if (lfMediaPlayer == mMagicPlayer) {
                Logger.d(TAG, "mOnNotifyViewListener() mState = STATE_FINISH ");
                mState = STATE_FINISH;
            }
        }
    };

    private FilterType mFilterType = FilterType.NONE;

    /**
     * Cached preview position; initPlayer reapplies it when non-zero and stop resets it to 0.
     */
    private long previewPosition;

    private boolean mIsClipRect;

    /**
     * Position captured by viewDisappear just before the player is released; UpdateSurfaceRunnable
     * seeks back to it after rebuilding when it is above zero.
     */
    private long penddingPts = 0;

    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /**
     * Message codes for mSeekHandler; the matching work runs on mSeekThread, not on the caller's
     * thread.
     */
    private static final int MESSAGE_START = 1;
    private static final int MESSAGE_PAUSE = 2;
    private static final int MESSAGE_SEEK = 3;
    private Handler mSeekHandler;
    private HandlerThread mSeekThread;

    public EffectPlayerView(Context context) {
        this(context, null);
    }

    public EffectPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EffectPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }


    public void setSizeChangedListener(SizeChangedListener listener) {
        // A listener set late is told the video size at once if setDataSource has already read it,
        // that is, when the width is non-zero.
        mSizeChangedListener = listener;

        if (null != mSizeChangedListener) {
            if (mVideoWidth != 0) {
                mSizeChangedListener.onVideoSize(mVideoWidth, mVideoHeight);
            }
        }
    }

    private void initView() {
        // Each branch feeds the same mSurface and size fields, but through its own callback
        // object.
        if (MediaUtils.isSdkAtMost(18)) {
            mSurfaceView = new SurfaceView(mContext);
            ((SurfaceView) mSurfaceView).setZOrderOnTop(true);
        } else {
            mSurfaceView = new TextureView(mContext);
        }

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        mSurfaceView.setLayoutParams(params);

        if (MediaUtils.isSdkAtMost(18)) {
            // 使用SurfaceView渲染
            ((SurfaceView) mSurfaceView).getHolder().addCallback(mSurfaceHolderCallback);
        } else {
            // 使用TextureView的SurfaceTexture渲染
            ((TextureView) mSurfaceView).setSurfaceTextureListener(mSurfaceTextureListener);
        }

        addView(mSurfaceView);

        // The first seek thread is made here; onAttachedToWindow only recreates it after
        // onDetachedFromWindow has quit it.
        mSeekThread = new HandlerThread("MagicSeekThread");
        mSeekThread.start();
        mSeekHandler = new Handler(mSeekThread.getLooper(), mHandlerCallback);

        Logger.d(TAG, "initView finish ");
    }

    /**
     * Runs on mSeekThread. An IllegalStateException from the player is caught and dropped so it
     * does not propagate out of the looper, and returning false lets the Handler's own
     * handleMessage run afterwards.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            try {
                Logger.d(TAG, "EffectPlayerView mHandlerCallback get message  " + message.what);
                // Under the view's lock, so stop() and viewDisappear() cannot release and clear
                // mMagicPlayer between the null check and its use.
                synchronized (EffectPlayerView.this) {
                    if (message.what == MESSAGE_SEEK) {
                        // seekTo boxes the long into message.obj, and this cast unboxes it.
                        long timeUs = (long) message.obj;
                        seekToAsync(timeUs);
                    } else if (message.what == MESSAGE_PAUSE) {
                        pauseAsync();
                    } else if (message.what == MESSAGE_START) {
                        startAsync();
                    }
                }
            } catch (IllegalStateException e) {

            }
            return false;
        }
    };

    public void setOnErrorListener(LFMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnPreparedListener(LFMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(LFMediaPlayer.OnCompleteListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Synchronized so it cannot interleave with stop, viewDisappear or the queued player commands.
     */
    public synchronized void setDataSource(String filePath) {
        Logger.d(TAG, "setDataSource " + filePath);
        mFilePath = filePath;
        VideoSource videoSource = new VideoSource(filePath, false);
        mVideoWidth = videoSource.getWidth();
        mVideoHeight = videoSource.getHeight();
        mDuration = videoSource.getDuration();
        mVideoDegree = videoSource.getRotation();
        // A 90 or 270 degree rotation swaps the axes: a 1920x1080 stream rotated 90 degrees is
        // reported as 1080 wide by 1920 high.
        if (mVideoDegree == 90 || mVideoDegree == 270) {
            mVideoWidth = videoSource.getHeight();
            mVideoHeight = videoSource.getWidth();
        }

        // The player is built here only if a surface already exists; otherwise
        // UpdateSurfaceRunnable builds it when the surface arrives.
        if (mSurface != null) {
            Logger.d(TAG, "setDataSource surface != null initPlayer ");
            initPlayer(mReverse);
            Logger.d(TAG, "setDataSource() mState = STATE_PREPARE ");
            mState = STATE_PREPARE;

            if (mOnPlayerReadyListener != null) {
                mOnPlayerReadyListener.onPlayerReady();
            }
        }

        // Called even when no surface exists yet, so here it means the file's metadata was read,
        // not that a player exists.
        if (null != mOnPreparedListener) {
            mOnPreparedListener.onPrepare();
        }

        if (mSizeChangedListener != null) {
            mSizeChangedListener.onVideoSize(mVideoWidth, mVideoHeight);
        }
    }

    /**
     * The listener is stored first so it fires either from setDataSource or, if the surface
     * arrives later, from UpdateSurfaceRunnable.
     */
    public void setDataSourceWithCallback(String filePath, LFMediaPlayer.OnPlayerReadyListener listener) {
        mOnPlayerReadyListener = listener;
        setDataSource(filePath);
    }

    public void setFilterType(FilterType type) {
    }

    public void setLooping(boolean isLooping) {
    }

    /**
     * Only takes effect at the next initPlayer; an existing player keeps its direction.
     */
    public void setReverse(boolean isReverse) {
        mReverse = isReverse;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Cached so initPlayer can apply it to a player built later, and forwarded now if a player
     * exists.
     */
    public void setVolume(float volume) {
        mVolume = volume;
        if (null != mMagicPlayer) {
            mMagicPlayer.setVolume(volume);
        }
    }

    public void setBgMusic(String filePath, long startPos, long endPos) {
    }

    public void setMusicVolume(float volume) {
    }

    /**
     * Same cache-then-forward pattern as setVolume; stop resets the cached value to 0.
     */
    public void setPreviewPosition(long previewPosition) {
        this.previewPosition = previewPosition;
        if (null != mMagicPlayer) {
            mMagicPlayer.setPreviewPosition(previewPosition);
        }
    }

    public void setMovingSticker(IMovingSticker movingSticker) {
        this.movingSticker = movingSticker;
        if (null != mMagicPlayer) {
            mMagicPlayer.setMovingSticker(movingSticker);
        }
    }

    public int getDisplayWidth() {
        return mDisplayWidth;
    }

    public int getDisplayHeight() {
        return mDisplayHeight;
    }

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public void setDisplayType(int displayType) {
        mDisplayType = displayType;
    }

    public boolean isPrepare() {
        return mState == STATE_PREPARE;
    }

    public boolean isPaused() {
        return mState == STATE_PAUSE;
    }

    /**
     * The logging calls getCurrentPosition, which also refreshes mCurrentPosition from the player.
     */
    public boolean isPlaying() {
        Logger.d(TAG, "isPlaying state is " + mState + " pos is " + getCurrentPosition());

        return mState == STATE_PLAYING;
    }

    public boolean isStop() {
        return mState == STATE_STOP;
    }

    /**
     * After this, player calls do nothing until initPlayer runs again, and a start sets mAutoStart
     * instead of playing.
     */
    public synchronized void stop() {
        if (null != mMagicPlayer) {
            mMagicPlayer.stop();
            mMagicPlayer.release();
            mMagicPlayer = null;
        }

        Logger.d(TAG, "stop() mState = STATE_STOP");
        mState = STATE_STOP;
        previewPosition = 0;
    }

    /**
     * The listener is attached only to the current player, before stop runs; initPlayer does not
     * pass it to players built later.
     */
    public synchronized void stopWithCallBack(LFMediaPlayer.OnStoppedListener listener) {
        mStoppedListener = listener;
        if (null != mMagicPlayer) {
            mMagicPlayer.setStoppedListener(mStoppedListener);
        }
        stop();
    }

    /**
     * Unlike stop, this leaves mMagicPlayer referenced and mState unchanged.
     */
    public void release() {
        if (null != mMagicPlayer) {
            mMagicPlayer.release();
        }
    }

    /**
     * Called from both surface-destroy callbacks. It records the position before stop clears the
     * player, then drops mSurface so the next surface callback installs a fresh one. With no
     * player, nothing changes, including mSurface.
     */
    public synchronized void viewDisappear() {
        mWaitLock.lock();
        try {
            if (null != mMagicPlayer) {
                penddingPts = mMagicPlayer.getCurrentPosition();
                Logger.d(TAG, "viewDisappear penddingPts is " + penddingPts);
                stop();
                mSurface = null;
            }
        } finally {
            mWaitLock.unlock();
        }

    }

    /**
     * Same as viewDisappear but stops through stopWithCallBack; the listener is only used when a
     * player exists.
     */
    public synchronized void viewDisappearWithCallBack(LFMediaPlayer.OnStoppedListener listener) {
        mWaitLock.lock();
        try {
            if (null != mMagicPlayer) {
                penddingPts = mMagicPlayer.getCurrentPosition();
                Logger.d(TAG, "viewDisappear penddingPts is " + penddingPts);
                stopWithCallBack(listener);
                mSurface = null;
            }
        } finally {
            mWaitLock.unlock();
        }

    }

    /**
     * Any earlier start still queued is removed, so repeated calls start once; the handler does
     * not read the empty obj.
     */
    public void start() {
        mSeekHandler.removeMessages(MESSAGE_START);
        Message msg = mSeekHandler.obtainMessage();
        msg.what = MESSAGE_START;
        msg.obj = "";
        mSeekHandler.sendMessage(msg);
    }

    private void startAsync() {
        Logger.d(TAG, "startAsync() state is " + mState);
        // 未就绪时记下自动播放，待initPlayer完成后再开始
        if (mState != STATE_PAUSE && mState != STATE_PREPARE && mState != STATE_FINISH) {
            mAutoStart = true;
            return;
        }

        if (null != mMagicPlayer) {
            mMagicPlayer.start();
            Logger.d(TAG, "startAsync() mState = STATE_PLAYING");
            mState = STATE_PLAYING;
        }
    }

    /**
     * Clears every queued message, including pending starts and seeks, so the pause is the only
     * request left; clearSeeking runs at once on the caller's thread.
     */
    public void pause() {

        mSeekHandler.removeCallbacksAndMessages(null);
        Message msg = mSeekHandler.obtainMessage();
        msg.what = MESSAGE_PAUSE;
        msg.obj = "";
        mSeekHandler.sendMessage(msg);

        if (null != mMagicPlayer) {
            mMagicPlayer.clearSeeking();
        }
    }

    private void pauseAsync() {
        Logger.d(TAG, "pauseAsync mState is " + mState);
        // Only a playing player is paused; in any other state the request is dropped, and
        // mAutoStart is left as it is.
        if (mState != STATE_PLAYING) {
            return;
        }
        if (null != mMagicPlayer) {
            mMagicPlayer.pause();
            Logger.d(TAG, "pauseAsync() mState = STATE_PAUSE");
            mState = STATE_PAUSE;
        }
    }

    /**
     * setSeeking runs immediately on the caller's thread, while the real seek is queued; removing
     * older MESSAGE_SEEK entries collapses rapid calls into a seek to the last target.
     */
    public void seekTo(long timeUs) {

        Logger.d(TAG, "seekTo mMagicPlayer ==  " + mMagicPlayer);
        // Without a player the request is dropped, and the target is not kept for a later player.
        if (mMagicPlayer == null) {
            return;
        }

        mMagicPlayer.setSeeking(timeUs);

        mSeekHandler.removeMessages(MESSAGE_SEEK);
        Message msg = mSeekHandler.obtainMessage();
        msg.what = MESSAGE_SEEK;
        msg.obj = timeUs;
        mSeekHandler.sendMessage(msg);
        mTimeUs = timeUs;
    }

    /**
     * The listener is also stored, so initPlayer attaches it to any player built later.
     */
    public void seekToWithCallback(long timeUs, LFMediaPlayer.OnSeekFinishListener listener) {
        Logger.d(TAG, "seekToWithCallback mMagicPlayer ==  " + mMagicPlayer);
        mOnSeekFinishListener = listener;
        if (mMagicPlayer != null) {
            mMagicPlayer.setSeekFinishListener(mOnSeekFinishListener);
        }
        seekTo(timeUs);
    }

    private void seekToAsync(long timeUs) {
        Logger.d(TAG, "seekToAsync");
        if (null != mMagicPlayer) {
            mMagicPlayer.seekTo(timeUs);
            // A completed seek leaves the view in STATE_PAUSE, even if it was playing before.
            mState = STATE_PAUSE;
        }
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Reads from the player when one exists, and otherwise returns the last cached value. After
     * finish it reports the full duration, and any reading past mDuration is clamped: a reading of
     * 10,050,000 against a duration of 10,000,000 returns 10,000,000.
     */
    public long getCurrentPosition() {
        if (mMagicPlayer != null) {
            mCurrentPosition = mMagicPlayer.getCurrentPosition();
        }

        if (mState == STATE_FINISH) {
            mCurrentPosition = mDuration;
        }

        if (mCurrentPosition > mDuration) {
            mCurrentPosition = mDuration;
        }

        return mCurrentPosition;
    }

    public void setRepeatEffect(TransitionConfig repeatEffect) {
    }

    public TransitionConfig getRepeatEffect() {
        return null;
    }

    public void setSlowEffect(TimeRemapper slowEffect) {
        // 功能屏蔽
    }

    public TimeRemapper getSlowEffect() {
        return null;
    }

    public void setReverseEffect() {
        // 功能屏蔽
    }

    /**
     * The list is not cached, so it is dropped when there is no player and initPlayer does not
     * reapply it.
     */
    public synchronized void setFilterEffectList(FilterSegmentList list) {

        if (null != mMagicPlayer) {
            mMagicPlayer.setFilterEffectList(list);
        }
    }

    public synchronized void stopFilterEffect() {

        if (null != mMagicPlayer) {
            mMagicPlayer.clearFilterEffect();
        }
    }

    /**
     * Runs on the caller's thread under the monitor, unlike start, which goes through the seek
     * thread.
     */
    public synchronized void startWithFilterEffect(FilterSegment filter) {

        if (null != mMagicPlayer) {
            mMagicPlayer.setFilterEffect(filter);
            mMagicPlayer.start();
            mState = STATE_PLAYING;
        }
    }

    public void setNoneEffect() {
        // 功能屏蔽
    }

    public boolean isReverse() {
        return mReverse;
    }

    /**
     * getSlowEffect and getRepeatEffect both return null here, so the result equals mReverse.
     */
    public boolean hasEffect() {
        if (mReverse) {
            return true;
        } else if (getSlowEffect() != null) {
            return true;
        } else if (getRepeatEffect() != null) {
            return true;
        }
        return false;
    }

    /**
     * mIsClipRect stays true after the first call, so every player that initPlayer builds later
     * gets the same crop.
     */
    public void setClipRect(int x, int y, int width, int height) {
        mIsClipRect = true;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;

        if (null != mMagicPlayer) {
            mMagicPlayer.setCrop(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Both callers check mSurface first, and mFilePath is set by setDataSource or checked by
     * UpdateSurfaceRunnable, so the new player always gets a source and a surface.
     */
    private void initPlayer(boolean isReverse) {
        mWaitLock.lock();
        try {
            Log.i(TAG, "initPlayer with reverse:" + isReverse);
            // A previous player is released, without a stop call, before it is replaced.
            if (mMagicPlayer != null) {
                Log.i(TAG, "initPlayer mMagicPlayer != null stop this first :" + mMagicPlayer);
                mMagicPlayer.release();
            }


            if (!isReverse) {
                mMagicPlayer = new EffectMediaPlayer(getContext());
                Logger.d(TAG, "initPlayer  mMagicPlayer is " + mMagicPlayer);
            } else {
                mMagicPlayer = new EffectMediaPlayer(getContext());
                mMagicPlayer.setReverse(true);
            }

            // Zero means no preview position was set, so the player keeps its own default.
            if (previewPosition != 0) {
                mMagicPlayer.setPreviewPosition(previewPosition);
            }

            mMagicPlayer.setDataSource(mFilePath);
            mMagicPlayer.setSurface(mSurface);
            mMagicPlayer.setRenderSize(mDisplayWidth, mDisplayHeight);
            Logger.d(TAG, "initPlayer set mDisplayWidth :" + mDisplayWidth + " mDisplayHeight: " + mDisplayHeight);
            mMagicPlayer.setVolume(mVolume);
            mMagicPlayer.setErrorListener(mOnErrorListener);
            mMagicPlayer.setCompleteListener(mOnCompletionListener);
            mMagicPlayer.setPreparedListener(mOnPreparedListener);
            mMagicPlayer.setSeekFinishListener(mOnSeekFinishListener);
            mMagicPlayer.setNotifyViewListener(mOnNotifyViewListener);
            mMagicPlayer.setMovingSticker(movingSticker);

            if (mIsClipRect) {
                mMagicPlayer.setCrop(clipX, clipY, clipWidth, clipHeight);
            }

            // prepare runs after the source, surface, render size, listeners and crop are set, and
            // startDecode follows it before the state becomes STATE_PREPARE.
            mMagicPlayer.prepare();
            Logger.d(TAG, "player has prepared!");
            mMagicPlayer.startDecode();
            Logger.d(TAG, "initPlayer() mState = STATE_PREPARE");
            mState = STATE_PREPARE;
        } finally {
            mWaitLock.unlock();
        }

        // Runs after unlocking, so a start requested before the player existed now plays; the flag
        // is cleared afterwards.
        if (mAutoStart) {
            startAsync();
            mAutoStart = false;
        }

    }

    /**
     * Picks a layout transform from mDisplayType; an unknown value falls back to the
     * DISPLAY_TYPE_ROOM behaviour.
     */
    private void displayVideo() {
        switch (mDisplayType) {
            case DISPLAY_TYPE_FULL:
                transFullType();
                break;
            case DISPLAY_TYPE_WRAP:
                transWrapType();
                break;
            case DISPLAY_TYPE_ROOM:
                transRoomType();
                break;
            default:
                transRoomType();
                break;
        }
    }

    /**
     * Scales by the larger ratio so the video covers the bounds, and centres it with negative
     * margins. Example: bounds 1080x1920 and a 1920x1080 video give scaleW 0.5625 and scaleH about
     * 1.778, so the width becomes 3413, the height 1920 and leftMargin -1166, cropping the sides.
     */
    private void transFullType() {
        LayoutParams layoutParams = (LayoutParams) mSurfaceView.getLayoutParams();
        float scaleW = (float) mMaxWidth / (float) mVideoWidth;
        float scaleH = (float) mMaxHeight / (float) mVideoHeight;
        int offsetW = 0;
        int offsetH = 0;
        if (scaleW == scaleH) {
            layoutParams.width = mMaxWidth;
            layoutParams.height = mMaxHeight;
        } else if (scaleW > scaleH) {
            layoutParams.width = mMaxWidth;
            layoutParams.height = (int) (scaleW * mVideoHeight);
            offsetH = -(layoutParams.height - mMaxHeight) / 2;
        } else {
            layoutParams.width = (int) (scaleH * mVideoWidth);
            layoutParams.height = mMaxHeight;
            offsetW = -(layoutParams.width - mMaxWidth) / 2;
        }
        layoutParams.leftMargin = offsetW;
        layoutParams.topMargin = offsetH;
        mDisplayWidth = layoutParams.width;
        mDisplayHeight = layoutParams.height;
        Log.i(TAG, "transFullType mDisplayWidth :" + mDisplayWidth + " mDisplayHeight: " + mDisplayHeight);
        mSurfaceView.setLayoutParams(layoutParams);
    }

    /**
     * Scales by the smaller ratio so the whole video fits, and centres it with positive margins.
     * With the same example the width is 1080, the height 607 and topMargin 656, leaving bars
     * above and below.
     */
    private void transWrapType() {
        LayoutParams layoutParams = (LayoutParams) mSurfaceView.getLayoutParams();
        float scaleW = (float) mMaxWidth / (float) mVideoWidth;
        float scaleH = (float) mMaxHeight / (float) mVideoHeight;
        int offsetW = 0;
        int offsetH = 0;
        if (scaleW == scaleH) {
            layoutParams.width = mMaxWidth;
            layoutParams.height = mMaxHeight;
        } else if (scaleW > scaleH) {
            layoutParams.width = (int) (scaleH * mVideoWidth);
            layoutParams.height = mMaxHeight;
            offsetW = (mMaxWidth - layoutParams.width) / 2;
        } else {
            layoutParams.width = mMaxWidth;
            layoutParams.height = (int) (scaleW * mVideoHeight);
            offsetH = (mMaxHeight - layoutParams.height) / 2;
        }
        layoutParams.leftMargin = offsetW;
        layoutParams.topMargin = offsetH;

        mDisplayWidth = layoutParams.width;
        mDisplayHeight = layoutParams.height;
        Log.i(TAG, "transWrapType mDisplayWidth :" + mDisplayWidth + " mDisplayHeight: " + mDisplayHeight);
        mSurfaceView.setLayoutParams(layoutParams);
    }

    /**
     * A portrait video (taller than wide) fills the bounds; a landscape or square video fits
     * inside them.
     */
    private void transRoomType() {
        if (mVideoHeight > mVideoWidth) {
            transFullType();
        } else {
            transWrapType();
        }
    }


    /**
     * Created on the thread that constructs the view, so UpdateSurfaceRunnable runs on that
     * thread's looper.
     */
    private Handler mSurfaceHandler = new Handler();
    /**
     * The build still pending, kept so a newer surface event can cancel it before it runs; it is
     * cleared once it has run.
     */
    UpdateSurfaceRunnable mLastUpdateSurfaceRunnable;

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "TextureView onSurfaceTextureAvailable surfaceTexture:" + surface + ", width:" + width + ", height:" + height);
            // A new texture replaces mSurface and posts a player build.
            updateSurfaceTexture(surface, width, height, true);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.i(TAG, "TextureView onSurfaceTextureSizeChanged surfaceTexture:" + surface + ", width:" + width + ", height:" + height);
            // A size change keeps the surface and the player, and only updates the render size.
            updateSurfaceTexture(surface, width, height, false);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.i(TAG, "TextureView onSurfaceTextureDestroyed surfaceTexture:" + surface);
            // Returning true lets the TextureView release the SurfaceTexture itself.
            viewDisappear();
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "SurfaceView surfaceCreated holder:" + holder);

            // Only stores the surface; the build is posted from surfaceChanged, which follows
            // creation.
            mWaitLock.lock();
            try {
                mSurface = holder.getSurface();
            } finally {
                mWaitLock.unlock();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "SurfaceView surfaceChanged holder:" + holder + ", width:" + width + ", height:" + height);
            if (mLastUpdateSurfaceRunnable != null) {
                mSurfaceHandler.removeCallbacks(mLastUpdateSurfaceRunnable);
            }

            mWaitLock.lock();
            if (mSurface == null) {
                mSurface = holder.getSurface();
            }
            // The max bounds come from the first size reported and are not overwritten by later
            // changes.
            if (mMaxWidth == 0) {
                mMaxWidth = width;
            }
            if (mMaxHeight == 0) {
                mMaxHeight = height;
            }
            mWaitLock.unlock();

            // As a new TextureView surface does, a surface without a player (first created, or
            // recreated after viewDisappear) posts the build; a size change keeps the player.
            if (null == mMagicPlayer) {
                mLastUpdateSurfaceRunnable = new UpdateSurfaceRunnable();
                mSurfaceHandler.post(mLastUpdateSurfaceRunnable);
            }

            mDisplayWidth = width;
            mDisplayHeight = height;
            Logger.d(TAG, "updateSurfaceTexture set mDisplayWidth :" + mDisplayWidth + " mDisplayHeight: " + mDisplayHeight);
            if (null != mMagicPlayer) {
                mMagicPlayer.setRenderSize(width, height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "SurfaceView surfaceDestroyed holder:" + holder);
            viewDisappear();
        }
    };

    /**
     * Shared by the TextureView callbacks, where isCreate tells a new texture from a resize. A
     * resize after viewDisappear has cleared mSurface still wraps the texture in a new Surface,
     * but it posts no build.
     */
    private void updateSurfaceTexture(SurfaceTexture surfaceTexture, int width, int height, boolean isCreate) {
        // Cancels a build that has not run yet, so only the newest one runs.
        if (mLastUpdateSurfaceRunnable != null) {
            mSurfaceHandler.removeCallbacks(mLastUpdateSurfaceRunnable);
        }

        mWaitLock.lock();
        if (isCreate || mSurface == null) {
            mSurface = new Surface(surfaceTexture);
        }
        if (mMaxWidth == 0) {
            mMaxWidth = width;
        }
        if (mMaxHeight == 0) {
            mMaxHeight = height;
        }
        mWaitLock.unlock();

        if (isCreate) {
            mLastUpdateSurfaceRunnable = new UpdateSurfaceRunnable();
            mSurfaceHandler.post(mLastUpdateSurfaceRunnable);
        }

        mDisplayWidth = width;
        mDisplayHeight = height;
        Logger.d(TAG, "updateSurfaceTexture set mDisplayWidth :" + mDisplayWidth + " mDisplayHeight: " + mDisplayHeight);
        if (null != mMagicPlayer) {
            mMagicPlayer.setRenderSize(width, height);
        }
    }

    /**
     * Does nothing unless both the file path and a surface are known; when the path is missing, a
     * later setDataSource builds the player instead. Holding mWaitLock across the whole build
     * keeps other threads from swapping mSurface or running viewDisappear in the middle of it.
     */
    private class UpdateSurfaceRunnable implements Runnable {

        @Override
        public void run() {
            mWaitLock.lock();
            try {
                if (mFilePath != null && mSurface != null) {
                    Logger.d(TAG, "UpdateSurfaceRunnable seekTo(penddingPts) is " + penddingPts);
                    initPlayer(mReverse);
                    // Restores the position saved by viewDisappear; seekTo can queue it now
                    // because mMagicPlayer has just been set.
                    if (penddingPts > 0) {
                        seekTo(penddingPts);
                    }
                    if (mOnPlayerReadyListener != null) {
                        mOnPlayerReadyListener.onPlayerReady();
                    }
                }
            } finally {
                mWaitLock.unlock();
            }

            mLastUpdateSurfaceRunnable = null;
        }
    }

    private SizeChangedListener mSizeChangedListener;

    /**
     * Reports the laid-out size to the listener on every layout pass, whether or not it changed.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.d(TAG, "onLayout " + left + "," + top + "," + right + "," + bottom);

        if (mSizeChangedListener != null) {
            mSizeChangedListener.onLayoutSize(right - left, bottom - top);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSeekThread == null) {
            mSeekThread = new HandlerThread("MagicSeekThread");
            mSeekThread.start();
            mSeekHandler = new Handler(mSeekThread.getLooper(), mHandlerCallback);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mSeekThread != null) {
            mSeekThread.quit();
            mSeekThread = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * onVideoSize receives the rotation-corrected video size, and onLayoutSize receives the view's
     * laid-out size.
     */
    public interface SizeChangedListener {
        void onVideoSize(final int width, final int height);

        void onLayoutSize(final int layoutWidth, final int layoutHeight);
    }

}
