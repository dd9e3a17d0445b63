/*
 * Plays one video file inside a LinearLayout through a MagicPlayer, using a SurfaceView on SDK 18
 * and below and a TextureView otherwise. Every setting is cached in a field, so that initPlayer()
 * can rebuild a normal or reverse player from scratch and reapply all of them whenever the
 * surface, data source or reverse mode changes. Surface callbacks post a SurfaceUpdateRunnable to
 * the UI handler, which builds the player once both a file path and a surface exist. Seeks run on
 * a HandlerThread. mWaitLock serializes player creation, release, seeking and surface changes.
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
import com.garbeto.media.shortvideo.effect.FilterSegmentList;
import com.garbeto.media.shortvideo.player.MagicNormalPlayer;
import com.garbeto.media.shortvideo.player.MagicPlayer;
import com.garbeto.media.shortvideo.player.MagicReversePlayer;
import com.garbeto.media.shortvideo.player.OnErrorListener;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MagicPlayerView extends LinearLayout {
    private static final String TAG = "MagicPlayerView";
    /**
     * Playback states kept in mState; isPlaying(), isPaused() and isStop() compare against these,
     * and start() only acts in PREPARE or STOP.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARE = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_STOP = 5;
    /**
     * Scaling modes for displayVideo(): FULL crops to cover the surface, WRAP fits inside it, and
     * ROOM picks FULL for portrait video and WRAP otherwise.
     */
    public static final int DISPLAY_TYPE_FULL = 0;
    public static final int DISPLAY_TYPE_WRAP = 1;
    public static final int DISPLAY_TYPE_ROOM = 2;
    private Context mContext;
    private OnErrorListener mOnErrorListener;
    private FilterType mFilterType = FilterType.NONE;
    private int mDisplayType = DISPLAY_TYPE_ROOM;
    private Surface mSurface;
    private int mState = STATE_IDLE;
    private String mFilePath;
    private boolean mReverse = false;
    private boolean mLooping = true;
    private long mDuration;
    /**
     * Last requested seek time. Starting at -100 keeps the 5 ms filter in seek() from swallowing a
     * first seek to 0, since |0 - (-100)| = 100.
     */
    private long mTimeMs = -100;
    private OnMagicPlayListener mListener;
    private SizeChangedListener mSizeChangedListener;
    private TransitionConfig mRepeatEffect;
    private TimeRemapper mSlowEffect;
    private MagicPlayer mMagicPlayer;
    private float mVolume = 1f;
    private float mMusicVolume = 1f;
    private View mSurfaceView;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoDegree;
    /**
     * Size computed by the display methods and passed to the player as its render size.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Surface size taken from the first surface callback and never updated after that, so all
     * scaling math uses the initial surface size.
     */
    private int mMaxWidth;
    private int mMaxHeight;
    private String mMusicPath;
    private long mMusicStartTime;
    private long mMusicEndTime;

    private HandlerThread mSeekThread;
    private Handler mSeekHandler;
    private boolean haveFilterEffectList;// 是否已设置滤镜组，重建播放器时需重新应用
    private FilterSegmentList filterEffectList = new FilterSegmentList();
    private float mSpeed = 1f;

    public MagicPlayerView(Context context) {
        this(context, null);
    }

    public MagicPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagicPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initView();
    }

    private void initView() {
        // API 18 and below get a SurfaceView; newer devices get a TextureView. Each gets its own
        // callback, and both feed the same mSurface and rebuild path.
        if (MediaUtils.isSdkAtMost(18)) {
            mSurfaceView = new SurfaceView(mContext);
        } else {
            mSurfaceView = new TextureView(mContext);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mSurfaceView.setLayoutParams(layoutParams);
        if (MediaUtils.isSdkAtMost(18)) {
            ((SurfaceView) mSurfaceView).getHolder().addCallback(mSurfaceHolderCallback);// for SurfaceView
        } else {
            ((TextureView) mSurfaceView).setSurfaceTextureListener(mSurfaceTextureListener);// for TextureView
        }
        this.addView(mSurfaceView);

        // Seeks are handled on this thread so pause/seek work does not run on the caller's thread;
        // onAttachedToWindow() recreates it after a detach.
        mSeekThread = new HandlerThread("MagicSeekThread");
        mSeekThread.start();
        mSeekHandler = new Handler(mSeekThread.getLooper(), mHandlerCallback);
    }

    public void setDataSource(String filePath) {
        mFilePath = filePath;
        VideoSource videoSource = new VideoSource(filePath, false);
        mVideoWidth = videoSource.getWidth();
        mVideoHeight = videoSource.getHeight();
        mDuration = videoSource.getDuration();
        mVideoDegree = videoSource.getRotation();

        // A rotation of 90 or 270 swaps the stored size so it matches what is displayed: a
        // 1920x1080 stream with rotation 90 is kept as 1080x1920.
        if (mVideoDegree == 90 || mVideoDegree == 270) {
            mVideoWidth = videoSource.getHeight();
            mVideoHeight = videoSource.getWidth();
        }
        // Once a surface exists, a new source rebuilds and starts the player right away, keeping
        // the current reverse mode. Otherwise the surface callbacks start it later.
        if (mSurface != null) {
            initPlayer(mReverse);
        }
        if (mSizeChangedListener != null) {
            mSizeChangedListener.onVideoSize(mVideoWidth, mVideoHeight);
        }
    }

    /**
     * onLayoutSize(int width, int height) is called on every layout of MagicPlayerView.
     * onVideoSize(int width, int height) is called once the video size of the data source is known.
     */
    public void setSizeChangedListener(SizeChangedListener sizeChangedListener) {
        mSizeChangedListener = sizeChangedListener;
        // Reports a video size that is already known at once, so a listener registered after
        // setDataSource() still receives onVideoSize.
        if (mSizeChangedListener != null && mVideoWidth != 0) {
            sizeChangedListener.onVideoSize(mVideoWidth, mVideoHeight);
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public void setOnPlayListener(OnMagicPlayListener listener) {
        mListener = listener;
    }

    public void setLooping(boolean needLoop) {
        mLooping = needLoop;
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (mMagicPlayer != null) {
            mMagicPlayer.setVolume(mVolume);
        }
    }

    public void setMusicVolume(float volume) {
        mMusicVolume = volume;
        if (mMagicPlayer != null) {
            mMagicPlayer.setMusicVolume(mMusicVolume);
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

    public void setDisplayType(int type) {
        mDisplayType = type;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getCurrentPosition() {
        if (mMagicPlayer == null) {
            return 0;
        }
        return mMagicPlayer.getDuration();
    }

    public void setFilterType(FilterType filterType) {
        if (mFilterType != filterType) {
            mFilterType = filterType;
            if (mMagicPlayer != null) {
                mMagicPlayer.setFilterType(mContext, mFilterType);
            }
        }
    }

    public synchronized void setFilterEffectList(FilterSegmentList filterEffectList) {
        this.filterEffectList = filterEffectList;
        haveFilterEffectList = true;
        if(mMagicPlayer != null) {
            mMagicPlayer.setFilterEffectList(filterEffectList);
        }
    }

    public FilterSegmentList getFilterEffectList() {
        if(mMagicPlayer != null) {
            return mMagicPlayer.getFilterEffectList();
        } else {
            return null;
        }
    }

    public void setBgMusic(String bgmPath, long bgmStartTime, long bgmEndTime) {
        mMusicPath = bgmPath;
        mMusicStartTime = bgmStartTime;
        mMusicEndTime = bgmEndTime;
        if (mMagicPlayer != null) {
            mMagicPlayer.setBgMusic(bgmPath, bgmStartTime, bgmEndTime);
        }
    }

    public void setOnErrorListener(OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
        if (mMagicPlayer != null) {
            mMagicPlayer.setOnErrorListener(mOnErrorListener);
        }
    }

    public void seek(long timeMs) {
        // Requests within 5 ms of the previous one are dropped. For example, seek(1000) followed
        // by seek(1003) sends only one message.
        if (Math.abs((timeMs - mTimeMs)) < 5) {
            return;
        }

        // Pending seeks are discarded so the seek thread only ever works toward the newest target.
        mSeekHandler.removeCallbacksAndMessages(null);
        Message message = mSeekHandler.obtainMessage();
        message.obj = timeMs;
        mSeekHandler.sendMessage(message);
        mTimeMs = timeMs;
    }

    public boolean isPaused() {
        return mState == STATE_PAUSE;
    }

    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    public boolean isStop() {
        return mState == STATE_STOP;
    }

    public void restart() {
        if (mSurface != null) {
            initPlayer(mReverse);
        }
    }

    public void start() {
        // Only acts with a live player in PREPARE or STOP. After stop() the player is null, so
        // start() does nothing and restart() or resume() must build a new one. After a non-looping
        // reverse playback completes, the player is stopped but kept, and start() can run it
        // again.
        if (mMagicPlayer != null && (mState == STATE_PREPARE || mState == STATE_STOP)) {
            mMagicPlayer.start();
            mState = STATE_PLAYING;
        }
    }

    public void pause() {
        if (mMagicPlayer != null) {
            mMagicPlayer.pause();
        }
        // The state becomes PAUSE even when there is no player.
        mState = STATE_PAUSE;
    }

    public void resume() {
        // Rather than resuming the old player, builds a fresh one from the cached settings and
        // starts it.
        initPlayer(mReverse);
        mMagicPlayer.start();
        mState = STATE_PLAYING;
    }

    public void stop() {
        // Under the lock, so the seek thread never uses a player being released or dropped.
        mWaitLock.lock();
        try {
            if (mMagicPlayer != null) {
                mMagicPlayer.release();
                mMagicPlayer = null;
            }
            mState = STATE_STOP;
        } finally {
            mWaitLock.unlock();
        }
    }

    public void release() {
        // Releases the current player under the lock. Unlike stop(), it leaves mMagicPlayer and
        // mState unchanged.
        mWaitLock.lock();
        try {
            if (mMagicPlayer != null) {
                mMagicPlayer.release();
            }
        } finally {
            mWaitLock.unlock();
        }
    }

    public void setNoneEffect() {
        // Leaving reverse mode needs a new normal player, which is built only when a surface and
        // file are available. The slow and repeat effects are exclusive, so both are cleared.
        if (mReverse) {
            if (mSurface != null && mFilePath != null) {
                initPlayer(false);
            }
            mReverse = false;
        }
        mRepeatEffect = null;
        mSlowEffect = null;
        if (mMagicPlayer != null) {
            mMagicPlayer.setNoneEffect();
        }
    }

    public void setReverseEffect() {
        // Always rebuilds as a reverse player, even if already reversed. mReverse is set
        // afterwards, so initPlayer gets the mode from its argument.
        if (mSurface != null && mFilePath != null) {
            initPlayer(true);
        }
        mRepeatEffect = null;
        mSlowEffect = null;
        mReverse = true;
    }

    public void setSlowEffect(TimeRemapper timeRemapper) {
        // The slow effect needs a normal player, so an active reverse player is replaced first.
        // The slow effect then replaces any repeat effect.
        if (mReverse) {
            if (mSurface != null && mFilePath != null) {
                initPlayer(false);
            }
            mReverse = false;
        }
        mRepeatEffect = null;
        mSlowEffect = timeRemapper;
        if (mMagicPlayer != null) {
            mMagicPlayer.setSlowEffect(mSlowEffect);
        }
    }

    public TimeRemapper getSlowEffect() {
        if (mMagicPlayer != null) {
            return mMagicPlayer.getSlowEffect();
        }
        return null;
    }

    public void setRepeatEffect(TransitionConfig transitionConfig) {
        // Same exclusivity as setSlowEffect(): leave reverse mode, then the repeat effect replaces
        // the slow effect.
        if (mReverse) {
            if (mSurface != null && mFilePath != null) {
                initPlayer(false);
            }
            mReverse = false;
        }
        mRepeatEffect = transitionConfig;
        mSlowEffect = null;
        if (mMagicPlayer != null) {
            mMagicPlayer.setRepeatEffect(mRepeatEffect);
        }
    }

    public TransitionConfig getRepeatEffect() {
        if (mMagicPlayer != null) {
            return mMagicPlayer.getRepeatEffect();
        }
        return null;
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if(mMagicPlayer != null) {
            mMagicPlayer.setSpeed(mSpeed);
        }
    }

    public boolean isReverse() {
        return mReverse;
    }

    public boolean hasEffect() {
        // The slow and repeat effects are read from the player. Without a player, only reverse
        // mode counts as an effect.
        if (mReverse) {
            return true;
        }

        if (getSlowEffect() != null) {
            return true;
        }

        if (getRepeatEffect() != null) {
            return true;
        }

        return false;
    }

    private IMovingSticker movingSticker;


    public void setMovingSticker(IMovingSticker movingSticker) {
        this.movingSticker = movingSticker;

        if (mMagicPlayer != null) {
            mMagicPlayer.setMovingSticker(movingSticker);
        }
    }

    /**
     * The lock is reentrant, so this runs both from outside and from SurfaceUpdateRunnable and
     * surface callbacks that already hold it. Layout is computed first because setRenderSize()
     * needs the display size. The old player is released before its replacement is built.
     */
    private void initPlayer(boolean reverse) {
        mWaitLock.lock();
        try {
            Log.i(TAG, "initPlayer with reverse:" + reverse);
            displayVideo();
            if (mMagicPlayer != null) {
                mMagicPlayer.release();
            }
            if (!reverse) {
                mMagicPlayer = new MagicNormalPlayer(getContext());
            } else {
                mMagicPlayer = new MagicReversePlayer(getContext());
            }
            mMagicPlayer.setDataSource(mFilePath);
            mMagicPlayer.setSurface(mSurface);
            mMagicPlayer.setRenderSize(mDisplayWidth, mDisplayHeight);
            mMagicPlayer.setFilterType(mContext, mFilterType);
            mMagicPlayer.setVolume(mVolume);
            mMagicPlayer.setMusicVolume(mMusicVolume);
            mMagicPlayer.setOnErrorListener(mOnErrorListener);
            mMagicPlayer.setOnCompleteListener(mCompleteListener);
            mMagicPlayer.setOnProgressListener(mProgressListener);
            mMagicPlayer.setMovingSticker(movingSticker);
            mMagicPlayer.setSpeed(mSpeed);

            // Background music is applied only if setBgMusic() was called with a path.
            if (mMusicPath != null) {
                mMagicPlayer.setBgMusic(mMusicPath, mMusicStartTime, mMusicEndTime);
            }
            mMagicPlayer.prepare();
            Log.i(TAG, "player has prepared!");
            // Effects and the filter list are applied only after prepare(), to the newly prepared
            // player.
            if (mSlowEffect != null) {
                mMagicPlayer.setSlowEffect(mSlowEffect);
            }
            if (mRepeatEffect != null) {
                mMagicPlayer.setRepeatEffect(mRepeatEffect);
            }
            if (haveFilterEffectList)
                mMagicPlayer.setFilterEffectList(filterEffectList);
            // PREPARE is set only briefly before start(). Each rebuild ends in PLAYING and fires
            // onStart, including the loop restarts of reverse playback.
            mState = STATE_PREPARE;
            mMagicPlayer.start();
            Log.i(TAG, "player is playing!");
            mState = STATE_PLAYING;
            if (mListener != null) {
                mListener.onStart();
            }
        } finally {
            mWaitLock.unlock();
        }
    }

    private void displayVideo() {
        // Unknown display types fall back to ROOM.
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

    private void transFullType() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mSurfaceView.getLayoutParams();
        // Cover scaling: the video is scaled by the larger of the two ratios and centered with
        // negative margins that crop the overflow. For a 1080x1920 surface and a 1920x1080 video,
        // the ratios are 0.5625 and 1.7778. This gives w=3413, h=1920 and
        // leftMargin=-(3413-1080)/2=-1166.
        float mRatio = mMaxWidth / (float) mVideoWidth;
        float mScreenRatio = mMaxHeight / (float) mVideoHeight;
        int w, h, leftMargin, topMargin;

        if (mRatio == mScreenRatio) {
            w = mMaxWidth;
            h = mMaxHeight;
            leftMargin = 0;
            topMargin = 0;
        } else if (mRatio > mScreenRatio) {
            w = mMaxWidth;
            h = (int) (mVideoHeight * mRatio);
            leftMargin = 0;
            topMargin = -(h - mMaxHeight) / 2;
        } else {
            w = (int) (mVideoWidth * mScreenRatio);
            h = mMaxHeight;
            leftMargin = -(w - mMaxWidth) / 2;
            topMargin = 0;
        }
        lp.width = w;
        lp.height = h;
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        mDisplayWidth = lp.width;
        mDisplayHeight = lp.height;
        mSurfaceView.setLayoutParams(lp);
    }

    private void transWrapType() {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mSurfaceView.getLayoutParams();
        // Fit scaling: the video is scaled by the smaller ratio and centered with positive
        // margins. For a 1080x1920 surface and a 1920x1080 video, this gives w=1080,
        // h=(int)(1920*0.5625... ) i.e. (int)(1080*0.5625)=607, and topMargin=(1920-607)/2=656.
        float mRatio = mMaxWidth / (float) mVideoWidth;
        float mScreenRatio = mMaxHeight / (float) mVideoHeight;
        int w, h, leftMargin, topMargin;

        if (mRatio == mScreenRatio) {
            w = mMaxWidth;
            h = mMaxHeight;
            leftMargin = 0;
            topMargin = 0;
        } else if (mRatio > mScreenRatio) {
            w = (int) (mVideoWidth * mScreenRatio);
            h = mMaxHeight;
            leftMargin = (mMaxWidth - w) / 2;
            topMargin = 0;
        } else {
            w = mMaxWidth;
            h = (int) (mVideoHeight * mRatio);
            leftMargin = 0;
            topMargin = (mMaxHeight - h) / 2;
        }
        lp.width = w;
        lp.height = h;
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        mDisplayWidth = lp.width;
        mDisplayHeight = lp.height;
        mSurfaceView.setLayoutParams(lp);
    }

    private void transRoomType() {
        // Portrait video (taller than wide) fills the surface with cropping. Landscape and square
        // video fit inside it.
        if (mVideoHeight > mVideoWidth) {
            transFullType();
        } else {
            transWrapType();
        }
    }

    private Lock mWaitLock = new ReentrantLock();
    /**
     * Created on the thread that constructs the view, so rebuilds triggered by surface changes run
     * there.
     */
    private Handler mSurfaceHandler = new Handler();
    /**
     * The most recently posted rebuild. Surface callbacks cancel it before posting a new one, so a
     * burst of changes leads to a single rebuild.
     */
    SurfaceUpdateRunnable mLastUpdateSurfaceRunnable;

    private class SurfaceUpdateRunnable implements Runnable {
        @Override
        public void run() {
            mWaitLock.lock();
            try {
                // A rebuild needs both a data source and a surface. Without them the runnable only
                // clears itself.
                if (mFilePath != null && mSurface != null) {
                    initPlayer(mReverse);
                }
            } finally {
                mWaitLock.unlock();
            }
            //finish use
            mLastUpdateSurfaceRunnable = null;
        }
    }

    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // msg.obj is the boxed Long from seek(). The player is paused and then seeked in
                // microseconds, so seek(1500) calls pauseSeek(1500000). An IllegalStateException
                // from the player drops that seek.
                long timeMs = (long) msg.obj;
                mWaitLock.lock();
                try {
                    if (mMagicPlayer != null) {
                        mMagicPlayer.pause();
                        mMagicPlayer.pauseSeek(timeMs * 1000);
                        mState = MagicPlayerView.STATE_PAUSE;
                    }
                } finally {
                    mWaitLock.unlock();
                }
            } catch (IllegalStateException ise) {
            }
            return false;
        }
    };

    //针对正序和逆序播放对完成的处理
    private MagicReversePlayer.OnCompleteListener mCompleteListener = new MagicReversePlayer
            .OnCompleteListener() {

        // A reverse player is not reused at completion. When looping, a complete rebuild is posted
        // to the UI thread. Otherwise the player is stopped, the state becomes STOP and onComplete
        // is reported.
        private void restartOnComplete() {
            if (mLooping) {
                MagicPlayerView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSurface != null) {
                            initPlayer(mReverse);
                        }
                    }
                });
            } else {
                mMagicPlayer.stop();
                mState = STATE_STOP;
                if (mListener != null) {
                    mListener.onComplete();
                }
            }
        }

        private void pauseOnComplete() {
            // For normal playback, only the non-looping case is handled here: pause on the last
            // frame and report completion. When looping, this listener does nothing.
            if (!mLooping) {
                mMagicPlayer.pause();
                mState = STATE_PAUSE;
                if (mListener != null) {
                    mListener.onComplete();
                }
            }
        }

        @Override
        public void onComplete() {
            if (mReverse) {
                restartOnComplete();
                return;
            }
            pauseOnComplete();
        }
    };

    private MagicPlayer.OnProgressListener mProgressListener = new MagicPlayer.OnProgressListener() {
        @Override
        public void onProgress(double v) {
            if (mListener != null) {
                mListener.onProgress(v);
            }
        }
    };

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i(TAG, "onSurfaceTextureAvailable surfaceTexture:" + surfaceTexture
                    + ", width:" + width + ", height:" + height);
            // A new SurfaceTexture always gets a fresh Surface and a posted rebuild. Size changes
            // only fill in missing values.
            updateSurfaceTexture(surfaceTexture, width, height, true);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            Log.i(TAG, "onSurfaceTextureSizeChanged surfaceTexture:" + surfaceTexture
                    + ", width:" + width + ", height:" + height);
            updateSurfaceTexture(surfaceTexture, width, height, false);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Log.i(TAG, "onSurfaceTextureDestroyed surfaceTexture:" + surfaceTexture);
            // Stops and drops the player before the surface goes away. Returning true lets the
            // TextureView release the SurfaceTexture itself.
            mWaitLock.lock();
            try {
                stop();
                mSurface = null;
            } finally {
                mWaitLock.unlock();
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.i(TAG, "surfaceCreated holder:" + surfaceHolder);
            mWaitLock.lock();
            try {
                // Only stores the surface. The player is built in surfaceChanged(), which always
                // follows creation.
                mSurface = surfaceHolder.getSurface();
            } finally {
                mWaitLock.unlock();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder,
                                   int format, int width, int height) {
            Log.i(TAG, "surfaceChanged holder:" + surfaceHolder
                    + ", width:" + width + ", height:" + height);

            //remove last task if not do either.
            if (mLastUpdateSurfaceRunnable != null) {
                mSurfaceHandler.removeCallbacks(mLastUpdateSurfaceRunnable);
            }
            // Locked without try/finally; the block only assigns fields. The maximum size is
            // recorded only on the first call.
            mWaitLock.lock();
            if (mSurface == null) {
                mSurface = surfaceHolder.getSurface();
            }
            if (mMaxWidth == 0) {
                mMaxWidth = width;
            }
            if (mMaxHeight == 0) {
                mMaxHeight = height;
            }
            mWaitLock.unlock();

            // Every surfaceChanged posts a rebuild, so the player is recreated with the new
            // surface each time.
            mLastUpdateSurfaceRunnable = new SurfaceUpdateRunnable();
            mSurfaceHandler.post(mLastUpdateSurfaceRunnable);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.i(TAG, "surfaceDestroyed holder:" + surfaceHolder);
            mWaitLock.lock();
            try {
                stop();
                mSurface = null;
            } finally {
                mWaitLock.unlock();
            }
        }
    };

    private void updateSurfaceTexture(SurfaceTexture surfaceTexture, int width, int height, boolean newSurface) {
        //remove last task, if not do either
        if (mLastUpdateSurfaceRunnable != null) {
            mSurfaceHandler.removeCallbacks(mLastUpdateSurfaceRunnable);
        }
        mWaitLock.lock();
        // newSurface is true only for onSurfaceTextureAvailable. Size changes reuse the existing
        // Surface unless none is set.
        if (newSurface || mSurface == null) {
            mSurface = new Surface(surfaceTexture);
        }
        if (mMaxWidth == 0) {
            mMaxWidth = width;
        }
        if (mMaxHeight == 0) {
            mMaxHeight = height;
        }
        mWaitLock.unlock();

        // Only a newly available texture triggers a rebuild. Size changes leave the player
        // running.
        if (newSurface) {
            mLastUpdateSurfaceRunnable = new SurfaceUpdateRunnable();
            mSurfaceHandler.post(mLastUpdateSurfaceRunnable);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Logger.debug(TAG, "onLayout " + left + "," + top + "," + right + "," + bottom);
        if(mSizeChangedListener != null) {
            // Reported on every layout, whether or not the size changed.
            mSizeChangedListener.onLayoutSize(right - left, bottom - top);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already starts the seek thread. This recreates it only after
        // onDetachedFromWindow() has quit it.
        if (mSeekThread == null) {
            mSeekThread = new HandlerThread("MagicSeekThread");
            mSeekThread.start();
            mSeekHandler = new Handler(mSeekThread.getLooper(), mHandlerCallback);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mSeekThread != null) {
            // Quitting drops any seeks still queued.
            mSeekThread.quit();
            mSeekThread = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * onStart fires on each player rebuild, onProgress forwards the player's progress value, and
     * onComplete fires only when looping is off.
     */
    public interface OnMagicPlayListener {
        void onStart();

        void onProgress(double v);

        void onComplete();
    }

    public interface SizeChangedListener {
        void onLayoutSize(int width, int height);
        void onVideoSize(int width, int height);
    }
}
