/*
 * Shows the home popular video feed as a two-column staggered grid backed by a page model shared
 * through PageCacheManager. It also lays a record entry button, a record guide (Lottie animation
 * or banner image), play guide hints and a Wi-Fi authorization panel over the grid. Loads run
 * through the page controller, and dataObserver reacts to their results by preloading covers,
 * clearing pending models or falling back to preset data. mRequestInterceptor, installed from
 * onPageShow, adds new-user, refresh-count and column parameters to network requests. Main-thread
 * subscriber methods handle scroll, refresh, login and watch events, and the record views exist
 * only after inflateRecordGuildViewIfNeed has run.
 */
package com.calbenor.android.ui.mainframe.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.ali.android.record.bean.activity.BannerPos;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.ali.android.record.utils.RecordFileUtil;
import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.calbenor.android.adapter.BaseRecyclerAdapter;
import com.calbenor.android.adapter.UgcFeedAdapter;
import com.calbenor.android.adapter.UgcVideoViewHolder;
import com.calbenor.android.analytics.UserPathLog;
import com.calbenor.android.banner.BannerPosModel;
import com.calbenor.android.base.basefragment.fragment.BaseListFragment;
import com.calbenor.android.base.basefragment.page.BasePageController;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.base.basefragment.page.NetworkPageLoader;
import com.calbenor.android.base.basefragment.page.RequestInterceptor;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.event.FeedRefreshEvent;
import com.calbenor.android.entity.event.RecyclerViewScrollEvent;
import com.calbenor.android.entity.event.UserEvent;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.free_wifi.WiFiStateObserver;
import com.calbenor.android.helper.ViewSlideController;
import com.calbenor.android.helper.operate.GpRateManager;
import com.calbenor.android.helper.operate.RuleManager;
import com.calbenor.android.manager.NewbieManager;
import com.calbenor.android.record.impl.RecordDraftImpl;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.decoration.FeedItemSpacing;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.feed.LaunchPerfTracker;
import com.calbenor.android.ui.ugc.feed.analytics.FeedTracker;
import com.calbenor.android.ui.ugc.feed.PopularFeedPage;
import com.calbenor.android.ui.widgets.RecordEnterView;
import com.calbenor.android.ui.widgets.TouchObservableLayout;
import com.calbenor.android.ui.widgets.WifiAuthLayout;
import com.calbenor.android.ui.widgets.recycleview.layoutmanager.WrapContentStaggeredGridLayoutManager;
import com.calbenor.android.ui.widgets.uploadheader.UGCUploadingHeader;
import com.calbenor.base.analytics.PerfLogReporter;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.language.LanguageManager;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.Permission;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.cache.ImageDiskCache;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFeedFragment extends BaseListFragment implements View.OnClickListener, WiFiStateObserver.Callback {

    /**
     * Preference key set to true once the user taps the record guide or opens the recorder while
     * it is showing; once true, the first branch of the guide condition in
     * onUGCVideoWatchSuccessEventMainThread can no longer pass.
     */
    public static final String KEY_RECORD_GUIDE = "key_record_guide";
    /**
     * Preference key holding the id of the last banner the user tapped through; a banner with a
     * different id lets the guide appear again.
     */
    public static final String KEY_RECORD_GUIDE_BANNER_ID = "key_record_guide_banner";
    /**
     * Watch count that mViewCount must reach (compared with >=) before the record guide may be
     * created.
     */
    public static final int VIDEO_SEE_COUNT = 20;
    private FragmentActivity activity;
    /**
     * 当前item, 用于防止连续几条item都有动画
     */
    private int mLastGuideItem;
    protected StaggeredGridLayoutManager mRecyclerViewLayoutManager;
    private RequestManager mRequestManager;
    private RecordEnterView mRecordEnterView;
    private RelativeLayout mRecordLayout;
    private LottieAnimationView mLottieRecordGuide;
    private UGCUploadingHeader uploadingHeader;
    /**
     * Counts WATCH sync events since this fragment instance was created; it is not persisted, so
     * it starts again at zero for each new instance.
     */
    private int mViewCount = 0;
    /**
     * Becomes true only when a non-empty cached cover file exists for the banner, and nothing
     * resets it, so later guide creations in this instance also take the banner path.
     */
    private boolean showBanner = false;

    private WifiAuthLayout mWifiAuthLayout;

    private DataObserver dataObserver = new DataObserver() {
        @Override
        protected void onLoadStarted(PageRequest request) {
            super.onLoadStarted(request);
        }

        @Override
        protected void onLoadFinished(PageRequest request) {
            super.onLoadFinished(request);
            // Pending models are cleared only when the refresh returned items, so an empty refresh
            // keeps them; cover preloading then restarts from position 0.
            if (request.operate == Operate.REFRESH) {
                if (request.loadedCount > 0) {
                    ((PopularFeedPage) listData).clearPendingModels();
                }
                mCoverPreLoader.reset();
                // The default recording directory is cleared only while the upload manager holds
                // no tasks.
                if (UploadManager.getInstance().getUploadTasks().isEmpty()) {
                    RecordFileUtil.clearDefaultDir();
                }
                preloadCovers(0);
            } else if (request.operate == Operate.ADD) {
                // With two spans the array has one entry per span, and the code takes the last
                // entry rather than the largest, so positions {8, 7} start preloading at 8.
                StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                int[] lastPositions = manager.findLastVisibleItemPositions((int[]) null);
                if (!CollectionUtils.isEmpty(lastPositions)) {
                    preloadCovers(lastPositions[lastPositions.length - 1] + 1);
                }
            }
        }

        @Override
        protected void onLoadFailed(PageRequest request) {
            super.onLoadFailed(request);
            // show preset data
            if (Operate.REFRESH == request.operate) {
                // Only a failed network refresh with presets enabled falls back to the bundled
                // preset file; a failed preset load has source PRESET_FILE, so it does not trigger
                // another fallback, and failed appends are ignored.
                if (DataSource.NETWORK == request.source && listData.getLoader().isPresetEnabled()) {
                    listData.loadFromSource(DataSource.PRESET_FILE, true);
                    FeedTracker.trackFeedPresetRequest();
                }
            }
        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Glide manager tied to this fragment's lifecycle; buildPageDataAdapter passes it to
        // UgcFeedAdapter.
        mRequestManager = Glide.with(this);
        checkPageState(true);
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        setPreLoadCoverCount(Integer.MAX_VALUE);
        // The cast requires the root view's context to be a FragmentActivity; the field is later
        // used for Glide, the recorder and permission requests.
        activity = (FragmentActivity) rootView.getContext();
        // The login state decides whether the record entry views get inflated at all.
        setViewByLoginState(UserManager.checkLoginValid());

        recyclerView.addItemDecoration(FeedItemSpacing.createListSpacing());
        mRecyclerViewLayoutManager = new WrapContentStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mRecyclerViewLayoutManager);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // A 100 ms move duration keeps item reordering animations short.
        itemAnimator.setMoveDuration(100);
        recyclerView.setItemAnimator(itemAnimator);
        recyclerView.setHasFixedSize(true);
        recyclerView.setPadding(0, 0, 0, 0);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Decorations are invalidated and the play guide checked only when scrolling
                // settles, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView.invalidateItemDecorations();
                    showAnimGuide(recyclerView, mRecyclerViewLayoutManager);
                }
            }
        });

        // This bottom load-failure click listener only logs a reload click.
        setOnBottomLoadFailClickListener((View.OnClickListener) (v -> {
            FeedTracker.logClick("reload", "pop");
        }));
        // Registers for free Wi-Fi state callbacks; onDestroy removes the registration.
        WiFiStateObserver.getInstance().add(this);
    }

    public void addUploadSuccessData() {
        // Does nothing before the list view exists.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    private void setViewByLoginState(boolean isLogin) {
        //条件1:登录时，隐藏底部中间的+
        if (isLogin) {
            if (mRecordEnterView != null) {
                mRecordEnterView.setVisibility(View.GONE);
            }
            // Once removed from mRecordLayout, the guide view can no longer be found by id, so
            // createLottieVideoRecordGuide returns early from then on.
            if (mLottieRecordGuide != null) {
                mLottieRecordGuide.cancelAnimation();
                mRecordLayout.removeView(mLottieRecordGuide);
                mLottieRecordGuide = null;
            }
        } else {
            //2.如果编解码器不支持就不展示+
            if (UgcUtils.isCodecSupported()) {
                // When the codec is unsupported nothing is inflated and mRecordEnterView stays
                // null, which the watch-event handler checks before use.
                inflateRecordGuildViewIfNeed();
                mRecordEnterView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 显示gif引导播放
     *
     * @param recyclerView
     */
    private void showAnimGuide(RecyclerView recyclerView, StaggeredGridLayoutManager manager) {
        if (!NewbieManager.getInstance().shouldShowPlayGuide()) {
            return;
        }
        int[] positions = manager.findFirstCompletelyVisibleItemPositions((int[]) null);
        if (positions != null && positions.length > 0) {
            for (int position : positions) {
                // A position qualifies when no guide has been shown (mLastGuideItem still 0) or it
                // is at least 12 away from the last guided one; with the last guide at 3, position
                // 10 is skipped (7 away) and 15 qualifies (12 away).
                if (0 == mLastGuideItem || Math.abs(position - mLastGuideItem) >= 12) {
                    // Only a bound UgcVideoViewHolder gets the guide; other holders or null
                    // results fall through to the next span's position, and the method returns
                    // after the first guide shown.
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForPosition(position);
                    if (holder instanceof UgcVideoViewHolder) {
                        ((UgcVideoViewHolder) holder).showPlayGuide();
                        mLastGuideItem = position;
                        return;
                    }
                }
            }
        }
    }

    @Override
    public BaseRecyclerAdapter buildPageDataAdapter() {
        return new UgcFeedAdapter(getActivity(), mCoverPreLoader, mRequestManager);
    }

    @Override
    protected BasePageController buildPageData() {
        LaunchPerfTracker.getInstance().markFeedFragmentCreated();
        // The model comes from a shared cache, not a new instance, so it outlives this fragment;
        // the observer added here is removed in onDestroy.
        listData = PageCacheManager.getInstance().getFeedModel();
        listData.addObserver(dataObserver);
        return listData;
    }

    @Override
    protected void checkListData() {
        PopularFeedPage data = (PopularFeedPage) listData;
        // While the flag still has its default of true, this call only clears it and loads
        // nothing; afterwards a network reload happens only when the loader reports its cache as
        // expired.
        if (RunTime.getBoolean("feed_first_launch", true)) {
            RunTime.setBoolean("feed_first_launch", false);
        } else if (data.getLoader().isCacheExpired()) {
            data.loadFromSource(DataObserver.DataSource.NETWORK, true);
        }
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        // These steps run on WorkThreadPool; installing the interceptor here means it is set again
        // each time the page is shown.
        WorkThreadPool.execute(() -> {
            resetPageDataParam();
            FeedTracker.trackPageView("home");
            UserPathLog.reportPoint("feed_show");
            checkShowGPRateDialog();
            WiFiStateObserver.getInstance().checkWifiAsync();
        });

    }

    public void onScrollToVisible() {

    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        FeedTracker.trackPageEnter("home");
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.main_feed_list_fragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uploadingHeader != null) {
            uploadingHeader.unregisterUploadObserver();
            uploadingHeader.setUploadHeaderListener(null);
            uploadingHeader = null;
        }
        // The shared model keeps living after this fragment, so its observer and the loader
        // interceptor are detached here.
        if (listData != null) {
            listData.removeObserver(dataObserver);
        }
        if (mModelDataProvider != null) {
            mModelDataProvider.setInterceptor((RequestInterceptor) null);
        }
        mRequestInterceptor = null;
        PopularFeedPage data = (PopularFeedPage) listData;
        // When the model cannot refresh but its loader holds a cache, it is reloaded from HISTORY
        // before the fragment goes away.
        if (!data.canRefresh() && data.getLoader().hasCache()) {
            data.loadFromSource(DataObserver.DataSource.HISTORY, true);
        }
        WiFiStateObserver.getInstance().remove(this);
    }

    @Override
    public int getTitleById() {
        return com.calbenor.base.R.string.ugc_tab_popular;
    }

    /**
     * Counts every refresh, manual or automatic, and is sent as the refreshTimes request
     * parameter.
     */
    protected int mRefreshTimes;

    @Override
    public void refresh(boolean auto) {
        // Incremented before super.refresh so the count includes the current refresh.
        mRefreshTimes++;
        super.refresh(auto);
    }

    /**
     * Adds three parameters by writing into the given map in place and returns the URL unchanged.
     */
    private RequestInterceptor mRequestInterceptor = new RequestInterceptor() {

        @Override
        public String intercept(String url, Map<String, String> params) {
            params.put("isNewUser", String.valueOf(NewbieManager.getInstance().isNewbie()));
            params.put("refreshTimes", String.valueOf(mRefreshTimes));
            params.put("col", "home");
            return url;
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void scrollPositonEvent(RecyclerViewScrollEvent.Feed feed) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(feed.getPosition());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshFeed(FeedRefreshEvent event) {
        // Refresh events are ignored while the page is not shown.
        if (recyclerView != null && isPageShow()) {
            recyclerView.scrollToPosition(0);
            refresh(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEventMainThread(UserEvent event) {
        // Any user event re-reads the login state and updates the record views to match.
        if (event != null) {
            setViewByLoginState(UserManager.checkLoginValid());
        }
    }

    private NetworkPageLoader mModelDataProvider;

    private void resetPageDataParam() {
        // The cast requires the shared model's loader to be a NetworkPageLoader.
        mModelDataProvider = (NetworkPageLoader) listData.getLoader();
        mModelDataProvider.setInterceptor(mRequestInterceptor);
    }

    private void checkShowGPRateDialog() {
        // The dialog appears only when both checks pass; afterwards the time is recorded and all
        // rules reset, so the limit must be reached again before the next dialog.
        if (GpRateManager.shouldShowDialog() && RuleManager.getInstance().hasReachedLimit()) {
            DebugLog.debug("SimpleRule", "show GPRateDialog");
            // The dialog is handed to AppHolder.post rather than shown directly, since this method
            // runs inside the WorkThreadPool task from onPageShow.
            AppHolder.post(() -> GpRateManager.getInstance().showDialog(getContext()));
            GpRateManager.recordDialogTime();
            RuleManager.getInstance().resetAllRules();
        }
    }

    private void inflateWifiAuthLayout() {
        // The ViewStub is inflated once; later calls reuse the same layout and only show it.
        if (mWifiAuthLayout == null) {
            mWifiAuthLayout = (WifiAuthLayout) ((ViewStub) rootView.findViewById(R.id.vs_wifi_auth)).inflate();
        }
        mWifiAuthLayout.showLayout();
    }

    private void hideWifiAuthLayout() {
        if (mWifiAuthLayout != null) {
            mWifiAuthLayout.hideLayout();
        }
    }

    @Override
    public void onFreeWifiState(int state) {
        // Only state 5, logged as authable, shows the panel; states 1 to 4 hide it, and other
        // values do nothing.
        switch (state) {
            case 4: {
                DebugLog.debug(TAG, "onFreeWifiState -> wifi available!");
                hideWifiAuthLayout();
                break;
            }
            case 1: {
                DebugLog.debug(TAG, "onFreeWifiState -> wifi disable!");
                hideWifiAuthLayout();
                break;
            }
            case 3: {
                DebugLog.debug(TAG, "onFreeWifiState -> wifi mismatch!");
                hideWifiAuthLayout();
                break;
            }
            case 2: {
                DebugLog.debug(TAG, "onFreeWifiState -> wifi disactive!");
                hideWifiAuthLayout();
                break;
            }
            case 5: {
                DebugLog.debug(TAG, "onFreeWifiState -> wifi authable!");
                inflateWifiAuthLayout();
                PerfLogReporter.reportWifiShow();
                break;
            }
        }
    }

    private void inflateRecordGuildViewIfNeed() {
        // A non-null mRecordLayout marks the stub as already inflated; a ViewStub removes itself
        // when inflated, so inflating it a second time would throw.
        if (mRecordLayout != null) {
            return;
        }
        ((ViewStub) rootView.findViewById(R.id.vs_record_guild)).inflate();
        mRecordLayout = rootView.findViewById(R.id.record_layout);
        mRecordEnterView = rootView.findViewById(R.id.ivNavRecord);
        mRecordEnterView.setWrapClickLister(v -> {
            FeedTracker.trackRecordPop();
            recordWithPermission(activity);
        });
        // Every touch dispatched through the main content is forwarded to the slide controller
        // that moves mRecordLayout.
        TouchObservableLayout touchObservableLayout = rootView.findViewById(R.id.main_content);
        touchObservableLayout.addOnTouchDispatchListener(mOnTouchDispatchListener);
    }

    private ViewSlideController mViewHelper;

    /**
     * 录制
     *
     * @param activity
     */
    private void recordWithPermission(final Activity activity) {
        // Only MainActivity can request the permissions, so from any other host the tap does
        // nothing.
        if (!(activity instanceof MainActivity)) {
            return;
        }
        ((MainActivity) activity).requestPermission(new Permission.Callback() {
            @Override
            public void onAllGranted() {
                Navigation.openRecorder(getContext());
                // Opening the recorder while the guide is visible removes the guide and sets
                // KEY_RECORD_GUIDE, so the no-guide-seen branch can no longer bring it back.
                if (mLottieRecordGuide != null) {
                    mLottieRecordGuide.cancelAnimation();
                    mRecordLayout.removeView(mLottieRecordGuide);
                    mLottieRecordGuide = null;
                    SharedPrefsUtils.putBoolean(MainFeedFragment.KEY_RECORD_GUIDE, true);
                }
            }

            @Override
            public void onSomeDenied(List<String> deniedPermissions) {

            }
        });
    }

    private TouchObservableLayout.OnTouchDispatchListener mOnTouchDispatchListener = new TouchObservableLayout.OnTouchDispatchListener() {
        @Override
        public void onTouchDispatch(MotionEvent event) {
            // The slide controller is created on the first touch after the record layout exists,
            // and then reused.
            if (mViewHelper == null && mRecordLayout != null) {
                mViewHelper = new ViewSlideController(mRecordLayout);
            }
            if (mViewHelper != null) {
                mViewHelper.onTouchEvent(event);
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoWatchSuccessEventMainThread(VideoDataSyncEvent event) {
        // Only WATCH sync events count toward mViewCount.
        if (event.type == VideoDataSyncEvent.SyncType.WATCH) {
            mViewCount++;
            // The guide is considered only while the record button is visible, which requires a
            // logged-out user on a device whose codec is supported.
            if (mRecordEnterView != null && mRecordEnterView.getVisibility() == View.VISIBLE) {
                // 录制引导位的banner
                BannerPos.Banner banner = BannerPosModel.getInstance().getBanner(5);
                //1.没有点击过引导、没有发过视频且草稿箱里没有视频，或者有banner且其id与已点击过的banner id不同
                //2.并且已观看了足够数量的视频
                if ((!SharedPrefsUtils.getBoolean2(KEY_RECORD_GUIDE, false)
                        && SharedPrefsUtils.getInt2("key_video_nums", 0) == 0
                        && RecordDraftImpl.getInstance().getDrafts().isEmpty()
                        || banner != null && SharedPrefsUtils.getInt2(KEY_RECORD_GUIDE_BANNER_ID, 0) != banner.getId())
                        && mViewCount >= VIDEO_SEE_COUNT) {
                    // Example: if KEY_RECORD_GUIDE is already true but the stored banner id is 7
                    // and the current banner id is 9, the guide is created on the 20th counted
                    // watch.
                    createLottieVideoRecordGuide(banner);
                }
            }
        }
    }

    /**
     * 创建视频录制引导view
     * 首先判断是否有banner,如果有就先去判断之前是否下载过banner图片的文件
     * 如果下载过文件则用glide把图片设置到引导view上，如果没有下载过文件，则先用glide预加载，本次仍使用lottie
     * 如果没有banner就直接用lottie
     */
    private void createLottieVideoRecordGuide(BannerPos.Banner banner) {
        if (mLottieRecordGuide != null) {
            return;
        }
        // After the guide has been removed from the layout this lookup returns null, so the guide
        // appears at most once per layout.
        mLottieRecordGuide = rootView.findViewById(R.id.lottie_video_record);
        if (mLottieRecordGuide == null) {
            return;
        }
        mLottieRecordGuide.setOnClickListener(v -> {
            mLottieRecordGuide.cancelAnimation();
            mRecordLayout.removeView(mLottieRecordGuide);
            mLottieRecordGuide = null;
            // The banner id is stored only when the banner image was actually shown, so tapping
            // the Lottie fallback does not mark the banner as seen.
            if (showBanner && banner != null) {
                SharedPrefsUtils.putInt(KEY_RECORD_GUIDE_BANNER_ID, banner.getId());
            }
            SharedPrefsUtils.putBoolean(KEY_RECORD_GUIDE, true);
            Navigation.openRecorder(activity);
        });
        if (banner != null) {
            File file = ImageDiskCache.getCachedFile(activity, banner.getCoverUrl());
            // A zero-length cached file counts as missing.
            if (file != null && file.length() > 0) {
                showBanner = true;
            } else {
                Glide.with(activity)
                        .asBitmap().load(banner.getCoverUrl())
                        .preload();
                DebugLog.debug("createLottieVideoRecordGuide preload ");
            }
        }
        if (showBanner) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLottieRecordGuide.getLayoutParams();
            // The banner is shown at 198 by 108 dp instead of the Lottie view's layout size.
            params.height = ScreenUtils.dpToPx(108f);
            params.width = ScreenUtils.dpToPx(198f);
            mLottieRecordGuide.setLayoutParams(params);
            Glide.with(activity)
                    .asBitmap().load(banner.getCoverUrl())
                    .into(mLottieRecordGuide);
            // Moves the banner down 10 dp and back over 2000 ms, repeating indefinitely.
            ObjectAnimator animator = ObjectAnimator.ofFloat(mLottieRecordGuide, "translationY", 0f, ScreenUtils.dpToPx(10f), 0f);
            animator.setRepeatMode(ValueAnimator.RESTART);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setDuration(2000);
            animator.start();
        } else {
            mLottieRecordGuide.setImageAssetsFolder("images");
            // Arabic gets its own animation resource; all other languages share the default one.
            if (LanguageManager.getInstance().isArabic()) {
                mLottieRecordGuide.setAnimation(R.raw.video_record_guide_ar);
            } else {
                mLottieRecordGuide.setAnimation(R.raw.video_record_guide);
            }
            mLottieRecordGuide.setRepeatCount(ValueAnimator.INFINITE);
            mLottieRecordGuide.playAnimation();
        }
    }

    /**
     * Required by View.OnClickListener; clicks handled here do nothing.
     */
    @Override
    public void onClick(View v) {

    }
}
