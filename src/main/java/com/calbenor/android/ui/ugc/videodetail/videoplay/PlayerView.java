/*
 * Builds the video-detail player view: an inflated layout with a video container, a cover image
 * and a loading overlay. setVideoInfo sizes the container and cover from the cover dimensions,
 * loads the cover (disk cache first, then Glide) and creates a MediaPlayerCore. Playback starts
 * only after markShown: schedulePlay or resume posts playTask to the main handler, and
 * playOrResumeVideo picks a source, then starts, resumes or restarts by player state. Player
 * callbacks drive the loading overlay, hide the cover after the first frame, poll progress every
 * second and forward events to IVideoPlayerCallback. An exposure log is sent whenever one of the
 * shown and coverLoaded flags becomes true while the other already is.
 */
package com.calbenor.android.ui.ugc.videodetail.videoplay;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.analytics.VideoDensityLog;
import com.calbenor.android.analytics.VideoBufferLog;
import com.calbenor.android.base.basefragment.model.detail.ImageCoverDetail;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.player.adapter.IMediaPlayer;
import com.calbenor.android.player.core.MediaPlayerCallback;
import com.calbenor.android.player.core.MediaPlayerCore;
import com.calbenor.android.player.statistic.PlayStatistic;
import com.calbenor.android.tools.DensityChoice;
import com.calbenor.android.tools.DensitySelector;
import com.calbenor.android.manager.NewbieManager;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.videodetail.PlayPerfTracker;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.cache.ImageDiskCache;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerView {

    private final String logTag = "Video-PlayerView";

    private Activity activity;
    private View rootView;
    private FrameLayout videoContainer;
    private MediaPlayerCore player;
    private ImageView coverView;
    /**
     * Holds a color resource id, resolved through getResources().getColor; the constructor always
     * replaces this initial value before any view uses it.
     */
    private int placeholderColor = UgcUtils.getCoverColor(0);
    private RelativeLayout loadingContainer;
    private ProgressBar loadingBar;
    private TextView loadingText;

    private Handler mainHandler;
    private int screenWidth;
    private int screenHeight;
    private MGVideoInfo videoInfo;
    ValueAnimator coverAnimator;

    /**
     * Width the player height is scaled from; initViews sets it to the default screen width.
     */
    private int baseWidth;
    /**
     * Either a pixel height or MATCH_PARENT; applyPlayerHeight copies it to both the video
     * container and the cover so they stay the same size.
     */
    private int playerHeight;
    private int minHeight;
    private IVideoPlayerCallback playerCallback;

    /**
     * Wall-clock millis when the current play began; the first-frame duration and the one-second
     * overlay threshold in onBufferingStart are measured from it.
     */
    private long playStartTime;
    /**
     * Set by hidePlayer; while true and the player is in state 4, the next playOrResumeVideo
     * restarts from position 0 through resetVideo instead of resuming.
     */
    private boolean paused;
    private BaseLogInfo logInfo;

    /**
     * Cleared by onBufferingStart and set by onBufferingEnd, so a buffering end only reports a
     * buffer duration when it is the first end since a start.
     */
    private boolean loadingFinished = false;
    /**
     * Set only by markShown; schedulePlay refuses to post playTask until it is true, and
     * cover-load handlers report exposure only when it is true.
     */
    private boolean shown = false;
    /**
     * Set after a disk-cache hit or a Glide success; a failed load leaves it false, so a later
     * loadCover call tries again.
     */
    private boolean coverLoaded = false;

    /**
     * The handler is bound to the main looper whatever thread builds this object, so posted play
     * and progress tasks always run on the UI thread.
     */
    public PlayerView(Activity activity, int placeholderColor, BaseLogInfo logInfo) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.logInfo = logInfo;
        this.minHeight = this.activity.getResources().getDimensionPixelSize(com.alibaba.vaka.video.R.dimen.video_detail_player_min_h);
        this.placeholderColor = placeholderColor;
        initViews();
    }

    /**
     * Off the main thread the runnable is posted after removing an earlier pending post of the
     * same instance; on the main thread it runs inline. onPlayEnd builds a new lambda per call, so
     * the removal only matches for shared instances.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.removeCallbacks(runnable);
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private void initViews() {
        // Inflated with no parent; the owner is expected to attach getRootView() somewhere itself.
        rootView = LayoutInflater.from(activity).inflate(com.alibaba.vaka.video.R.layout.video_detail_play_view, null);
        videoContainer = (FrameLayout) rootView.findViewById(com.alibaba.vaka.video.R.id.video_container);
        coverView = (ImageView) rootView.findViewById(com.alibaba.vaka.video.R.id.video_cover);
        loadingContainer = (RelativeLayout) rootView.findViewById(com.alibaba.vaka.video.R.id.loading_container);
        loadingBar = rootView.findViewById(com.alibaba.vaka.video.R.id.loading_bar);
        loadingText = rootView.findViewById(com.ali.android.R.id.loading_progress);

        screenWidth = ScreenUtils.getDefaultWidth();
        screenHeight = ScreenUtils.getDefaultHeight();
        baseWidth = screenWidth;

        // Full default screen height is used until setVideoInfo derives a height from the cover
        // size.
        playerHeight = ScreenUtils.getDefaultHeight();
        // Posted rather than applied inline, so it runs on a later main-loop turn and applies
        // whatever playerHeight holds by then, possibly one already set by setVideoInfo.
        mainHandler.post(()->{
          applyPlayerHeight();
        });

        updateLoading(View.INVISIBLE, 0);

        // A solid placeholder-color drawable fills the cover until a real image arrives.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(coverView.getResources().getColor(placeholderColor));
        coverView.setImageDrawable(drawable);
    }

    /**
     * Both casts require the container and the cover to sit inside a FrameLayout; the existing
     * LayoutParams objects are changed in place.
     */
    private void applyPlayerHeight() {
        ((FrameLayout.LayoutParams) videoContainer.getLayoutParams()).height = playerHeight;
        ((FrameLayout.LayoutParams) coverView.getLayoutParams()).height = playerHeight;
    }

    /**
     * A progress of -1 moves the bar but leaves the text as it was; for example (VISIBLE, 37) sets
     * the bar to 37, the text to "37%" and shows the overlay.
     */
    private void updateLoading(int visibility, int progress) {
        if (loadingContainer == null) {
            return;
        }
        loadingBar.setProgress(progress);
        if (progress != -1) {
            loadingText.setText(String.valueOf(progress) + "%");
        }
        loadingContainer.setVisibility(visibility);
    }

    /**
     * The disk cache is read synchronously first; a hit sets the bitmap at once and skips Glide.
     * Otherwise Glide loads at original size (override with Integer.MIN_VALUE, Glide's
     * SIZE_ORIGINAL), at IMMEDIATE priority, with the placeholder color as both placeholder and
     * error image, and a 100 ms crossfade.
     */
    private void loadCover() {
        if (coverLoaded) {
            return;
        }

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(coverView.getResources().getColor(placeholderColor));

        final String coverUrl = getCoverUrl();
        Bitmap cache = ImageDiskCache.loadBitmap( coverView.getContext() ,  coverUrl);
        if (cache != null) {
            coverView.setImageBitmap(cache);
            coverLoaded = true;
            if(shown){
                reportExposure(videoInfo);
            }
            return;
        }

        Glide.with(this.coverView).
            asBitmap().
                load(coverUrl).
                transition(BitmapTransitionOptions.withCrossFade(100)).
                apply(new RequestOptions().
                    priority(Priority.IMMEDIATE).
                    placeholder(drawable).
                    error(drawable).
                    override(Integer.MIN_VALUE, Integer.MIN_VALUE)).
                listener(new RequestListener() {
                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        Bitmap bitmap = (Bitmap) resource;
                        return handleResourceReady(bitmap, model, target,  dataSource,isFirstResource);
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                Target target, boolean isFirstResource) {
                        DebugLog.info("setPreImgUrl", " initVideoInfo#onLoadFailed,url:"+coverUrl);
                        // Returning false lets Glide show the error drawable; coverLoaded stays
                        // false, so no exposure is reported for a failed cover.
                        return false;
                    }

                    public boolean handleResourceReady(Bitmap bitmap, Object model, Target<Bitmap> target, DataSource dataSource,
                                     boolean isFirstResource) {
                        DebugLog.info("setPreImgUrl", " initVideoInfo#onResourceReady:"+dataSource.name() +", url:"+coverUrl);
                        coverLoaded = true;

                        if(shown){
                            reportExposure(videoInfo);
                        }
                        // Returning false leaves delivery to Glide, which still puts the bitmap
                        // into the cover with the crossfade.
                        return false;
                    }

                })
                .into(this.coverView);
    }

    /**
     * For a narrow cover the width it would have at full screen height is computed first. With a
     * 1080x1920 screen and a 720x1280 cover passing the narrow check: 720*1920/1280 = 1080 >=
     * 1080, so MATCH_PARENT. A 540x1280 cover gives 810 < 1080, so height = 1080*1280/540 = 2560.
     * A 1280x720 cover not passing the check gives 1080*720/1280 = 607 by integer division. A zero
     * cover width skips resizing, but the cover still loads.
     */
    private void updateCoverSize() {
        if (videoInfo == null) {
            return;
        }
        if (videoInfo.getCoverWidth() > 0) {
            DebugLog.info(logTag, "Video resolution:" + videoInfo.getCoverWidth() + " x " + videoInfo.getCoverHeight() + ", url:" + videoInfo.getPlayUrl());
            //判断是否是竖屏视频
            if (ScreenUtils.isNarrowAspectRatio(videoInfo.getCoverWidth(), videoInfo.getCoverHeight())) {
                int playViewWidth = (int) (videoInfo.getCoverWidth() * screenHeight * 1.0f / videoInfo.getCoverHeight());
                if (playViewWidth >= screenWidth) {
                    playerHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    playerHeight = baseWidth * videoInfo.getCoverHeight() / videoInfo.getCoverWidth();
                }
            } else {
                playerHeight = baseWidth * videoInfo.getCoverHeight() / videoInfo.getCoverWidth();
            }
            applyPlayerHeight();
        }
        loadCover();
    }

    /**
     * Prefers the fixed cover URL and falls back to the plain cover; with no video info the result
     * is an empty string.
     */
    private String getCoverUrl() {
        if (videoInfo == null) {
            return "";
        }
        final String url = videoInfo.getFixedCover();
        return TextUtils.isEmpty(url) ? videoInfo.getCover() : url;
    }

    /**
     * Logs whether a first-frame cover exists and whether it matches the feed cover; any
     * exception, such as a missing detail or image cover, is swallowed so this debug output cannot
     * break the caller.
     */
    private void showCoverDebugInfo(String usedCover) {
        try {
            ImageCoverDetail detail = videoInfo.getVideoDetail().getImageCover();
            String title = TextUtils.isEmpty(detail.firstFrameUrl) ? "没有首帧封面" : (detail.firstFrameUrl.equalsIgnoreCase(detail.url) ? "首帧封面与feed封面相同" : "首帧与feed封面不同");
            title += ", 详情页使用封面:" + usedCover + "\nFeed封面:" + detail.url + "\n首帧:" + detail.firstFrameUrl;
            DebugLog.debug(logTag, title);
        } catch (Throwable throwable) {
        }
    }

    private MediaPlayerCallback playerListener = new MediaPlayerCallback() {
        // Wall-clock start of the latest buffering, used by onBufferingUpdate for its one-second
        // check.
        long bufferStartMillis;
        // Monotonic start of the latest buffering, used to compute the reported buffer duration.
        long bufferStartRealtime;

        @Override
        public void onBufferingStart() {
            DebugLog.debug(logTag, "onMediaInfoBufferingStart, vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));
            bufferStartMillis = System.currentTimeMillis();

            loadingFinished = false;
            // The overlay becomes visible only when buffering begins at least 1000 ms after
            // playStartTime; buffering at 400 ms into a play stays invisible, at 1500 ms it is
            // shown.
            int visibility = System.currentTimeMillis() - playStartTime >= 1000 ? View.VISIBLE : View.INVISIBLE;
            updateLoading(visibility, 0);

            bufferStartRealtime = SystemClock.elapsedRealtime();

            if (playerCallback != null) {
                playerCallback.onVideoLoadingStart(videoInfo);
            }
        }

        @Override
        public void onBufferingEnd() {
            DebugLog.debug(logTag, "onMediaInfoBufferingEnd, vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));
            if (!loadingFinished) {
                long duration = SystemClock.elapsedRealtime() - bufferStartRealtime;

                // Reports the buffer duration together with the path the player is currently
                // using.
                VideoBufferLog.reportVideoBuffer(videoInfo, player.getVPath(), duration);
            }
            updateLoading(View.INVISIBLE, 100);
            loadingFinished = true;
            if (playerCallback != null) {
                playerCallback.onVideoLoadingFinish(videoInfo);
            }
        }

        // Assumes videoInfo is set, since it is dereferenced without a check. The click and slide
        // times from PlayPerfTracker are subtracted from elapsedRealtime, so they must be on that
        // clock; a value of 0 or less means no such event, and 0 is reported. The click is cleared
        // after reading, so it is not counted again by a later render.
        @Override
        public void onRenderingStart() {
            DebugLog.debug(logTag, "onMediaInfoRenderingStart, vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));

            //记录视频首帧渲染耗时
            PlayPerfTracker.getInstance().logPrepare(videoInfo.getPreLoadUrl());

            long firstDuration = System.currentTimeMillis() - playStartTime;
            long clickStartTime = PlayPerfTracker.getInstance().getClickTime();
            long slideStartTime = PlayPerfTracker.getInstance().getSlideTime();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            long onClickToShowTime = elapsedRealtime - clickStartTime;
            long slideToShowTime = elapsedRealtime - slideStartTime;
            PlayPerfTracker.getInstance().clearClick();
            player.getPlayStatistic().reportFirstFrame(firstDuration, clickStartTime > 0 ? onClickToShowTime : 0, slideStartTime > 0 ? slideToShowTime : 0);

            // The cover stays over the surface for 50 ms after the first frame (100 ms before
            // Lollipop) and is then hidden.
            if (coverView != null && player != null) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                    AppHolder.postDelayed(()->hideCoverNow(), 50);
                }else{
                    AppHolder.postDelayed(()->hideCoverNow(), 100);
                }
            }

            // 更新进度
            mainHandler.removeCallbacks(progressTask);
            mainHandler.postDelayed(progressTask, 1000);

            // Records the video as watched only when a detail object is attached.
            if(videoInfo.getVideoDetail()!=null){
                NewbieManager.getInstance().recordWatchedVideo(videoInfo.getVideoDetail().id);
            }

            if (playerCallback != null) {
                playerCallback.onVideoRenderingStart(videoInfo);
            }
        }

        private void hideCoverNow(){
            hideCover();
        }


        @Override
        public void onBufferingUpdate(int percent) {
            // Progress reaches the overlay only if it is already visible or buffering started over
            // a second ago; a percent of 100 or more hides it. The callback gets every update
            // either way.
            if (loadingContainer.getVisibility() == View.VISIBLE || System.currentTimeMillis() - bufferStartMillis > 1000) {
                updateLoading(percent >= 100 ? View.INVISIBLE : View.VISIBLE, percent);
            }
            if (playerCallback != null) {
                playerCallback.onVideoLoadingProgressUpdate(videoInfo, percent);
            }
        }

        @Override
        public void onPlayEnd(Map<String, String> extraInfo) {
            // The end event may arrive off the UI thread, so the callback is run on the main
            // thread.
            runOnMainThread(()->{
                notifyPlayEnd(extraInfo);
            });
        }

        private void notifyPlayEnd(Map<String, String> extraInfo){
            if (playerCallback != null) {
                playerCallback.onVideoPlayEnd(videoInfo, extraInfo);
            }
        }

        @Override
        public void onCompletion(IMediaPlayer mp) {
            DebugLog.debug(logTag, "onCompletion, vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));
        }

        @Override
        public void onVideoPlay() {
            DebugLog.debug(logTag, "onVideoPlay, vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));
            mainHandler.removeCallbacks(progressTask);
            mainHandler.postDelayed(progressTask, 1000);
        }

        @Override
        public void onVideoPause() {
            super.onVideoPause();
            DebugLog.debug(logTag, "onVideoPause,vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));
            mainHandler.removeCallbacks(progressTask);
        }

        @Override
        public void onVideoStopped() {
            super.onVideoStopped();
            DebugLog.debug(logTag, "onVideoStopped,vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));

            mainHandler.removeCallbacks(progressTask);
        }

        @Override
        public void onSeekComplete(IMediaPlayer mp) {
            DebugLog.debug(logTag, "onSeekComplete");
            if (playerCallback != null) {
                playerCallback.onVideoSeekComplete();
            }
            if (player == null) {
                return;
            }
            // 更新进度
            mainHandler.removeCallbacks(progressTask);
            mainHandler.postDelayed(progressTask, 1000);
        }

        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            DebugLog.error(logTag, "onError");
            closePlayer();
            ToastUtils.showShortToast(activity, com.calbenor.base.R.string.player_play_error);
            updateLoading(View.INVISIBLE, 0);
            if (playerCallback != null) {
                playerCallback.onVideoError(videoInfo, what, extra);
            }
            return true;
        }

        @Override
        public String getCdnUrl(int cdnId, String oldUrl) {
            if (cdnId == 1) {
                String url = RunTime.getValue("apollo_cd");

                if (!TextUtils.isEmpty(url)) {
                    return url;
                }
            }
            return null;
        }

        @Override
        public boolean shouldIntercept() {
            return false;
        }
    };

    /**
     * Kept as a single instance so hidePlayer and release can cancel a pending post with
     * removeCallbacks.
     */
    private Runnable playTask = ()-> playOrResumeVideo();
    /**
     * 正常播放
     */
    public void playOrResumeVideo() {

        if (activity == null || videoInfo == null) {
            return;
        }

        if (player == null) {
            createPlayer();
        }

        if (player == null) {
            return;
        }

        // This only assigns a path when the player has none, so calling it on every play is cheap.
        selectVideoSource();

        int state = player.getCurrState();
        switch (state) {
            case 4:
            {
                DebugLog.debug(logTag, "playOrResumeVideo, prev:paused, vid:" + videoInfo.getVideoId());
                // A pause flagged by hidePlayer restarts from the beginning and counts as a new
                // play for first-frame timing.
                if (paused) {
                    playStartTime = System.currentTimeMillis();
                    resetVideo();
                    return;
                }

                hideCover();
                resumeVideo();
            }
            break;

            case 0:
            case 7:
                DebugLog.debug(logTag, "playOrResumeVideo, prev:idle or stopped, vid:" + videoInfo.getVideoId());
                playStartTime = System.currentTimeMillis();
                player.setSurfaceVisible(View.VISIBLE);
                startPlay();
                break;

            default:
                break;
        }
    }

    /**
     * Each call builds a new MediaPlayerCore and clears the container's children before adding it
     * at full size. Looping is on, and playerListener receives all player events.
     */
    private void createPlayer() {
        if (videoInfo == null || videoContainer == null) {
            return;
        }
        player = new MediaPlayerCore(activity);

        player.setClickable(false);
        player.setPlayStatisticCompeletor(statisticProvider);

        videoContainer.removeAllViews();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        videoContainer.addView(player, params);

        player.onCreate(4);
        player.setVideoAreaSize(ScreenUtils.getDefaultWidth(),
                ViewGroup.LayoutParams.MATCH_PARENT);
        player.setFixXY(true);
        player.setLooping(true);
        player.setMediaPlayerCallback(playerListener);

        updateLoading(View.INVISIBLE, 0);
    }

    /**
     * Sources are tried in order: an existing local file, then the DensitySelector choice. When no
     * preload URL was set yet, the choice is written back to the detail and the video info and its
     * density is logged; an existing preload URL is kept, though the choice URL is still played.
     * With no source at all a toast is shown and the path stays empty.
     */
    private void selectVideoSource() {
        // use file first
        if (player != null && TextUtils.isEmpty(player.getVPath())) {
            String videoPath = null;
            String localPath = videoInfo.getPlayLocalUrl();
            if (localPath != null && new File(localPath).exists()) {
                videoPath = localPath;
                if (playerCallback != null) {
                    playerCallback.onVideoSourceSelected(videoInfo, true);
                }
            }

            if (TextUtils.isEmpty(videoPath)) {
                // 查询预加载策略
                boolean containsCached = !TextUtils.isEmpty(videoInfo.getPreLoadUrl());
                DensityChoice choice = DensitySelector.getInstance().selectForPlay(videoInfo);
                if (choice != null) {
                    if (!containsCached) {
                        VideoDetail detail = videoInfo.getVideoDetail();
                        if (detail != null) {
                            detail.preloadUrl = choice.url;
                            detail.preloadStrategy = choice.reason;
                        }

                        videoInfo.setPreLoadUrl(choice.url);
                        videoInfo.setPreLoadStrategy(choice.reason);
                        VideoDensityLog.reportVideoDensity(choice);
                    }

                    videoPath = choice.url;
                    if(playerCallback!=null){
                        playerCallback.onVideoSourceSelected(videoInfo, false);
                    }

                    // Debug-only toast, shown when the runtime flag is on, with the chosen density
                    // or the default label.
                    if (RunTime.getBoolean("debug_show_video_density", false)) {
                        ToastUtils.showToast(activity, choice.density.toString());
                    }
                } else {
                    if (RunTime.getBoolean("debug_show_video_density", false)) {
                        ToastUtils.showToast(activity, "默认清晰度");
                    }
                }
            }

            if (TextUtils.isEmpty(videoPath)) {
                ToastUtils.showShortToast(activity, com.calbenor.base.R.string.player_file_deleted);
                return;
            }

            player.setVPath(videoPath);
        }
    }

    private void startPlay() {
        if (player == null || videoInfo == null) {
            return;
        }

        updateLoading(View.INVISIBLE, 0);
        player.play();
    }


    /**
     * Only acts in state 4. The player is resumed only when its surface is available, but the
     * surface is made visible in either case.
     */
    private void resumeVideo() {
        if (player == null || player.getCurrState() != 4) {
            return;
        }

        if (player.isSurfaceAvailable()) {
            player.onResume();
        }
        player.setSurfaceVisible(View.VISIBLE);
        DebugLog.debug(logTag, "resumeVideo");
    }

    /**
     * Clears the paused flag even when the surface is unavailable, in which case no restart
     * happens; progress polling restarts either way.
     */
    private void resetVideo() {
        if (player == null || player.getCurrState() != 4) {
            return;
        }

        paused = false;

        if (player.isSurfaceAvailable()) {
            player.setSurfaceVisible(View.VISIBLE);
            player.reset(player.getVPath(), 0);
        }
        DebugLog.debug(logTag, "resetVideo");

        // 更新进度
        mainHandler.removeCallbacks(progressTask);
        mainHandler.postDelayed(progressTask, 1000);
    }

    private void pauseVideo() {
        if (player == null || videoInfo == null) {
            return;
        }

        player.pause();
        DebugLog.debug(logTag, "pauseVideo,vid:" + videoInfo.getVideoId());
    }

    /**
     * Does nothing unless both a player and video info exist; otherwise it closes the player,
     * hides the overlay and stops progress polling.
     */
    private void destroyVideo() {
        if (player == null || videoInfo == null) {
            return;
        }

        closePlayer();

        DebugLog.debug(logTag, "destroyVideo, vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));

        updateLoading(View.INVISIBLE, 0);
        mainHandler.removeCallbacks(progressTask);
    }

    /**
     * The callback is detached after onDestroy and the field nulled, so later calls find no player
     * and do nothing.
     */
    private void closePlayer() {

        DebugLog.error(logTag, "closePlayer, vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));

        if (player != null) {
            player.onDestroy();
            player.setMediaPlayerCallback(null);
            player = null;
        }
    }

    public void setPlayerCallback(IVideoPlayerCallback playerCallback) {
        this.playerCallback = playerCallback;
    }

    /**
     * The cover is sized and loaded before the player is created; playback still waits for
     * markShown and schedulePlay.
     */
    public void setVideoInfo(MGVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        updateCoverSize();
        createPlayer();
    }

    /**
     * Posting, even on the main thread, means playback starts on a later loop turn, and hidePlayer
     * or release can still cancel it in between.
     */
    public void schedulePlay() {
        if (mainHandler == null || !shown) {
          return;
        }
        mainHandler.post(playTask);
    }

    /**
     * Schedules play and makes the current surface visible straight away, before the posted task
     * runs.
     */
    public void resume() {
        DebugLog.debug(logTag, "resume, vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));
        schedulePlay();
        if (player != null) {
            player.setSurfaceVisible(View.VISIBLE);
        }
    }

    /**
     * Back in focus, for example after a dialog closed: a paused video goes on playing.
     */
    public void onWindowFocusRegained() {
        schedulePlay();
    }

    public void hidePlayer(boolean paused){
        // In states 4 and 7 this returns before anything else, so a pending playTask is not
        // removed. A paused player still takes the restart flag: on a swipe onPageHide pauses the
        // page before onGoingToHide asks for the restart.
        if(player!=null &&(player.getCurrState()== 4 || player.getCurrState()==7)){
            if (paused && player.getCurrState() == 4) {
                this.paused = true;
            }
            return ;
        }
        // Outside states 4 and 7 the flag is stored as given, any pending play is cancelled and
        // the player is paused.
        this.paused=paused;
        if (mainHandler != null) {
            mainHandler.removeCallbacks(playTask);
        }
        pauseVideo();
        // On API 20 to 23 the cover is shown and the surface set to GONE while hidden.
        if (isLegacyAndroid()) {
            //使用cover展示，不需要显示 loading
            showCover();
            if (player != null) {
                player.setSurfaceVisible(View.GONE);
            }
        }
    }

    public void showCoverView(){
       this.showCover();
    }

    /**
     * True for SDK 20 through 23: above KITKAT (19) and below N (24).
     */
    public boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    /**
     * Reports the position and reposts itself every 1000 ms for as long as a player exists; it
     * only stops through removeCallbacks, which every starter calls first.
     */
    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }

            long currPos = player.getCurrentPosition();

            if (playerCallback != null) {
                playerCallback.onVideoPlayProgressUpdate(videoInfo, currPos);
            }

            mainHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Cancels pending play, pauses, destroys the player and drops the callback, in that order;
     * destroyVideo does nothing if no video info was ever set.
     */
    public void release() {
        DebugLog.debug(logTag, "release, vid:" + (videoInfo != null ? videoInfo.getVideoId() : ""));
        mainHandler.removeCallbacks(playTask);
        pauseVideo();
        destroyVideo();
        playerCallback = null;
    }

    public View getRootView() {
        return rootView;
    }

    public void onReady() {

    }

    /**
     * Any running cover animation is cancelled before the cover is made visible.
     */
    private void showCover() {
        if (coverAnimator != null) {
            coverAnimator.cancel();
        }
        coverView.setVisibility(View.VISIBLE);
    }

    private void hideCover() {
        coverView.setVisibility(View.INVISIBLE);
    }

    /**
     * 数据统计专用
     */
    public String getSourceName(){
        if(videoInfo==null){
            return "unknown";
        }
        String sourceName="unknown";
        switch (videoInfo.getSourceType()){
            case 1:
            case 2:
            case 3:
                sourceName="upload";
                break;
            case 0:
                sourceName="upload";
                break;
            case 4:
                sourceName="grab";
        }
        return sourceName;
    }

    /**
     * Supplies the extra fields for PlayStatistic reports; with no video info the map is empty and
     * the id and title fall back to placeholder strings.
     */
    private PlayStatistic.StatisticCompeletor statisticProvider = new PlayStatistic.StatisticCompeletor() {
        @Override
        public Map<String, String> onCompleteStatistic() {
            // Adds the source, owner id and owner name, plus a theme name only when the hashtag
            // text is non-empty.
            Map<String, String> params = new HashMap<String, String>();
            if(videoInfo==null){
                return params;
            }

            params.put("video_source", getSourceName());
            String hashTag = getHashTagText(videoInfo);
            if(!TextUtils.isEmpty(hashTag)){
                params.put("theme_name", hashTag);
            }
            params.put("avatar_id", videoInfo.getOwnerId());
            params.put("avatar_title", videoInfo.getOwnerName());

            return params;
        }

        @Override
        public String getVideoId() {
            if(videoInfo==null){
                return "unknown id";
            }
            return videoInfo.getId();
        }

        @Override
        public String getVideoTitle() {
            if(videoInfo==null){
                return "unknown title";
            }
            return videoInfo.getTitle();
        }

        @Override
        public BaseLogInfo getSessionLogInfo() {
            return logInfo;
        }

        @Override
        public VideoDetail getVideoDetail() {
            return videoInfo!=null?videoInfo.getVideoDetail():null;
        }
    };

    /**
     * Joins the tags with single spaces, so tags "a" and "b" give "a b"; a null or empty list
     * gives null.
     */
    public static String getHashTagText(MGVideoInfo videoInfo) {
        if (videoInfo == null || videoInfo.getHashTags() == null) {
            return null;
        }

        List<VideoDetail.HashTag> hashTag = videoInfo.getHashTags();
        if (hashTag == null || hashTag.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hashTag.size(); i++) {
            sb.append(hashTag.get(i).tag);

            if (i < hashTag.size() - 1) {
                sb.append(" ");
            }
        }

        return sb.toString();
    }

    private static void reportExposure(MGVideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }
        ExposureLogInfo logInfo = new ExposureLogInfo();
        logInfo.setType("video");
        logInfo.setCategory("content");
        Map<String, String> params = new HashMap<>();
        params.put("video_id", videoInfo.getId());
        // Position is zero-based here and reported one-based, so 0 becomes "1".
        params.put("feed_pos", String.valueOf(videoInfo.getPosition() + 1));
        params.put("trace_id", videoInfo.getTraceId());
        params.put("video_strgy", videoInfo.getStrategy());
        logInfo.setParams(params);
        LogDispatcher.logExposure(logInfo);
    }

    public void showCoverInfo() {
        showCoverDebugInfo(getCoverUrl());
    }

    /**
     * Reports exposure right away if the cover has already loaded; otherwise the cover-load
     * handlers report it once the cover arrives.
     */
    public void markShown() {
        shown = true;
        if(coverLoaded){
            reportExposure(videoInfo);
        }
    }

    /**
     * Replaces the player's path only when a player exists and the path is non-empty; since
     * selectVideoSource only fills an empty path, a path set here is kept for later plays.
     */
    public void updatePreloadUrl(String preloadPath) {
        if(player!=null && !TextUtils.isEmpty(preloadPath)){
            DebugLog.info(logTag, "updatePreloadUrl, setVPath:" + preloadPath);
            player.setVPath(preloadPath);
        }
    }
}
