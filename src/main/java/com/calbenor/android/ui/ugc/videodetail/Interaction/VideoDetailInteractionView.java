/*
 * Binds one video's data to the interaction overlay on a video detail page: author, hashtag title,
 * like state, comment and share counts, music strip, private badge and banner. Taps are sent to an
 * IVideoInteractionViewCallback, to Navigation pages, to the share helper or to a background
 * download. A host calls setVideoInfo or updateVideoInfo to bind data, forwards player and
 * lifecycle events to run the guide animations and the music rotation, and calls reset before
 * reusing the view for another video. The RunTime flags "has_follow_record" and
 * "show_record_guide" are shared by bindMusic, onVideoPlayEnd and onFollowRecordClick to decide
 * when the follow-record bubble replaces the music strip. setFragment must come before permission
 * requests, music-download observation and the fragment-visibility checks.
 */
package com.calbenor.android.ui.ugc.videodetail.Interaction;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.ali.android.record.analytics.MusicLogInfo;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bean.activity.BannerPos;
import com.ali.android.record.music.MusicDownloadViewModel;
import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.base.play.VideoState;
import com.calbenor.android.core.manager.DialogManager;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.entity.event.CommonEvent;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.manager.DebugHelper;
import com.calbenor.android.manager.GuideStateManager;
import com.calbenor.android.manager.NewbieManager;
import com.calbenor.android.manager.share.ShareApi;
import com.calbenor.android.manager.share.ShareHelper;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.videodetail.GuideController;
import com.calbenor.android.ui.ugc.videodetail.IAnimationController;
import com.calbenor.android.ui.ugc.videodetail.MarqueeTextView;
import com.calbenor.android.ui.ugc.videodetail.animation.GuideAnimationController;
import com.calbenor.android.ui.ugc.videodetail.download.DownloadVideoIntentService;
import com.calbenor.android.ui.ugc.videodetail.download.VideoDownloadPaths;
import com.calbenor.android.ui.ugc.videodetail.stats.VideoDetailStatistics;
import com.calbenor.android.ui.widgets.CustomVerticalViewPager;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.common.AppConstants;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.DrawableUtil;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.Permission;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.image.ImageLoader;
import com.calbenor.base.util.log.DebugLog;

import java.util.List;
import java.util.Map;

/**
 * Holds per-video state in plain fields that reset() clears, so one instance can be rebound to
 * successive videos.
 */
@SuppressLint("ClickableViewAccessibility")
public class VideoDetailInteractionView {
    /**
     * Tag passed to DebugLog for this class's messages.
     */
    public static final String LOG_TAG = "e";
    private Activity activity;
    private View rootView;
    private ViewGroup container;
    private IVideoInteractionViewCallback callback;
    private LikeView likeView;
    private AuthorInfoView sideBar;
    private VideoMoreMenu bottomBar;

    private MGVideoInfo videoInfo;
    private View privateView;
    private ImageView shareIconView;
    /**
     * Last share count written to shareCountView, so updateShareCount can skip redundant updates;
     * reset puts it back to 0.
     */
    private int shareCount = 0;
    /**
     * Last comment count written by updateCounts; starts at 0, so a first video with zero comments
     * keeps the label text already set by reset or the layout.
     */
    private int commentCount = 0;
    /**
     * Once true, updateTitle ignores further calls until reset, so later data refreshes never
     * rebuild the title spans.
     */
    private boolean titleRendered;
    private LinearLayout commentLayout;
    private LinearLayout shareLayout;
    private TextView shareCountView;
    private TextView commentCountView;
    private TextView featureTagView;
    private GuideController guideManager;
    private TextView followRecordGuide;
    private LinearLayout followRecordLayout;
    /**
     * True below API 21; such devices never show the follow-record entry or bubble, and onResume
     * skips the music rotation there.
     */
    private boolean legacyDevice;
    /**
     * Set by onPlayStarted; onPlayProgress acts only after this is set, and reset clears it.
     */
    private boolean guideArmed;

    /**
     * Wraps a layout the caller has already inflated; it must contain every id bindViews looks up.
     */
    public VideoDetailInteractionView(Activity activity, View rootView) {
        bindViews(activity, rootView);
    }

    /**
     * Inflates with a null parent, so the caller must attach getRootView() to a container itself.
     */
    public VideoDetailInteractionView(Activity activity) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View root = inflater.inflate(R.layout.video_detail_interaction_view, null);
        bindViews(activity, root);
    }

    /**
     * Builds the extras for the music topic page: a BaseLogInfo with source "detailplay" under
     * "log_info", plus the music id under "id".
     */
    private Bundle createLogBundle(String musId) {
        BaseLogInfo logInfo = new BaseLogInfo();
        logInfo.putExtra("source", "detailplay");
        Bundle bundle = new Bundle();
        bundle.putParcelable("log_info", logInfo);
        bundle.putString("id", musId);
        return bundle;
    }


    /**
     * Looks up the child views and wires clickListener to them; field initializers run before
     * constructor bodies, so clickListener and shareIconUpdater are already set here. The root
     * must be a RelativeLayout because of the cast for GuideAnimationController, otherwise a
     * ClassCastException is thrown.
     */
    private void bindViews(Activity activity, View root) {
        this.activity = activity;
        rootView = root;
        likeView = new LikeView(rootView, activity);

        sideBar = new AuthorInfoView(rootView, activity);
        // The more-menu gets this view and onSaveClick, so its save action ends in startDownload.
        bottomBar = new VideoMoreMenu(this, activity, this::onSaveClick);

        container = (ViewGroup) rootView;
        guideManager = new GuideController();

        musicTitleView = rootView.findViewById(R.id.tv_music_title);
        gramophoneView = rootView.findViewById(R.id.layout_gramophone);

        shareCountView = rootView.findViewById(R.id.tv_video_share_right);
        commentCountView = rootView.findViewById(R.id.tv_video_comment_right);
        commentLayout = rootView.findViewById(R.id.comment_layout_right);
        commentLayout.setOnClickListener(clickListener);
        shareLayout = rootView.findViewById(R.id.share_layout_right);
        shareLayout.setOnClickListener(clickListener);
        shareIconView = rootView.findViewById(R.id.iv_video_share_right);
        featureTagView = rootView.findViewById(R.id.tv_feature_tag);

        privateView = rootView.findViewById(R.id.layout_video_private);

        authorView = (TextView) rootView.findViewById(R.id.tv_author_name);
        authorView.setOnClickListener(clickListener);

        titleView = (TextView) rootView.findViewById(R.id.tv_video_title);

        bannerView = (ImageView) rootView.findViewById(R.id.iv_video_detail_banner);
        musicLayout = rootView.findViewById(R.id.lay_music);

        followRecordLayout = rootView.findViewById(R.id.ll_follow_record);
        followRecordLayout.setOnClickListener(clickListener);

        animationController = new GuideAnimationController(this.activity, (RelativeLayout) this.rootView);

        // When the WHATS_APP package is installed its icon is used for share right away; otherwise
        // onResume schedules shareIconUpdater to pick the icon of the last platform used.
        if(ActivityUtils.isAppInstalled(activity,ShareHelper.PlatformType.WHATS_APP.pkgName)) {
            shareIconView.setImageResource(ShareHelper.getPlatformIcon(ShareHelper.PlatformType.WHATS_APP));
        }

        followRecordGuide = rootView.findViewById(R.id.tv_follow_record_guide);
        followRecordGuide.setOnClickListener(clickListener);
        legacyDevice = (Build.VERSION.SDK_INT < 21);
        // Hides the follow-record entry on legacy devices; the bubble's visibility is handled
        // later by bindMusic and onVideoPlayEnd.
        followRecordLayout.setVisibility(legacyDevice ? View.GONE : View.VISIBLE);

        View debugView = rootView.findViewById(R.id.tv_debug_video_info);
        // DebugHelper decides how the debug view gets clicks; a click lands in the
        // tv_debug_video_info case of clickListener.
        DebugHelper.bindDebugClickListener(debugView, clickListener);
    }

    private void onSaveClick(View v) {
        startDownload();
    }


    /**
     * Needed for permission requests, as the lifecycle owner of the music-download observer, and
     * for the isPageShow checks; reset clears it, so the host must set it again for each binding.
     */
    private BaseFragment fragment;

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Non-null once bindMusic has run for the current video; it works as a run-once guard and is
     * cleared by reset.
     */
    private MusicInfo musicInfo;
    private MusicDownloadViewModel musicViewModel;
    /**
     * Loading dialog shown while music downloads; dismissed and nulled when the status observer
     * sees 1 or 2.
     */
    private Dialog musicDialog;
    /**
     * Runs once per video because musicInfo is set on the first pass. With no music, the strip and
     * bubble are hidden. With music, has_follow_record true shows the strip; otherwise
     * show_record_guide true shows the bubble and makes the strip INVISIBLE on newer devices,
     * while legacy devices just show the strip. If neither flag is set, only the strip shows.
     */
    private void bindMusic() {
        if (musicInfo != null) {
            return;
        }

        if (videoInfo == null || videoInfo.getMusicInfo() == null) {
            musicLayout.setVisibility(View.GONE);
            musicLayout.setOnClickListener(null);
            followRecordGuide.setVisibility(View.GONE);
            return;
        }

        musicInfo = videoInfo.getMusicInfo();

        MusicInfo m = videoInfo.getMusicInfo();
        // Uses the track title when it is not empty, else the original_sound string filled with
        // the owner's name.
        String name = !TextUtils.isEmpty(m.title) ? m.title : activity.getString(com.calbenor.base.R.string.original_sound, videoInfo.getOwnerName());
        musicTitleView.setText(formatMusicTitle(m.singer, name));
        musicLayout.setOnClickListener(clickListener);
        if (!RunTime.getBoolean("has_follow_record", false)) {
            if (RunTime.getBoolean("show_record_guide", false)) {
                if (!legacyDevice) {
                    followRecordGuide.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the strip's space while the bubble sits
                    // over it; it also keeps startMusicRotation from starting.
                    musicLayout.setVisibility(View.INVISIBLE);
                } else {
                    musicLayout.setVisibility(View.VISIBLE);
                }
            } else {
                followRecordGuide.setVisibility(View.GONE);
                musicLayout.setVisibility(View.VISIBLE);
            }
        } else {
            followRecordGuide.setVisibility(View.GONE);
            musicLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repeats the text into one long marquee string. Example: artist "A", music "B" gives "A -
     * B\t\tA - B\t\t"; an empty artist gives "B\t\tB\t\tB\t\t".
     */
    private String formatMusicTitle(String artist, String music) {
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(artist)){
            for(int i=0;i<2;i++){
                sb.append(artist);
                sb.append(" - ");
                sb.append(music + "\t\t");
            }
        }else{
            for(int i=0;i<3;i++){
                sb.append(music + "\t\t");
            }
        }
        return sb.toString();
    }

    /**
     * Ignores null, unlike updateVideoInfo. Hides the author name when empty, then does the full
     * rebind.
     */
    public void setVideoInfo(MGVideoInfo videoInfo) {
        if (videoInfo == null)
            return;
        this.videoInfo = videoInfo;
        if (TextUtils.isEmpty(this.videoInfo.getOwnerName())) {
            authorView.setVisibility(View.GONE);
        } else {
            authorView.setText(this.videoInfo.getOwnerName());
            authorView.setVisibility(View.VISIBLE);
        }
        updateVideoInfo(videoInfo);
    }

    /**
     * Assigns before the null check, so passing null clears the bound video. Binding order:
     * sub-views, counts, feature tag, music, title, private state. Music and title bind only once
     * per video, while counts and private state refresh on every call.
     */
    public void updateVideoInfo(MGVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        if (this.videoInfo == null)
            return;
        likeView.setVideoInfo(videoInfo);
        bottomBar.bind(videoInfo);
        sideBar.bind(videoInfo);
        updateCounts();

        // Without a VideoDetail the feature tag keeps whatever visibility it had; featuredStatus 1
        // shows it, any other value hides it.
        if (this.videoInfo.getVideoDetail() != null) {
            featureTagView.setVisibility(this.videoInfo.getVideoDetail().featuredStatus == 1 ? View.VISIBLE : View.GONE);
        }
        bindMusic();
        updateTitle(this.videoInfo);
        updatePrivateState();
    }

    /**
     * Passes the entity to the like view only; the other parts use MGVideoInfo.
     */
    public void bindEntity(Entity entity) {
        likeView.setEntity(entity);
    }

    private ImageView bannerView;
    private BannerPos.Banner banner;

    /**
     * Reads a per-banner flag keyed by banner id; a null banner counts as not shown.
     */
    private boolean hasShownBanner(BannerPos.Banner banner) {
        if (banner != null) {
            return SharedPrefsUtils.getBoolean2("video_detail_banner_has_showed_" + banner.getId(), false);
        }
        return false;
    }

    public boolean isShareMenuShown() {
        return bottomBar != null && bottomBar.isShareShown();
    }

    private MarqueeTextView musicTitleView;
    private View gramophoneView;
    private View musicLayout;

    /**
     * True once the save action ran with a bound video, whether or not a download was needed or
     * permission was granted; cleared by reset.
     */
    public boolean isDownloadRequested() {
        return downloadRequested;
    }

    private boolean downloadRequested;

    public boolean isGuideShowing() {
        return guideManager != null && guideManager.isGuideShown();
    }

    /**
     * Only one banner per bound video: once this.banner is set, later calls return until reset.
     * The view is hidden when there is no banner, no cover URL, or the banner was already shown.
     * It becomes visible, and onBannerShow fires, only after Glide delivers the bitmap.
     */
    public void showBanner(BannerPos.Banner banner) {
        if (this.banner != null) {
            // 只显示一个banner
            return;
        }
        if (banner == null || TextUtils.isEmpty(banner.getCoverUrl()) || hasShownBanner(banner)) {
            bannerView.setVisibility(View.GONE);
            bannerView.setOnClickListener(null);
            return;
        }

        bannerView.setOnClickListener(view -> onBannerClick(banner, view));
        this.banner = banner;
        // The returned target is kept so reset can cancel a request that is still loading.
        bannerTarget = Glide.with(bannerView)
                .asBitmap()
                .load(banner.getCoverUrl())
                .transition(ImageLoader.getDefaultOptions())
                .apply(new com.bumptech.glide.request.RequestOptions())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target,
                                                boolean isFirstResource) {
                        // Clearing bannerTarget on completion means reset has nothing to cancel;
                        // returning false lets Glide carry on with its default handling.
                        bannerTarget = null;
                        DebugLog.debug(LOG_TAG, "Glide加载VideoDetail banner图片失败");
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        bannerTarget = null;
                        DebugLog.debug(LOG_TAG, "Glide加载VideoDetail banne图片,资源准备好了");
                        // Returning false below lets Glide put the bitmap into bannerView itself;
                        // this listener only reveals the view and reports the show.
                        bannerView.setVisibility(View.VISIBLE);
                        if (callback != null) {
                            callback.onBannerShow(banner);
                        }
                        return false;
                    }
                }).into(bannerView);
    }

    /**
     * Forwards the tap only when a callback is attached, since reset clears callback.
     */
    private void onBannerClick(BannerPos.Banner banner, View v) {
        if (callback != null) {
            callback.onBannerClick(banner);
        }
    }

    private Target<Bitmap> bannerTarget;

    public View getRootView() {
        return rootView;
    }

    /**
     * Also hands the callback to the author bar, which uses it for its own clicks.
     */
    public void setCallback(IVideoInteractionViewCallback callback) {
        this.callback = callback;
        if (sideBar != null) {
            sideBar.setCallback(this.callback);
        }
    }

    /**
     * Returns the view to its unbound state for reuse: clears the auto-play flag, the pending
     * share-icon update, counts and labels, and title and private state. It also clears the music
     * guard, the banner and its load, the fragment, the callback and the guide state. isPrivate
     * goes back to null so the next updatePrivateState applies unconditionally. The rotation
     * animator is cancelled and the disc angle reset, so startMusicRotation builds a new one.
     */
    public void reset() {
        if (RunTime.getBoolean("auto_play_video", false)) {
            RunTime.putBoolean("auto_play_video", false);
        }
        likeView.reset();
        bottomBar.reset();
        sideBar.reset();
        AppHolder.removeCallbacks(shareIconUpdater);
        videoInfo = null;
        guideArmed = false;
        shareCount = 0;
        commentCount = 0;
        shareCountView.setText(com.calbenor.base.R.string.ugc_video_share);
        commentCountView.setText(com.calbenor.base.R.string.ugc_comment);
        isPrivate = null;
        titleRendered = false;
        callback = null;
        lastPlayPosition = 0;
        downloadRequested = false;
        hasFirstFrame = false;
        bufferCount = 0;
        musicInfo = null;
        banner = null;
        bannerView.setVisibility(View.GONE);
        bannerView.setOnClickListener(null);
        ImageLoader.cancel(bannerTarget);
        bannerTarget = null;
        fragment = null;
        if (guideManager != null) {
            guideManager.reset();
        }
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
            rotationAnimator = null;
        }
        gramophoneView.setRotation(0);
    }

    /**
     * Releases the like view and menu, cancels all three guide animations and drops a pending
     * share-icon update; the music rotation animator is left running.
     */
    public void onPause() {
        likeView.release();
        bottomBar.release();
        if (animationController != null) {
            animationController.cancelFollowNewGuide();
            animationController.cancelDoubleLikeNewGuide();
            animationController.cancelVideoDetailGuide(true);
        }
        AppHolder.removeCallbacks(shareIconUpdater);
    }

    /**
     * Counts rebuffer events; the save log reports "buf_again" as "1" once this exceeds 1.
     */
    public void increaseBufferCount() {
        ++bufferCount;
    }

    private int bufferCount;
    private boolean hasFirstFrame;

    /**
     * Arms progress-driven guides so onPlayProgress may act for the current video.
     */
    public void onPlayStarted() {
        GuideStateManager.shouldShowCommentGuide();
        if (!guideArmed) {
            guideArmed = true;
        }
    }


    /**
     * Only SHARE events for the bound video's id are applied, each adding one to the share count.
     */
    public void onVideoDataSync(VideoDataSyncEvent event) {
        if (videoInfo == null || event == null || TextUtils.isEmpty(event.getVideoId()))
            return;

        if (event.getVideoId().equals(videoInfo.getId())) {
            if (event.type == VideoDataSyncEvent.SyncType.SHARE) {
                incrementShareCount();
            }
        }
    }


    public void onFollowEvent(UGCFollowEvent event) {
        sideBar.onFollowEvent(event);
    }

    public void onCommonEvent(CommonEvent event) {
    }

    /**
     * Skips work when the value is unchanged. A positive count is formatted by UgcUtils, and zero
     * or less shows the share label. Any exception from formatting falls back to the label.
     */
    void updateShareCount(int count) {
        if ((shareCountView == null) || (shareCount == count)) {
            return;
        }
        try {
            shareCount = count;
            if (shareCount > 0) {
                shareCountView.setText(UgcUtils.getStringById(shareCount));
            } else {
                shareCountView.setText(com.calbenor.base.R.string.ugc_video_share);
            }
        } catch (Exception e) {
            e.printStackTrace();
            shareCountView.setText(com.calbenor.base.R.string.ugc_video_share);
        }
    }

    /**
     * Writes the new count back into videoInfo, so a later updateCounts sees a matching value and
     * leaves the text alone.
     */
    private void incrementShareCount() {
        ++shareCount;
        shareCountView.setText(UgcUtils.getStringById(shareCount));
        if (videoInfo != null) {
            videoInfo.setShareCount(shareCount);
        }
    }

    /**
     * Called only from updateVideoInfo after its null check, so videoInfo is non-null here. A
     * count of 0 shows the comment label instead of "0".
     */
    private void updateCounts() {
        if (commentCount != videoInfo.getCommentCount()) {
            commentCount = videoInfo.getCommentCount();
            if (videoInfo.getCommentCount() == 0) {
                commentCountView.setText(com.calbenor.base.R.string.ugc_comment);
            } else {
                commentCountView.setText(UgcUtils.getStringById(videoInfo.getCommentCount()));
            }
        }
        updateShareCount(videoInfo.getShareCount());
    }


    /**
     * Passes the tap position on so the like view can play its effect there.
     */
    public void showLikeAt(float x, float y) {
        likeView.onTapLike(x, y);
    }

    /**
     * Works from the displayed text. The comment label counts as 0, so it becomes "1"; "12"
     * becomes "13". Text that parses to the -1 default, such as a formatted count that is not a
     * plain integer, leaves the view unchanged.
     */
    public void incrementCommentCount() {
        int c;
        if (!activity.getString(com.calbenor.base.R.string.ugc_comment).equals(commentCountView.getText().toString())) {
            c = ActivityUtils.parseInt(commentCountView.getText().toString(), -1);
        } else {
            c = 0;
        }
        if (c >= 0) {
            commentCountView.setText(String.valueOf(++c));
        }
    }

    /**
     * Decrements only above zero, so the text never goes negative; "1" becomes "0", not the label.
     * The label itself parses to the -1 default and is left as is.
     */
    public void decrementCommentCount() {
        int c = ActivityUtils.parseInt(commentCountView.getText().toString(), -1);
        if (c > 0) {
            commentCountView.setText(String.valueOf(--c));
        }
    }

    /**
     * Calls onEligibleProgress once playback reaches 10 percent, but only after onPlayStarted
     * armed the guides and GuideStateManager allows the comment guide.
     */
    public void onPlayProgress(int percent) {
        if (GuideStateManager.shouldShowCommentGuide() && guideArmed) {
            if (percent >= 10) {
                onEligibleProgress();
            }
        }
    }

    /**
     * Tri-state: null means no private state applied yet, so updatePrivateState must apply one.
     */
    private Boolean isPrivate;

    public void loadAuthorAvatar() {
        if (sideBar != null) {
            sideBar.loadAvatar();
        }
    }

    /**
     * Reloads the avatar and starts the disc rotation on API 21 and up. When the WHATS_APP package
     * is absent, it reschedules shareIconUpdater 5000 ms out; removing it first keeps repeated
     * resumes from stacking posts.
     */
    public void onResume() {
        if (sideBar != null) {
            sideBar.loadAvatar();
        }
        if (Build.VERSION.SDK_INT >= 21) {
            startMusicRotation();
        }

        if (!ActivityUtils.isAppInstalled(AppHolder.getContext(), ShareHelper.PlatformType.WHATS_APP.pkgName)) {
            AppHolder.removeCallbacks(shareIconUpdater);
            AppHolder.postDelayed(shareIconUpdater, 5 * 1000);
        }
    }

    private long lastPlayPosition;

    /**
     * Runs the guide checks on each progress tick; progress is compared with the video's duration
     * in showGuides.
     */
    public void onProgressUpdate(MGVideoInfo video, long progress) {
        if (video != null) {
            showGuides(progress, video.getDuration());
        }
    }

    /**
     * Runs only while the fragment's page is shown; setFragment must have been called before it
     * runs. It maps the stored last-share package to a platform and swaps the share icon only for
     * a known platform other than WHATS_APP.
     */
    private Runnable shareIconUpdater = new Runnable() {
        @Override
        public void run() {
            if(!fragment.isPageShow()){
                return;
            }
            ShareHelper.PlatformType lastShare = ShareHelper.platformForPackage(activity, SharedPrefsUtils.getString2("last_im_share_plat_pkg", ""));
            if (lastShare != null && lastShare != ShareHelper.PlatformType.WHATS_APP) {
                shareIconView.setImageResource(ShareHelper.getPlatformIcon(lastShare));
            }
        }
    };

    /**
     * Only videos with music qualify. Once shouldShowFollowGuide passes, show_record_guide is
     * persisted, so bindMusic shows the bubble on later videos too.
     */
    public void onVideoPlayEnd(MGVideoInfo videoInfo, Map<String, String> extra) {
        if (this.videoInfo != null && this.videoInfo.getMusicInfo() != null) {
            if (shouldShowFollowGuide()) {
                RunTime.putBoolean("show_record_guide", true);
                // 添加气泡
                if (!legacyDevice) {
                    followRecordGuide.setVisibility(View.VISIBLE);
                    musicLayout.setVisibility(View.INVISIBLE);
                } else {
                    musicLayout.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * True when follow-record was never used and more than 5 videos were watched, so from the
     * sixth video on.
     */
    private static boolean shouldShowFollowGuide() {
        return (!RunTime.getBoolean("has_follow_record", false) && NewbieManager.getInstance().getWatchedVideoCount() > 5);
    }

    /**
     * Recorded for the save log's "has_first_frame" field; cleared by reset.
     */
    public void markFirstFrame() {
        hasFirstFrame = true;
    }

    public void setGuideSuppressed(boolean suppressed) {
        if (guideManager != null) {
            guideManager.setGuideSuppressed(suppressed);
        }
    }

    /**
     * Returns whatever the share helper reports for showing its middle dialog; the dialog's replay
     * action goes to onReplayClick.
     */
    public boolean showShareDialogWhenRepeat() {
        DebugLog.debug(LOG_TAG, "showShareDialogWhenVideoRepeat");
        ShareHelper short_share = new ShareHelper(activity, ShareApi.buildVideoShareInfo(videoInfo));
        return short_share.showMiddleShareDialog(this::onReplayClick);
    }

    /**
     * Logs a replay click and asks the host to replay, only when a callback is attached.
     */
    private void onReplayClick(DialogInterface dialog) {
        if (callback != null) {
            ClickLogInfo clickInfo = new ClickLogInfo();
            clickInfo.setSource("detailplay");
            clickInfo.setPage("replay");
            clickInfo.setAction("replay");
            clickInfo.putExtra("video_id", videoInfo.getId());
            LogDispatcher.logClick(clickInfo);
            callback.onReplayClick();
        }
    }

    private IAnimationController animationController = null;

    /**
     * An active double-like guide blocks everything. Near the end (progress at least duration -
     * 1000, for example 14200 of 15000) with the player guide allowed and no pager drag, the end
     * guide is chosen. It may preempt a showing guide by cancelling the follow and double-like
     * ones. Otherwise, with any guide showing, nothing happens.
     */
    private void showGuides(final long progress, final long duration) {
        if (guideManager.isDoubleLikeShown()) {
            return;
        }
        if (videoInfo == null) {
            return;
        }
        boolean showPlayGuide = false;

        if (progress >= duration - 1000
                && GuideStateManager.shouldShowPlayerGuide()
                && !isVerticalPagerDragging()) {
            showPlayGuide = true;
        }

        if (guideManager.isGuideShown()) {
            if (showPlayGuide) {
                animationController.cancelFollowNewGuide();
                animationController.cancelDoubleLikeNewGuide();
            } else {
                return;
            }
        }

        if (showPlayGuide) {
            // The Lottie composition loads asynchronously, so the page may have changed by then;
            // the callback checks the fragment is still shown before resetting the guide
            // controller and trying the end guide.
            LottieComposition.Factory.fromRawFile(activity, R.raw.video_detail_guide_arrow, new OnCompositionLoadedListener() {
                @Override
                public void onCompositionLoaded(@Nullable final LottieComposition composition) {
                    if (fragment == null || !fragment.isPageShow() || guideManager == null) {
                        return;
                    }
                    guideManager.reset();
                    guideManager.tryShowGuide(5, () -> {
                        startGuide(composition);
                    });
                }

                private void startGuide(@Nullable LottieComposition composition) {
                    animationController.startVideoDetailGuide(composition);
                }
            });
        } else if (progress >= 10 * 1000 && GuideStateManager.shouldShowLikeGuide()) {
            if (!SharedPrefsUtils.getBoolean2("key_user_like", false)
                    && SharedPrefsUtils.getInt2("key_video_play_nums", 0) >= 3) {
                guideManager.tryShowGuide(2, this::showDoubleLikeGuide);
            }
        }
    }

    /**
     * Starts the double-like animation without a composition.
     */
    private void showDoubleLikeGuide() {
        animationController.startDoubleLikeNewGuide(null);
    }


    /**
     * Looks up the activity's vertical pager; false when there is no activity, no pager, or a
     * different view type.
     */
    private boolean isVerticalPagerDragging() {
        if (activity != null) {
            View vp = activity.findViewById(R.id.vertical_viewpager);
            if (vp instanceof CustomVerticalViewPager) {
                return ((CustomVerticalViewPager) vp).isBeingDragged();
            }
        }
        return false;
    }

    /**
     * Without a fragment the request is dropped, and the callback never fires.
     */
    public void requestPermission(Permission.Callback callback, String... permissions) {
        if (fragment == null) {
            return;
        }
        fragment.requestPermission(callback, permissions);
    }


    private ObjectAnimator rotationAnimator;

    /**
     * Runs only while the music strip is visible, so no rotation starts while the bubble hides it.
     * One linear turn every 10000 ms, repeating forever. The animator is created once; later calls
     * do nothing until reset cancels and nulls it.
     */
    private void startMusicRotation() {
        if (musicLayout == null || musicLayout.getVisibility() != View.VISIBLE || gramophoneView == null) {
            return;
        }
        if (rotationAnimator == null) {
            rotationAnimator = ObjectAnimator.ofFloat(gramophoneView, "rotation", 0f, 360f);
            rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotationAnimator.setDuration(10000);
            rotationAnimator.setInterpolator(new LinearInterpolator());
            rotationAnimator.start();
            DebugLog.debug(LOG_TAG, " startMusicCoverRotation.");
        }
    }


    private void onEligibleProgress() {
    }

    private TextView titleView;
    private TextView authorView;

    /**
     * Runs once per video. A title that is empty after trimming hides the view; with no hashtags
     * it is shown as plain text. Otherwise every occurrence of each trimmed tag gets a clickable
     * white, non-underlined, bold span that logs the tap and opens that tag's topic.
     */
    private void updateTitle(MGVideoInfo videoInfo) {
        if (videoInfo == null || titleRendered) {
            return;
        }
        final String title = videoInfo.getTitle().trim();
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
            titleRendered = true;
            return;
        }

        if (FP.isEmpty(videoInfo.getHashTags())) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
            titleRendered = true;
            return;
        }

        SpannableString spannableString = new SpannableString(title);

        // 处理hashTag的显示和点击事件
        List<VideoDetail.HashTag> hashTags = videoInfo.getHashTags();
        for (VideoDetail.HashTag hashTag : hashTags) {
            String tag = hashTag.tag.trim();
            int index = title.indexOf(tag);
            int end = 0;
            while (index >= 0) {
                end = index + tag.length();
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        VideoDetailStatistics.clickHashTag(hashTag, VideoDetailInteractionView.this.videoInfo);
                        Navigation.openTopic(activity, hashTag.id, AppConstants.APP_SCENE.video_detail.toString());
                    }
                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.WHITE);
                        ds.setUnderlineText(false);
                    }
                }, index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Searching again from index + 1 finds every occurrence. Example: title "fun #a
                // #a" with tag "#a" spans 4..6, then 7..9, then indexOf returns -1 and the loop
                // ends.
                index = title.indexOf(tag, index + 1);
            }
        }

        // LinkMovementMethod is what sends taps on the TextView to the ClickableSpans.
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView.setText(spannableString);
        titleView.setVisibility(View.VISIBLE);
        titleRendered = true;
    }

    /**
     * Applies changes only on the first call after reset or when privacy flips. A private video
     * shows the badge on a rounded background and hides the share button, removing its listener; a
     * public one does the reverse.
     */
    private void updatePrivateState() {
        boolean newIsPrivate = VideoState.isPrivateVideo(videoInfo);
        if (isPrivate == null || newIsPrivate != isPrivate) {
            isPrivate = newIsPrivate;
            if (isPrivate) {
                privateView.setVisibility(View.VISIBLE);
                shareLayout.setVisibility(View.GONE);
                shareLayout.setOnClickListener(null);
                privateView.setVisibility(View.VISIBLE);
                privateView.setBackground(DrawableUtil.createRoundedDrawable(
                        Color.parseColor("#FBBC0F"), ScreenUtils.dpToPx(2.0F)));
            } else {
                privateView.setVisibility(View.GONE);
                shareLayout.setVisibility(View.VISIBLE);
                shareLayout.setOnClickListener(clickListener);
                privateView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores updates for other videos; for the bound one it stores the new private status and
     * refreshes the badge and share button.
     */
    public void onVideoStateChanged(String videoId, VideoState state) {
        if (videoInfo != null && videoId.equals(videoInfo.getId())) {
            videoInfo.setPrivateStatus(state.getState());
            updatePrivateState();
        }
    }

    /**
     * Marks the request before checking whether a download is needed. Only then does it ask for
     * storage permission. On grant it logs the save with first-frame and rebuffer flags, shows a
     * toast and enqueues DownloadVideoIntentService; a denial does nothing.
     */
    private void startDownload() {
        if (videoInfo == null) {
            return;
        }
        downloadRequested = true;
        if (VideoDownloadPaths.needsDownload(videoInfo)) {
            requestPermission(new Permission.Callback() {
                @Override
                public void onAllGranted() {
                    ClickLogInfo clickInfo = new ClickLogInfo();
                    clickInfo.setPage("play");
                    clickInfo.setAction("save");
                    clickInfo.putExtra("has_first_frame", hasFirstFrame ? "1" : "0");
                    clickInfo.putExtra("buf_again", bufferCount > 1 ? "1" : "0");
                    clickInfo.putExtra("video_id", videoInfo.getId());
                    LogDispatcher.logClick(clickInfo);
                    Toast.makeText(activity, R.string.download_video_start, Toast.LENGTH_SHORT).show();
                    DownloadVideoIntentService.enqueueVideoDownload(activity, videoInfo);
                }

                @Override
                public void onSomeDenied(List<String> deniedPerms) {

                }
            }, Permission.storagePermissions);
        }
    }

    /**
     * Without music it shows the not-supported toast. Otherwise it sets has_follow_record and
     * clears show_record_guide, so bindMusic and shouldShowFollowGuide stop offering the bubble,
     * then downloads the track.
     */
    private void onFollowRecordClick() {
        if (videoInfo == null || videoInfo.getMusicInfo() == null) {
            Toast.makeText(activity, R.string.shoot_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        VideoDetailStatistics.clickRecordPop(videoInfo);
        RunTime.putBoolean("has_follow_record", true);
        RunTime.putBoolean("show_record_guide", false);
        startMusicDownload(videoInfo.getMusicInfo());
    }

    /**
     * Starts the download on the shared view model, then observes its status with the fragment as
     * lifecycle owner. Status 1 removes the observer, dismisses the dialog, logs and opens the
     * recorder; 2 removes the observer and dismisses the dialog; 3 shows a loading dialog unless
     * one is already showing.
     */
    private void startMusicDownload(MusicInfo musicInfo) {
        getMusicViewModel().startDownload(musicInfo.url, musicInfo.path);
        getMusicViewModel().getStatus().observe(fragment, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                switch (integer) {
                    case 1:
                        getMusicViewModel().getStatus().removeObserver(this);
                        if (musicDialog != null) {
                            musicDialog.dismiss();
                            musicDialog = null;
                        }
                        MusicLogInfo.logFollowRecord("detail_follow");
                        openRecorderWithMusic();
                        break;
                    case 2:
                        getMusicViewModel().getStatus().removeObserver(this);
                        if (musicDialog != null) {
                            musicDialog.dismiss();
                            musicDialog = null;
                        }
                        break;
                    case 3:
                        if (musicDialog == null || !musicDialog.isShowing()) {
                            musicDialog = DialogManager.createLoadingDialog(activity, null);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Lazily fetches an activity-scoped view model, so it is shared with anything else in the same
     * activity; the activity must be a FragmentActivity or the cast fails.
     */
    private MusicDownloadViewModel getMusicViewModel() {
        if (musicViewModel == null) {
            musicViewModel = ViewModelProviders.of((FragmentActivity) activity).get(MusicDownloadViewModel.class);
        }
        return musicViewModel;
    }


    /**
     * Checks the bound video again, since reset may have cleared it while the music was
     * downloading.
     */
    private void openRecorderWithMusic() {
        if (videoInfo == null || videoInfo.getMusicInfo() == null) {
            return;
        }
        MusicInfo info = videoInfo.getMusicInfo();
        Navigation.openRecorderWithMusic(activity, info, null);
    }

    /**
     * One listener shared by every clickable child; it dispatches on view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Opens the music topic page for the bound track, logging the tap first; it does
                // nothing without music.
                case R.id.lay_music:
                    if (videoInfo == null || videoInfo.getMusicInfo() == null) {
                        return;
                    }
                    VideoDetailStatistics.clickBgm(videoInfo);
                    String musicId = String.valueOf(videoInfo.getMusicInfo().id);
                    Bundle bundle = createLogBundle(musicId);
                    Navigation.openMusicTopic(activity, bundle);
                    break;
                // The entry and the bubble behave the same: hide the bubble, bring the music strip
                // back when the video has music, then run the follow-record flow.
                case R.id.ll_follow_record:
                case R.id.tv_follow_record_guide:
                    if (followRecordGuide != null) {
                        followRecordGuide.setVisibility(View.GONE);
                    }
                    if (videoInfo != null && videoInfo.getMusicInfo() != null && musicLayout != null) {
                        musicLayout.setVisibility(View.VISIBLE);
                    }
                    onFollowRecordClick();
                    break;
                case R.id.comment_layout_right: {
                    VideoDetailStatistics.clickComment(true, videoInfo);
                    if (callback != null) {
                        callback.onCommentClick(true);
                    }
                    break;
                }
                case R.id.share_layout_right: {
                    // The share tap is logged before the null check, so it is recorded even with
                    // no bound video.
                    VideoDetailStatistics.clickActiveShare(videoInfo);
                    if (videoInfo == null) {
                        return;
                    }
                    if(callback != null) {
                        callback.onShareBtnClick();
                    }
                    break;
                }
                case R.id.tv_author_name:
                    if (callback != null) {
                        callback.onUserClick();
                    }
                    break;
                case R.id.tv_debug_video_info:
                    // Passes the activity and bound video to DebugHelper when the debug view is
                    // tapped.
                    DebugHelper.showVideoDebugInfo(activity, videoInfo);
                    break;
                default:
                    break;
            }
        }
    };

    public void onDestroy() {

    }
}
