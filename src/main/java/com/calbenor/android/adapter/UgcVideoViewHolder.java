/*
 * Binds one feed model to a video card. It sizes the card to the cover's aspect ratio, fills in
 * title, avatar and either the like count or the publish time depending on template type, and
 * loads the cover from the disk cache or through Glide while logging load timing. Between
 * onBindStart and onUnbind it listens to LikeManager so like changes from elsewhere update the
 * card. On UGC items, a long press overlays a dislike panel that closes on an outside touch or a
 * scroll, and new items show a share overlay. A click records tracking and opens the detail page.
 */
package com.calbenor.android.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.alibaba.vaka.video.R;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calbenor.android.analytics.FeedLoadLog;
import com.calbenor.android.analytics.UserPathLog;
import com.calbenor.android.base.basefragment.model.CustomInfo;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.ImageCoverDetail;
import com.calbenor.android.base.basefragment.model.detail.UserDetail;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.play.VideoState;
import com.calbenor.android.base.util.ImagePrefetcher;
import com.calbenor.android.base.util.StringUtils;
import com.calbenor.android.base.util.ThrowableMessages;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.manager.NewbieManager;
import com.calbenor.android.manager.fav.LikeManager;
import com.calbenor.android.manager.share.ShareApi;
import com.calbenor.android.manager.share.ShareContent;
import com.calbenor.android.manager.share.ShareHelper;
import com.calbenor.android.manager.share.SharePlatformProvider;
import com.calbenor.android.manager.share.menu.PlatformShareItem;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.feed.CoverImageUtils;
import com.calbenor.android.ui.ugc.feed.LaunchPerfTracker;
import com.calbenor.android.ui.ugc.feed.analytics.FeedTracker;
import com.calbenor.android.ui.ugc.videodetail.PlayPerfTracker;
import com.calbenor.android.ui.widgets.TouchObservableLayout;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.expose.ExposeInfo;
import com.calbenor.base.util.DateUtil;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.cache.ImageDiskCache;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.image.ImageLoader;
import com.calbenor.base.util.log.DebugLog;

import org.greenrobot.eventbus.EventBus;

public class UgcVideoViewHolder extends ItemHolder<Model> implements View.OnLongClickListener, LikeManager.LikeListener {

    public static final String TAG = "d";

    /**
     * Static, so it is shared by every holder: only the first cover to finish loading in the
     * process marks the feed as first shown.
     */
    private static boolean firstImageLoaded = true;
    private ImageView coverImage;
    private ImageView authorAvatar;
    private TextView titleText;
    private ViewStub guideStub;
    private ImageView playIcon;
    private ImageView likeIcon;
    private TextView likeCountText;
    private TextView featureTagText;
    /**
     * Half of ScreenUtils.getDefaultWidth(); updateCoverSize scales this width by the cover's
     * aspect ratio to get the card height.
     */
    private int coverWidth;
    /**
     * Both fade animators are created once, on first use in showPlayGuide, and reused on later
     * calls.
     */
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;
    private FrameLayout guideOverlay;
    private LottieAnimationView lottieView;
    private Context context;
    private Model model;

    /**
     * Created on first long press and reused afterwards; it is attached to itemView only while
     * shown.
     */
    private View negativeFeedbackView;
    /**
     * Created on first use and reused; the click listeners are set again on each show so they act
     * on the current model.
     */
    private View shareView;

    /**
     * Registered only while the dislike panel is shown; any scroll of the list closes the panel.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            dismissNegativeFeedback();
        }
    };

    /**
     * Kept in a field so dismissNegativeFeedback can remove the same listener instance that
     * attachNegativeFeedback added.
     */
    private TouchObservableLayout.OnTouchDispatchListener touchListener = (ev) -> onTouchOutside(ev);

    private com.bumptech.glide.RequestManager requestManager;
    private ImagePrefetcher prefetcher;


    /**
     * Only looks up child views; the guide stub stays uninflated until showPlayGuide first needs
     * it.
     */
    public UgcVideoViewHolder(Activity activity, View itemView, ImagePrefetcher prefetcher, com.bumptech.glide.RequestManager requestManager) {
        super(itemView);
        coverImage = itemView.findViewById(R.id.iv_video_cover);
        authorAvatar = itemView.findViewById(R.id.iv_author_cover);
        titleText = itemView.findViewById(R.id.tv_video_title);
        guideStub = itemView.findViewById(R.id.stub_feed_item_guide);
        playIcon = itemView.findViewById(R.id.iv_video_play);
        likeIcon = itemView.findViewById(R.id.iv_video_like);
        likeCountText = itemView.findViewById(R.id.tv_video_like);
        featureTagText = itemView.findViewById(R.id.tv_feature_tag);

        coverWidth = ScreenUtils.getDefaultWidth() / 2;
        this.requestManager = requestManager;
        this.prefetcher = prefetcher;
        this.context = activity;
    }

    /**
     * The model field is assigned first because bindItem, getVideoId and the share and like
     * callbacks read the field rather than the argument. Sizing runs before bindItem so the cover
     * loads into a view that already has its final height.
     */
    @Override
    public void bind(Model model, int position) {
        this.model = model;
        updateCoverSize(model);
        bindItem(model, position);
        bindExposeListener(model);
        setItemClickListener(model);
    }

    /**
     * Registration here is paired with removal in onUnbind, so a holder only receives like changes
     * while it is bound.
     */
    @Override
    public void onBindStart() {
        LikeManager.getInstance().addListener(this);
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public void onUnbind() {
        LikeManager.getInstance().removeListener(this);
    }

    /**
     * Sets the card height to coverWidth times height/width of the cover. For example, a 720x1280
     * cover with coverWidth 540 gives a ratio of 1.777… and a height of 960. A missing detail or
     * cover, or a cover width of zero or less, leaves the layout unchanged, and so does a
     * difference of 10 px or less, which avoids a relayout.
     */
    private void updateCoverSize(Model model) {
        if (model == null) return;
        VideoDetail videoDetail = model.getVideoDetail();
        if (videoDetail == null) {
            return;
        }
        ImageCoverDetail imageCoverDetail = videoDetail.imageCover;
        if (imageCoverDetail == null || imageCoverDetail.width <= 0) {
            return;
        }
        // Multiplying by 1.f forces float division; integer division would turn 1280/720 into 1.
        float ratio = imageCoverDetail.height * 1.f / imageCoverDetail.width;
        int height = (int) (coverWidth * ratio);

        ViewGroup.LayoutParams params = itemView.getLayoutParams();
        if (Math.abs(params.height - height) <= 10) {
            return;
        }
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = height;
        itemView.setLayoutParams(params);
    }

    /**
     * Acts only on UGC_FEED items and real-time events, and only when the event's video id matches
     * this card. A null model fails isFeedType and returns early. Writing the new state into the
     * VideoDetail means a later rebind shows the same values.
     */
    @Override
    public void onLikeChange(String videoId, boolean currentState, int likeCount, boolean realTime) {
        if (!isFeedType(model, "UGC_FEED") || !realTime) return;
        VideoDetail videoDetail = model.getVideoDetail();
        if (videoDetail != null) {
            String itemVideoId = videoDetail.getVideoId();
            if (itemVideoId != null && itemVideoId.equals(videoId)) {
                videoDetail.like = currentState;
                videoDetail.likeCount = likeCount;
                updateLikeView(likeCount, currentState);
            }
        }
    }

    /**
     * A count of zero hides both the icon and the text. Otherwise the count is formatted by
     * UgcUtils.getStringById, and the icon is red when liked and black when not.
     */
    public void updateLikeView(int likeCount, boolean currentState) {
        if (likeCountText == null || likeIcon == null) return;
        if (0 == likeCount) {
            likeCountText.setVisibility(View.GONE);
            likeIcon.setVisibility(View.GONE);
        } else {
            likeCountText.setVisibility(View.VISIBLE);
            likeIcon.setVisibility(View.VISIBLE);
            likeCountText.setText(UgcUtils.getStringById(likeCount));
            likeIcon.setImageResource(currentState ? R.drawable.icon_rank_like_red : R.drawable.icon_rank_like_black);
        }
    }

    /**
     * Reads the id through entity.videoDetail and returns "" when the model, entity or detail is
     * missing. Async callbacks compare against this value to check that the holder still shows the
     * same video.
     */
    @Override
    public String getVideoId() {
        if (model != null) {
            Entity entity = model.getEntity();
            if (entity != null) {
                VideoDetail videoDetail = entity.videoDetail;
                if (videoDetail != null) {
                    return videoDetail.id;
                }
            }
        }
        return "";
    }

    /**
     * Inflates the stub once and caches the overlay and the Lottie view. A 300 ms fade-in makes
     * the overlay visible and starts Lottie, which repeats twice after its first play. When Lottie
     * ends, a 333 ms fade-out runs and then sets the overlay to GONE. Calling cancel before start
     * restarts an animator that is already running from the beginning.
     */
    public void showPlayGuide() {
        if (guideOverlay == null) {
            guideOverlay = (FrameLayout) guideStub.inflate();
        }
        if (lottieView == null) {
            lottieView = guideOverlay.findViewById(R.id.lv_lottie);
        }
        lottieView.setRepeatCount(2);
        lottieView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideAnimator == null) {
                    hideAnimator = ValueAnimator.ofFloat(1.f, 0.f);
                    hideAnimator.setDuration(333L);
                    hideAnimator.addUpdateListener((alpha) -> {
                        if (guideOverlay != null) {
                            guideOverlay.setAlpha((float) alpha.getAnimatedValue());
                        }
                    });
                    hideAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (guideOverlay != null) {
                                guideOverlay.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                hideAnimator.cancel();
                hideAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        if (showAnimator == null) {
            showAnimator = ValueAnimator.ofFloat(0.f, 1.f);
            showAnimator.setDuration(300L);
            showAnimator.addUpdateListener(alpha -> setOverlayAlpha(alpha));
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (guideOverlay != null) {
                        guideOverlay.setVisibility(View.VISIBLE);
                        lottieView.playAnimation();
                    }
                }
            });
        }
        showAnimator.cancel();
        showAnimator.start();
    }

    /**
     * For a 0 to 1 ValueAnimator the animated fraction equals the animated value, so either gives
     * the alpha.
     */
    private void setOverlayAlpha(ValueAnimator alpha) {
        guideOverlay.setAlpha(alpha.getAnimatedFraction());
    }

    /**
     * Returns at once when there is no VideoDetail. Both images are cleared first so a recycled
     * holder never shows the previous item's pictures. UGC_FEED cards enable long press, show
     * likes and the share overlay, stop any guide animation and show the feature tag when
     * featuredStatus is 1. FOLLOW_FEED cards disable long press, hide the like icon and reuse the
     * count text for the relative publish time.
     */
    private void bindItem(Model model, int position) {
        if (model == null || model.getVideoDetail() == null) return;
        VideoDetail videoDetail = model.getVideoDetail();

        titleText.setText(StringUtils.nullToEmpty(videoDetail.title));
        playIcon.setVisibility(View.VISIBLE);

        authorAvatar.setImageDrawable(null);
        coverImage.setImageDrawable(null);

        if (isFeedType(model, "UGC_FEED")) {
            itemView.setOnLongClickListener(this);
            updateLikeView(videoDetail.likeCount, videoDetail.like);
            loadShareInfo(this.model);
            stopAnimations();
            featureTagText.setVisibility(videoDetail.featuredStatus == 1 ? View.VISIBLE : View.GONE);
        } else if (isFeedType(model, "FOLLOW_FEED")) {
            itemView.setOnLongClickListener(null);
            likeIcon.setVisibility(View.GONE);
            likeCountText.setVisibility(View.VISIBLE);
            likeCountText.setText(DateUtil.getRelativeTime(videoDetail.publishedTime));
        }

        UserDetail userDetail = model.getUserDetail();
        // The avatar is requested only when an icon URL exists, circle-cropped at low priority
        // with a default-avatar placeholder.
        if (userDetail != null && !TextUtils.isEmpty(userDetail.icon)) {
            requestManager.asBitmap().transition(ImageLoader.getDefaultOptions()).apply(com.bumptech.glide.request.RequestOptions.placeholderOf(R.drawable.ugc_user_default_avatar).circleCrop().priority(Priority.LOW)).load(userDetail.icon).into(authorAvatar);
        }

        String videoId = getVideoId();
        final String coverUrl = CoverImageUtils.getLocalOrRemoteCover(model);
        int placeholderColor = UgcUtils.getCoverColor(position);
        // Any pending prefetch for this URL is cancelled before the holder requests the same URL
        // itself.
        if (prefetcher != null) {
            prefetcher.cancel(coverUrl);
        }
        // With no cover URL, nothing is loaded, and the cleared cover and the visible play icon
        // stay as they are.
        if (TextUtils.isEmpty(coverUrl)) {
            return;
        }
        // The start time is taken before the disk-cache lookup, so the reported load time includes
        // the disk read.
        final long reqStart = SystemClock.elapsedRealtime();
        UserPathLog.reportCoverRequest(videoId, coverUrl);
        Bitmap cache = loadCachedBitmap(model);
        // A disk-cache hit is set synchronously and reported as LOCAL. A miss goes to Glide at
        // IMMEDIATE priority, with a placeholder colour picked by list position.
        if (cache != null) {
            coverImage.setImageBitmap(cache);
            reportImageLoaded(model, videoId, coverUrl, DataSource.LOCAL, reqStart);
        } else {
            requestManager
                    .asBitmap()
                    .load(coverUrl)
                    .transition(ImageLoader.getDefaultOptions())
                    .apply(com.bumptech.glide.request.RequestOptions
                            .placeholderOf(placeholderColor)
                            .priority(Priority.IMMEDIATE))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object requestModel, Target<Bitmap> target, boolean isFirstResource) {
                            UserPathLog.reportCoverResponse(videoId, coverUrl, -1, ThrowableMessages.getMessage(e), "");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final Bitmap resource, final Object requestModel, final Target<Bitmap> target, final DataSource dataSource, final boolean isFirstResource) {
                            DebugLog.debug("Feed-perf", "onResourceReady -> object:" + requestModel + ", datasource:" + dataSource);
                            return reportImageLoaded(model, videoId, coverUrl, dataSource, reqStart);
                        }
                    }).into(coverImage);
        }
    }

    /**
     * Tries the disk cache under the local-or-remote cover key, then under the
     * first-frame-or-remote key, and returns null when both miss.
     */
    private Bitmap loadCachedBitmap(Model model) {
        Bitmap result = ImageDiskCache.loadBitmap(coverImage.getContext(), CoverImageUtils.getLocalOrRemoteCover(model));
        if (result != null) {
            return result;
        }
        return ImageDiskCache.loadBitmap(coverImage.getContext(), CoverImageUtils.getFirstFrameOrRemoteCover(model));
    }

    /**
     * Logs success with code 0 and the data source name. Elapsed time is now minus reqStart; a
     * start at 1000 ms and a finish at 1180 ms report 180 ms. REMOTE loads go to the preload-aware
     * report with the preload flag false, and every other source goes to the local report.
     */
    private boolean reportImageLoaded(Model model, String videoId, String coverUrl, final DataSource dataSource, long reqStart) {
        if (firstImageLoaded) {
            LaunchPerfTracker.getInstance().markFeedFirstShown();
            firstImageLoaded = false;
        }
        UserPathLog.reportCoverResponse(videoId, coverUrl, 0, "", dataSource.name());
        if (DataSource.REMOTE == dataSource) {
            FeedLoadLog.reportImageLoadWithPreload(videoId, coverUrl, SystemClock.elapsedRealtime() - reqStart, false);
        } else {
            FeedLoadLog.reportLocalImageLoad(SystemClock.elapsedRealtime() - reqStart);
        }
        return shouldReload(model);
    }

    // Returning true keeps the bitmap off the cover when this holder now shows another video.
    private boolean shouldReload(Model model) {
        if (model == null || model.getVideoDetail() == null) return true;
        VideoDetail videoDetail = model.getVideoDetail();
        boolean loaded = TextUtils.equals(videoDetail.getId(), getVideoId());
        if (loaded) {
            ExposeInfo info = model.getExposeInfo();
            if (info != null) {
                info.setResLoaded(true);
            }
            if (playIcon != null) {
                playIcon.setVisibility(View.GONE);
            }
            return false;
        }
        return true;
    }

    /**
     * Only items flagged new get a share overlay; other items hide any overlay left from a
     * previous bind. Share info already on the model is shown at once. Otherwise it is queried,
     * and the result is applied only if its id still matches the bound video, because the holder
     * may have been rebound while the query ran. A failed query leaves the card unchanged.
     */
    private void loadShareInfo(Model model) {
        if (null == model) return;
        if (!isNewItem(model)) {
            hideShareView();
            return;
        }
        if (null != model.getShareInfo()) {
            showShare(model);
            return;
        }
        ShareApi.queryShareInfo(model, new ShareApi.QueryShareInfoCallback() {
            @Override
            public void onGot(ShareContent shareContent) {
                if (null != shareContent && TextUtils.equals(getVideoId(), shareContent.getId())) {
                    model.setShareInfo(shareContent);
                    showShare(model);
                }
            }

            @Override
            public void onFail() {
            }
        });
    }

    /**
     * The listener captures this bind's model, so an exposure fired later reports the item the
     * card showed when it was bound.
     */
    private void bindExposeListener(Model model) {
        if (model == null) return;
        ExposeInfo expose = model.getExposeInfo();
        if (expose != null) {
            expose.exposeListener = () -> exposeItem(model);
        }
    }

    /**
     * UGC items and follow items use different exposure trackers; other template types report
     * nothing.
     */
    private static void exposeItem(final Model model) {
        if (isFeedType(model, "UGC_FEED")) {
            FeedTracker.trackVideoExposure(model);
        } else if (isFeedType(model, "FOLLOW_FEED")) {
            FeedTracker.trackVideoAvatarExposure(model);
        }
    }

    /**
     * Goes through ViewUtils' debounced setter, so rapid repeat taps do not each trigger
     * onItemClick.
     */
    private void setItemClickListener(Model model) {
        if (model == null) return;
        ViewUtils.setClickListenerDebounced(itemView, view -> onItemClick(model, view));
    }

    /**
     * The click is tracked and the play guide is marked as shown before the network check, so both
     * happen even when offline. Offline, only a toast appears; online, the click time is marked
     * for play performance and the detail page opens.
     */
    private void onItemClick(Model model, View view) {
        if (isFeedType(model, "UGC_FEED")) {
            FeedTracker.trackVideoClick(model);
        } else if (isFeedType(model, "FOLLOW_FEED")) {
            FeedTracker.trackVideoClickBasic(model);
        }
        NewbieManager.getInstance().markPlayGuideShown();
        if (!NetworkUtil.isNetworkAvailable()) {
            ToastUtils.showShortToast(AppHolder.getContext(), com.calbenor.base.R.string.g_network_error);
        } else {
            PlayPerfTracker.getInstance().markClick();
            navigateToDetail(model);
        }
    }

    /**
     * Returns false for a null model or a null type; otherwise it is an exact string match on the
     * template type.
     */
    private static boolean isFeedType(Model model, String type) {
        if (model == null || type == null) return false;
        return type.equals(model.getTemplateType());
    }

    /**
     * UGC items open detail type 0 at the model's index in the cached feed list; follow items open
     * type 1 at the index in the cached follow list. indexOf gives -1 when the model is absent,
     * and any other template type opens type 0 at position 0. All prefetches are cancelled and the
     * model is preloaded before navigating.
     */
    private void navigateToDetail(Model model) {
        if (model == null) return;
        int position = 0;
        int type = 0;
        if (isFeedType(model, "UGC_FEED")) {
            position = PageCacheManager.getInstance().getFeedModel().getItems().indexOf(model);
        } else if (isFeedType(model, "FOLLOW_FEED")) {
            type = 1;
            position = PageCacheManager.getInstance().getFollowModel().getItems().indexOf(model);
        }
        if (prefetcher != null) {
            prefetcher.cancelAll();
        }
        UgcUtils.preloadModel(model);
        Navigation.openDetailWithTransition(context, type, position, coverImage);
    }

    /**
     * Hides the guide overlay immediately and cancels both fades and any running Lottie playback,
     * so a rebound card does not keep showing an old guide.
     */
    public void stopAnimations() {
        if (guideOverlay != null) {
            guideOverlay.setVisibility(View.GONE);
        }
        if (showAnimator != null) {
            showAnimator.cancel();
        }
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }
        if (lottieView != null && lottieView.isAnimating()) {
            lottieView.cancelAnimation();
        }
    }

    /**
     * Items with a local video path return false, so the long press is not consumed. For other
     * items the long press is logged, the dislike panel is shown, and true is returned, which
     * consumes the event so a click does not follow.
     */
    @Override
    public boolean onLongClick(View v) {
        if (model != null && !hasLocalVideo(model)) {
            FeedTracker.reportLongClick(DateUtil.buildRequestId(model.getTimestamp()), model);
            attachNegativeFeedback(model);
            return true;
        }
        return false;
    }

    /**
     * Adds the view to the parent only when it has no parent yet, filling the parent, and then
     * fades it in from 0 to 1 over 300 ms on every call.
     */
    private void showView(final ViewGroup parent, final View view) {
        if (null == parent || null == view) {
            return;
        }
        if (null == view.getParent()) {
            parent.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 1.0f);
        animator.setDuration(300L);
        animator.start();
    }

    /**
     * Fades the view out over 300 ms and detaches it at the end, so a later showView adds it
     * again.
     */
    private void hideView(final View view) {
        if (null == view) {
            return;
        }
        final ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != view && null != view.getParent()) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
        animator.setDuration(300L);
        animator.start();
    }

    /**
     * Only an ACTION_DOWN outside the panel closes it; moves and ups, and touches inside the
     * panel, are ignored.
     */
    private void onTouchOutside(MotionEvent ev) {
        if (!isTouchInsideNegative(ev) && ev.getAction() == MotionEvent.ACTION_DOWN) {
            dismissNegativeFeedback();
        }
    }

    /**
     * Touch and scroll listeners go on the nearest TouchObservableLayout and RecyclerView
     * ancestors before the panel is shown, so a touch elsewhere or a scroll can close it.
     * dismissNegativeFeedback removes them again. itemView must be a ViewGroup for the cast.
     */
    private void attachNegativeFeedback(Model model) {
        if (null == model) return;
        TouchObservableLayout touchObservableLayout = (TouchObservableLayout) ViewUtils.findAncestor(itemView, TouchObservableLayout.class);
        if (null != touchObservableLayout) {
            touchObservableLayout.addOnTouchDispatchListener(touchListener);
        }
        final RecyclerView recyclerView = (RecyclerView) ViewUtils.findAncestor(itemView, RecyclerView.class);
        if (null != recyclerView) {
            recyclerView.addOnScrollListener(scrollListener);
        }
        inflateNegativeFeedback(model);
        showView((ViewGroup) itemView, negativeFeedbackView);
    }

    /**
     * Does nothing unless the panel is attached, so the scroll and touch listeners only trigger a
     * dismissal while the panel is shown.
     */
    private void dismissNegativeFeedback() {
        if (null != negativeFeedbackView && null != negativeFeedbackView.getParent()) {
            TouchObservableLayout touchObservableLayout = (TouchObservableLayout) ViewUtils.findAncestor(itemView, TouchObservableLayout.class);
            if (null != touchObservableLayout) {
                touchObservableLayout.removeOnTouchDispatchListener(touchListener);
            }
            final RecyclerView recyclerView = (RecyclerView) ViewUtils.findAncestor(itemView, RecyclerView.class);
            if (null != recyclerView) {
                recyclerView.removeOnScrollListener(scrollListener);
            }
            hideView(negativeFeedbackView);
        }
    }

    /**
     * The panel is inflated once per holder, but its listeners are set on each call so the dislike
     * button acts on the current model. A tap on the panel outside the button closes it.
     */
    private void inflateNegativeFeedback(Model model) {
        if (null == model) {
            return;
        }
        if (null == negativeFeedbackView) {
            negativeFeedbackView = LayoutInflater.from(context).inflate(R.layout.ugc_feed_negative_feedback, (ViewGroup) itemView, false);
        }
        negativeFeedbackView.findViewById(R.id.btn_dislike).setOnClickListener((v) -> onDislikeClick(model, v));
        negativeFeedbackView.setOnClickListener((v) -> onNegativeFeedbackOutsideClick(v));
    }

    private void onDislikeClick(Model model, View v) {
        dislike(model);
    }

    private void onNegativeFeedbackOutsideClick(View v) {
        dismissNegativeFeedback();
    }

    /**
     * Sends the negative feedback for the video id, logs it, shows a toast, and posts a DELETE
     * sync event carrying the same id on the default EventBus.
     */
    private void dislike(Model model) {
        if (model == null) return;
        VideoDetail videoDetail = model.getVideoDetail();
        MGHttpManager.getInstance().sendNegativeFeedback(videoDetail.id);
        FeedTracker.reportDislike(DateUtil.buildRequestId(model.getTimestamp()), model);
        ToastUtils.showShortToast(AppHolder.getContext(), com.calbenor.base.R.string.share_dislike);
        EventBus.getDefault().post(new VideoDataSyncEvent(VideoDataSyncEvent.SyncType.DELETE, videoDetail.id));
    }

    /**
     * Compares raw screen coordinates with the panel's on-screen rectangle, using strict bounds so
     * the edges count as outside. A panel at (100,200) that is 300x150 contains points with
     * 100<x<400 and 200<y<350. With no panel inflated, every touch counts as outside.
     */
    private boolean isTouchInsideNegative(MotionEvent ev) {
        if (null == negativeFeedbackView) {
            return false;
        }
        final int x = (int) ev.getRawX();
        final int y = (int) ev.getRawY();
        int[] pos = new int[2];
        negativeFeedbackView.getLocationOnScreen(pos);
        return x > pos[0] && x < pos[0] + negativeFeedbackView.getWidth() &&
                y > pos[1] && y < pos[1] + negativeFeedbackView.getHeight();
    }

    /**
     * True only when custom info holds a non-empty local video path.
     */
    private static boolean hasLocalVideo(Model model) {
        if (null != model) {
            CustomInfo customInfo = model.getCustomInfo();
            if (null != customInfo && !TextUtils.isEmpty(customInfo.videoLocalPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the overlay only when VideoState.isAnybodyVideo accepts the share content's video
     * info; null is passed when there is no share content.
     */
    private void showShare(Model model) {
        if (null == model) return;
        ShareContent shareContent = model.getShareInfo();
        if (VideoState.isAnybodyVideo(null == shareContent ? null : shareContent.getVideoInfo())) {
            inflateShareView(model);
            showView((ViewGroup) itemView, shareView);
        }
    }

    private void hideShareView() {
        if (null != shareView && null != shareView.getParent()) {
            hideView(shareView);
        }
    }

    /**
     * Uses the preferred platform's icon when a platform is found and its icon id is positive;
     * otherwise the direct-share icon is hidden and only the more button is left.
     */
    private void inflateShareView(Model model) {
        if (null == model) return;
        if (null == shareView) {
            shareView = LayoutInflater.from(context).inflate(R.layout.layout_feed_list_item_share, (ViewGroup) itemView, false);
        }
        ImageView shareMoreIcon = shareView.findViewById(R.id.ivShareMoreIcon);
        ImageView shareIcon = shareView.findViewById(R.id.ivShareIcon);
        ShareHelper.PlatformType platform = SharePlatformProvider.getPreferredPlatform(context, ShareHelper.ShareType.UGC_VIDEO);
        if (null != platform && platform.icon > 0) {
            shareIcon.setImageResource(platform.icon);
        } else {
            shareIcon.setVisibility(View.GONE);
        }
        shareMoreIcon.setOnClickListener((v) -> onShareMoreClick(model, v));
        shareIcon.setOnClickListener((v) -> onShareIconClick(model, platform, v));
    }

    private void onShareMoreClick(Model model, View v) {
        share(model, null);
    }

    private void onShareIconClick(Model model, ShareHelper.PlatformType platform, View v) {
        share(model, platform);
    }

    /**
     * Hides the overlay and clears isNew, so later binds of this item skip the share overlay in
     * loadShareInfo. With a platform, it shares directly and tracks the platform's title; without
     * one, it tracks "more" and opens the full share menu.
     */
    private void share(Model model, ShareHelper.PlatformType platform) {
        if (null == model) {
            return;
        }
        hideView(shareView);
        final ShareContent shareContent = model.getShareInfo();
        CustomInfo customInfo = model.getCustomInfo();
        if (customInfo != null) {
            customInfo.isNew = false;
        }
        if (null != platform) {
            FeedTracker.trackActiveShareUpload(context.getString(platform.title));
            new PlatformShareItem(shareContent, platform, ShareHelper.ActionFrom.OUTSIDE).onClick(context, shareContent);
        } else {
            FeedTracker.trackActiveShareUpload("more");
            new ShareHelper(context, shareContent).showShareMenu(false);
        }
    }

    /**
     * A missing model or custom info counts as not new.
     */
    private static boolean isNewItem(Model model) {
        if (null != model) {
            CustomInfo customInfo = model.getCustomInfo();
            if (null != customInfo) {
                return customInfo.isNew;
            }
        }
        return false;
    }

}
