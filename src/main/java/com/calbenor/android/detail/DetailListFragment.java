/*
 * Shows a vertical pager of video detail pages, built from a cached paged list chosen by the
 * launching intent's data type, or a single page in single-detail mode. onCreate reads the intent
 * into scenes, mModels and the opening index, then onCreateView hands these to
 * VerticalPagerAdapter and wires page-change handling, while mDataObserver rebuilds mModels when
 * the paged list changes. Each page selection triggers load-more or position reporting, hide/show
 * calls on the old and new pages, and an EventBus scroll event whose position is mapped back to
 * the source list. Playback events from each page return through IVideoDetailCallback and feed the
 * perf logger and a cover-preload task that runs on a HandlerThread started in onPageInit.
 */
package com.calbenor.android.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.android.base.perflog.DetailPerfLogger;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.base.play.VideoState;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.entity.event.RecyclerViewScrollEvent;
import com.calbenor.android.ui.ugc.feed.CoverImageUtils;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.android.ui.ugc.videodetail.GuideController;
import com.calbenor.android.ui.ugc.videodetail.PlayPerfTracker;
import com.calbenor.android.ui.ugc.videodetail.Scenes;
import com.calbenor.android.ui.ugc.videodetail.helper.InteractionViewCache;
import com.calbenor.android.ui.ugc.videodetail.fragment.VideoPlayDetailFragment;
import com.calbenor.android.ui.ugc.videodetail.stats.VideoDetailStatistics;
import com.calbenor.android.ui.widgets.CustomVerticalViewPager;
import com.calbenor.base.R;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.cache.ImageDiskCache;
import com.calbenor.base.util.log.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DetailListFragment extends BaseFragment implements IActivityCallback, IVideoDetailCallback {
    private VideoDetailViewCallback mDetailViewCallback;

    /**
     * Built from the intent extras in initArguments; stays null when the activity's intent or its
     * extras are missing.
     */
    private Scenes scenes = null;

    /**
     * Shared paged list from PageCacheManager for the current data type; null in single-detail
     * mode and for data types without a case in getPageData.
     */
    private PagedListPage mPageData;
    private VerticalPagerAdapter mPagerAdapter;
    private BaseLogInfo mSessionLogInfo;

    private CustomVerticalViewPager mViewPager;
    private DetailPerfLogger mDetailPagePerfLog;

    private GuideController mVideoDetailGuideManager;

    private HandlerThread mHandlerThread;
    private Handler mAsyncHandler;
    private IVideoModelUpdateListener mVideoModelUpdateListener;

    private static final String TAG = "Video-DetailListFragment";
    /**
     * Filtered copy of the page's items that the pager shows; indexes can differ from the page's
     * own list, which is why getRealPosition maps them back.
     */
    private List<Model> mModels;
    /**
     * Index the caller asked for in the unfiltered list; initModels counts the skipped operation
     * items that come before it.
     */
    private int mInitialVideoPosition = 0;
    /**
     * Previously selected page; the selection listener reads it for scroll direction and
     * onVideoLoadingFinished checks it against the buffered model.
     */
    private int lastPosition;
    /**
     * 86,400,000 ms; a preloaded message video saved longer ago than this, or with a timestamp not
     * in the past, is ignored.
     */
    private static final long ONE_DAY_IN_TS = 1000 * 60 * 60 * 24;

    /**
     * Pager start index, equal to the requested position minus the offset from initModels; for
     * example, position 5 with two operation items among indexes 0–4 opens page 3.
     */
    private int mSpecifyVideoPosition;
    private int mRefactorPosition;
    /**
     * True when the last selection moved to a higher index; decides whether cover preloading walks
     * forward or backward from the current page.
     */
    private boolean mLastPullUp = true;
    /**
     * Selects the source in getPageData, the filtering in initModels and the event type in
     * notifyOnPageSelected; 0 when the extra is absent.
     */
    private int dataType;


    /**
     * Set only for data types 2 and 3, and sent with their scroll events.
     */
    private String userId;

    /**
     * For data type 0, selecting any page within this many of the end requests more; with 10
     * pages, selecting index 7 or later calls loadMore.
     */
    private static final int LOAD_MORE_OFFSET_COUNT = 3;


    /**
     * The callbacks and perf logger are stored in fields rather than in the arguments bundle; the
     * code here checks them for null before use.
     */
    public static DetailListFragment newInstance(final VideoDetailViewCallback viewCallback,
                                                 final IVideoModelUpdateListener listener,
                                                 final DetailPerfLogger detailPagePerfLog) {
        DetailListFragment fragment = new DetailListFragment();
        fragment.mDetailPagePerfLog = detailPagePerfLog;
        fragment.mDetailViewCallback = viewCallback;
        fragment.mVideoModelUpdateListener = listener;
        return fragment;
    }

    @Override
    @CallSuper
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because initPageAdapter reads scenes, mModels and
        // mSpecifyVideoPosition.
        initArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(com.alibaba.vaka.video.R.layout.video_detail_list_layout, container, false);

        initPageAdapter(view);

        view.findViewById(com.alibaba.vaka.video.R.id.ivBack).setOnClickListener((v) -> {
            // The statistics call sits inside the try, so a null current page cannot stop the back
            // callback below.
            try {
                VideoDetailStatistics.clickExit(currentDetailFragment().getMGVideoInfo());
            } catch (Throwable ignored) {}

            if (mDetailViewCallback != null) {
                mDetailViewCallback.onClickBackBtn();
            }
        });

        if (mDetailPagePerfLog != null && mModels != null) {
            // The perf log receives the opening model only when that index lies inside mModels.
            if (mSpecifyVideoPosition < 0 || mSpecifyVideoPosition >= mModels.size()) {
                return view;
            }
            mDetailPagePerfLog.setModel(mModels.get(mSpecifyVideoPosition));
        }

        return view;
    }

    private void initPageAdapter(ViewGroup rootView) {
        mPagerAdapter = newFragmentStatePagerAdapter(VerticalPagerAdapter.class);
        // The adapter gets the same list object that mModels holds now; initModels later assigns a
        // new list, which reaches the adapter only through updateDataSet.
        mPagerAdapter.setParams(mModels, scenes, mSessionLogInfo);
        mPagerAdapter.setVideoCallback(this);
        mPagerAdapter.setViewActionCallback(mDetailViewCallback);
        mViewPager = (CustomVerticalViewPager) rootView.findViewById(com.alibaba.vaka.video.R.id.vertical_viewpager);
        mViewPager.setAdapter(mPagerAdapter);
        // This is set before the listener is attached, so the first page never reaches
        // onPageSelected and lastPosition starts at the opening page.
        mViewPager.setCurrentItem(mSpecifyVideoPosition);
        lastPosition = mViewPager.getCurrentItem();

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
                // nop
            }

            @Override
            public void onPageSelected(final int position) {
                // Compared before lastPosition is updated below, so it reflects the direction of
                // this swipe.
                boolean pullUp = position > lastPosition;
                mLastPullUp = pullUp;
                PlayPerfTracker.getInstance().clearClick();
                PlayPerfTracker.getInstance().markSlide();
                // When there is no page object, as in single-detail mode, everything below is
                // skipped, including the lastPosition update and the hide/show calls.
                if (mPageData != null) {
                    // Data type 0 drives paging from the distance to the end; every other type
                    // only reports the selected position to the page object.
                    if (dataType == 0) {
                        if ((position + LOAD_MORE_OFFSET_COUNT) >= mPagerAdapter.getCount()) {
                            mPageData.loadMore(false);
                        } else {
                            // When not near the end, the only step is an offline check that shows
                            // a network error toast.
                            if (!com.calbenor.base.util.crypto.NetworkUtil.isNetworkConnected()) {
                                ToastUtils.showShortToast(AppHolder.getContext(), R.string.g_network_error);
                            }
                        }
                    } else {
                        mPageData.onPositionSelected(position);
                    }

                    // Runs while lastPosition still holds the old index, so the adapter can hide
                    // the page being left.
                    mPagerAdapter.onPageSelected(position, lastPosition);
                    notifyOnPageSelected(position);
                    lastPosition = position;

                    if (mVideoDetailGuideManager != null) {
                        // Each slide applies the guide setting again until isDoubleLikeShown
                        // reports true.
                        if (!mVideoDetailGuideManager.isDoubleLikeShown()) {
                            mVideoDetailGuideManager.applyGuideSetting(5, true);
                        }
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
                // nop
            }
        });

        if (mPageData != null) {
            // Registered once the adapter exists, so refreshModels can push data to it; removed in
            // onDestroy.
            mPageData.addObserver(mDataObserver);
        }
    }

    private void initArguments() {
        // Reads the host activity's intent extras, not the fragment's own arguments.
        final Intent intent = getActivity().getIntent();
        if (intent == null) {
            return;
        }

        final Bundle arguments = intent.getExtras();
        if (arguments == null) {
            return;
        }

        dataType = arguments.getInt("data_type");
        mSessionLogInfo = arguments.getParcelable("log_info");
        scenes = new Scenes(arguments);

        // In single-detail mode no paged list is loaded and the adapter shows one page, whatever
        // mModels holds.
        if (scenes.isSingleDetailMode()) {
            // Do nothing
        } else {
            mInitialVideoPosition = arguments.getInt("position");
            mSpecifyVideoPosition = mInitialVideoPosition;

            mPageData = getPageData(arguments);
            if (mPageData != null) {
                mRefactorPosition = initModels();
                // Subtracting the removed-item offset keeps the opening page on the video that was
                // tapped.
                mSpecifyVideoPosition = mSpecifyVideoPosition - mRefactorPosition;
            }
        }

        String videoId = scenes.getVideoId();

        // When the scenes carry a video id, an entry is put at index 0, filled from a message
        // preload if one is stored for that id.
        if (!TextUtils.isEmpty(videoId)) {
            Entity preloadVideoInfo = null;
            boolean preloaded = false;
            try {
                // 使用预加载的消息中视频信息
                String preloadVideoId = RunTime.getValue("preload_msg_video_id");
                // The id must match ignoring case, and the saved time must be more than 0 and less
                // than one day ago.
                if (!TextUtils.isEmpty(preloadVideoId) && videoId.equalsIgnoreCase(preloadVideoId)) {
                    long savedTs = RunTime.getLong("preload_msg_video_info_ts");
                    long elapse = System.currentTimeMillis() - savedTs;
                    if (elapse > 0 && elapse < ONE_DAY_IN_TS) {
                        String preloadVideoInfoStr = RunTime.getValue("preload_msg_video_info");
                        preloadVideoInfo = JSON.parseObject(preloadVideoInfoStr, Entity.class);
                        preloaded = true;
                    }
                }
            } catch (Throwable ignored) { }

            // 清除状态
            if (preloaded) {
                // The stored values are cleared only after a read, so a preloaded entry is used
                // once.
                try {
                    RunTime.setValue("preload_msg_video_info", "");
                    RunTime.setLong("preload_msg_video_info_ts", 0);
                    RunTime.setValue("preload_msg_video_id", "");
                    DebugLog.debug(TAG, "Play preload message video:" + videoId);
                } catch (Throwable ignored) { }
            }

            if (mModels == null) {
                mModels = new ArrayList<>();
            }
            // Added even when no preload matched, with a null entity; onPlaceholderModelUpdate
            // later replaces entries whose entity is null.
            mModels.add(0, new Model(preloadVideoInfo));
        }
    }

    /**
     * Rebuilds mModels from the page's items and returns an offset for callers to subtract from
     * the requested position; returns 0 and leaves mModels unchanged when there is no page or no
     * item list.
     */
    private int initModels() {
        if (mPageData == null) {
            return 0;
        }

        List<Model> data = mPageData.getItems();
        if (data == null) {
            return 0;
        }

        mModels = new ArrayList<>(data.size());

        int refactorCount = 0;
        // For type 2, a leading DRAFT_VIDEO entry is dropped and counts as an offset of one.
        if (dataType == 2) {
            if (!data.isEmpty()) {
                mModels.addAll(data);
                if ("DRAFT_VIDEO".equals(data.get(0).getTemplateType())) {
                    mModels.remove(0);
                    refactorCount = 1;
                }
            }
        } else if (dataType == 0) {
            // For type 0, operation feed entries are skipped, and only those before
            // mInitialVideoPosition count; for items [video, OPERATION_FEED, video, video] and
            // requested index 3, the offset is 1 and the pager opens at 2 on the same video.
            for (int i = 0; i < data.size(); i++) {
                Model model = data.get(i);
                if ("OPERATION_FEED".equals(model.getTemplateType())) {
                    if (i < mInitialVideoPosition) {
                        refactorCount++;
                    }
                } else {
                    mModels.add(model);
                }
            }
        } else {
            mModels.addAll(data);
        }

        // Remove privacy video
        for (Iterator<Model> ite = mModels.iterator(); ite.hasNext();) {
            // Entries removed by this loop are not counted in the returned offset.
            Model model = ite.next();
            VideoDetail videoInfo = model.getVideoDetail();
            if (videoInfo == null) {
                ite.remove();
            } else {
                // The owner id is null when the model has no user detail.
                String friendUserId = model.getUserDetail() == null? null: model.getUserDetail().uid;
                if (VideoState.isPrivateState(videoInfo.getPrivateStatus()) && !CurrentUserUtils.isCurrentUserId(friendUserId)) {
                    ite.remove();
                }
            }
        }
        return refactorCount;
    }

    private PagedListPage getPageData(Bundle arguments) {
        // Types 2 and 3 also store userId for the scroll events; type 5 and any unlisted type
        // return null, leaving the fragment without a paged list.
        switch (dataType) {
            case 0:
                return PageCacheManager.getInstance().getFeedModel();
            case 1:
                return PageCacheManager.getInstance().getFollowModel();
            case 2:
                userId = arguments.getString("user_id");
                return PageCacheManager.getInstance().getCachedUserPage(userId);
            case 3:
                userId = arguments.getString("user_id");
                return PageCacheManager.getInstance().getOrCreateUserFollowPage(userId);
            case 4:
                String topicId = arguments.getString("hashtag_id");
                return PageCacheManager.getInstance().getOrCreateTopicPage(topicId);
            case 6:
                String musicId = arguments.getString("music_id");
                return PageCacheManager.getInstance().getOrCreateVideoListPage(musicId);
            default:
                return null;
        }
    }

    @Override
    public void onVideoDelete(String videoId) {
        // The id is only checked for emptiness; the list itself is not changed here.
        if (TextUtils.isEmpty(videoId)) {
            return;
        }

        int currentPos = mViewPager.getCurrentItem();

        // 滑动到底了
        if (currentPos >= mPagerAdapter.getCount() - 1) {
            return;
        }

        mViewPager.setCurrentItem(currentPos + 1, true);
    }

    @Override
    public void onModelUpdate(Model model) {
        if (mVideoModelUpdateListener != null) {
            mVideoModelUpdateListener.onVideoModelUpdate(model);
        }
    }

    @Override
    public void onPlaceholderModelUpdate(int modelPosition, Model model) {
        // Only fills a slot whose model or entity is null, so a loaded model is not overwritten;
        // out-of-range positions are ignored and the adapter is not notified.
        if (mModels == null) {
            return;
        }
        if (modelPosition < 0 || modelPosition >= mModels.size()) {
            return;
        }

        Model originModel = mModels.get(modelPosition);
        if (originModel == null || originModel.getEntity() == null) {
            mModels.set(modelPosition, model);
        }
    }

    @Override
    public void onVideoLoadingStart(MGVideoInfo videoInfo) {
        if (mDetailPagePerfLog != null) {
            mDetailPagePerfLog.markLoadStarted();
        }
    }

    @Override
    public void onVideoLoadingFinished(Model model) {
        if (model != null && model.getVideoDetail() != null) {
            DebugLog.debug(TAG, "视频缓冲结束,videoId:"+model.getVideoDetail().getId());
        }
        // 单实例模式不做以下逻辑
        if (scenes.isSingleDetailMode()) {
            return;
        }

        if (!com.calbenor.base.util.ActivityUtils.isActivityAlive(getActivity())) {
            return;
        }

        // Snapshot compared with the buffered model's index, so a video that finishes buffering
        // after the user slid away does not start preloading.
        int currentLastPosition = lastPosition;

        // 缓冲完成的不是当前播放视频
        if (currentLastPosition != mModels.indexOf(model)) {
            DebugLog.warn(TAG, "缓冲结束时视频已经滑走");
            return;
        }

        if (mAsyncHandler != null) {
            // mAsyncHandler exists only outside single-detail mode and after onPageInit; the task
            // copies mModels so the worker thread does not read the live list.
            mAsyncHandler.post(new CoverPreloadTask(this, currentLastPosition, mLastPullUp));
        }
    }

    @Override
    public void onVideoRenderingStart() {
        if (mDetailPagePerfLog != null) {
            mDetailPagePerfLog.markRenderStarted();
        }
    }

    @Override
    public void onVideoError(MGVideoInfo info, int what, int extra) {
        if (mDetailPagePerfLog != null) {
            mDetailPagePerfLog.setPlayInfo(info, what, extra);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // For the popular feed, installs a loader interceptor that adds a col value and the newbie
        // flag to each request's params.
        if (mPageData instanceof com.calbenor.android.ui.ugc.feed.PopularFeedPage) {
            mPageData.getLoader().setInterceptor((request, params) -> {
                params.put("col", "detail");
                params.put("isNewUser", String.valueOf(com.calbenor.android.manager.NewbieManager.getInstance().isNewbie()));
                return request;
            });
        }
    }

    public void onDoubleTap(MotionEvent e) {
        if (e == null) {
            return;
        }
        VideoPlayDetailFragment fragment = currentDetailFragment();
        if (fragment != null) {
            // Passes raw screen coordinates to the page shown now.
            fragment.onVideoContainerDoubleTap(e.getRawX(), e.getRawY());
        }
    }

    @Override
    protected void onPageInit() {
        super.onPageInit();
        // 单实例不做以下操作
        if (!scenes.isSingleDetailMode()) {
            mHandlerThread = new HandlerThread("VideoDetailAsync");
            mHandlerThread.start();
            mAsyncHandler = new Handler(mHandlerThread.getLooper());
        }
        PlayPerfTracker.getInstance().clearSlide();

        mVideoDetailGuideManager = new GuideController();

    }

    public Model getCurrentModel() {
        // In single-detail mode the page fragment supplies the model; otherwise mModels is indexed
        // by pager position, and null is returned when out of range.
        if (scenes.isSingleDetailMode()) {
            return currentDetailFragment().getModel();
        } else if (mModels != null) {
            int index = mViewPager.getCurrentItem();
            if (index >= 0 && index < mModels.size()) {
                return mModels.get(index);
            }
        }
        return null;
    }

    public VideoPlayDetailFragment currentDetailFragment() {
        if (mViewPager == null) {
            return null;
        }
        int currentPosition = mViewPager.getCurrentItem();
        if (currentPosition < 0) {
            return null;
        }
        VideoPlayDetailFragment detailFragment = null;
        if (mPagerAdapter != null) {
            // Reads the adapter's held fragments, so this is null when the page at this index has
            // not been created yet.
            Fragment fragment = mPagerAdapter.getItemFromList(currentPosition);
            if (fragment instanceof VideoPlayDetailFragment) {
                detailFragment = (VideoPlayDetailFragment) fragment;
            }
        }
        return detailFragment;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        KeyboardUtils.hideSoftInputForActivity(getActivity());
        if (mPageData != null) {
            // Removing the observer stops later page updates from rebuilding this fragment's
            // models.
            mPageData.removeObserver(mDataObserver);
        }
        if (mHandlerThread != null) {
            // Quitting the thread drops preload tasks still queued on it.
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        if (mDetailPagePerfLog != null) {
            mDetailPagePerfLog.reportExit();
        }
        PlayPerfTracker.getInstance().clearClick();
        InteractionViewCache.clear(getActivity());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        VideoPlayDetailFragment fragment = currentDetailFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public boolean onBackPressed() {
        VideoPlayDetailFragment fragment = currentDetailFragment();
        if (fragment != null) {
            return fragment.onBackPressed();
        }
        return false;
    }

    /**
     * Posts a scroll event typed by dataType, with the position converted to the page object's
     * list; types 4 and 6 post nothing.
     */
    private void notifyOnPageSelected(int position) {
        if (!scenes.isSingleDetailMode()) {
            position = getRealPosition(position);
            switch (dataType) {
                case 0:
                    EventBus.getDefault().post(new RecyclerViewScrollEvent.Feed(position));
                    break;
                case 1:
                    EventBus.getDefault().post(new RecyclerViewScrollEvent.Follow(position));
                    break;
                case 2:
                    EventBus.getDefault().post(new RecyclerViewScrollEvent.UserNew(userId, position));
                    break;
                case 3:
                    EventBus.getDefault().post(new RecyclerViewScrollEvent.UserLike(userId, position));
                    break;
            }
        }
    }

    /**
     * Maps a pager index to the page list's index by model identity; if the feed had an operation
     * item at 1, pager index 2 holds the page's item 3. Falls back to the pager index when the
     * model is not found.
     */
    private int getRealPosition(int modelPosition) {
        if (mModels == null || modelPosition >= mModels.size()) {
            return modelPosition;
        }

        Model model = mModels.get(modelPosition);
        if (model == null || mPageData == null) {
            return modelPosition;
        }

        int uiPosition = mPageData.indexOf(model);
        return uiPosition >= 0 ? uiPosition : modelPosition;
    }

    /**
     * Runs on the worker thread, holding the fragment weakly and a copy of its models taken at
     * creation.
     */
    private static class CoverPreloadTask implements Runnable {
        private WeakReference<DetailListFragment> fragmentRef;
        private List<Model> models;
        private int position;
        private boolean pullUp;

        public CoverPreloadTask(DetailListFragment fragment, int position, boolean pullUp) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.models = new ArrayList<>(fragment.mModels);
            this.position = position;
            this.pullUp = pullUp;
        }

        @Override
        public void run() {
            Activity activity = fragmentRef.get().getActivity();
            if (!com.calbenor.base.util.ActivityUtils.isActivityAlive(activity)) {
                return;
            }

            // Neighbour in the swipe direction: from 5, a swipe up gives 6 and a swipe down gives
            // 4.
            int startIndex = pullUp ? position + 1 : position - 1;
            if (startIndex >= 0 && startIndex < models.size()) {
                com.calbenor.android.ui.ugc.UgcUtils.preloadFirstN(startIndex, models, 1);
            }

            // 开始预加载封面
            int maxPreload = RunTime.getInt("preload_first_frame_cover_num", 4);
            List<String> covers = collectCoverUrls(startIndex, maxPreload, models, pullUp);
            if (covers == null) {
                return;
            }
            // The Glide requests are posted to the app handler instead of being made on the worker
            // thread, and the activity is checked again there.
            AppHolder.getHandler().post(() -> preloadCovers(activity, covers));
        }

        private static void preloadCovers(Activity activity, List<String> covers) {
            if (!com.calbenor.base.util.ActivityUtils.isActivityAlive(activity)) {
                return;
            }
            for (String url : covers) {
                Glide.with(activity).asBitmap().load(url).preload();
            }
        }

        /**
         * Walks up to count entries from start in the swipe direction, stopping at either end of
         * the list; with start 6, count 4 and pullUp it visits 6–9. Empty URLs and those already
         * in the disk cache are skipped, and a start of -1 or size gives an empty list.
         */
        private List<String> collectCoverUrls(int start, int count, List<Model> models, boolean pullUp) {
            List<String> covers = new ArrayList<>();
            if (models == null) {
                return covers;
            }
            for (int i = start; i < models.size() && i >= 0 && Math.abs(i - start) < count; i += pullUp ? 1 : -1) {
                String url = CoverImageUtils.getFirstFrameOrRemoteCover(models.get(i));
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                if (ImageDiskCache.getCachedFile(AppHolder.getApplication(), url) == null) {
                    covers.add(url);
                }
            }
            return covers;
        }
    }

    /**
     * A finished load rebuilds mModels and pushes it to the adapter; inserts and removals only
     * rebuild mModels, and the adapter keeps its earlier list until the next refreshModels. The
     * offset returned by initModels is not used here.
     */
    private final DataObserver mDataObserver = new DataObserver() {
        private void refreshModels() {
            initModels();
            if (mPagerAdapter != null) {
                mPagerAdapter.updateDataSet(mModels);
            }
        }

        @Override
        protected void onLoadFinished(DataObserver.PageRequest request) {
            super.onLoadFinished(request);
            refreshModels();
        }

        @Override
        protected void onItemChanged(final int position) {
            super.onItemChanged(position);
            if (mPagerAdapter != null) {
                mPagerAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onItemInserted(final int position) {
            super.onItemInserted(position);
            initModels();
        }

        @Override
        protected void onItemRemoved(final int position) {
            super.onItemRemoved(position);
            initModels();
        }

        @Override
        protected void onLoadFailed(final DataObserver.PageRequest request) {
            super.onLoadFailed(request);
            // The failure toast shows only when the device is offline.
            if (!com.calbenor.base.util.crypto.NetworkUtil.isNetworkConnected()) {
                Toast.makeText(getActivity(), R.string.g_network_error, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
