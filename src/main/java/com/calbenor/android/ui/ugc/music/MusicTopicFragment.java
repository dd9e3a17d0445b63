/*
 * Shows one music topic page: the music's cover, title, singer and counts above a three-column
 * grid of videos, with controls to preview the music, favorite it, share it and open the recorder
 * with it. The music id from the arguments selects a cached page controller whose load callbacks
 * switch between loading, success and error views and, on refresh, refill the header. Preview,
 * favoriting and recording go through activity-scoped view models. One-shot LiveData observers are
 * kept in fields so a repeated click does not register twice and so they can detach once their
 * status arrives. The upload, page-data and refresh listeners attached during view creation are
 * detached in onDestroy.
 */
package com.calbenor.android.ui.ugc.music;

import android.app.Dialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.ali.android.record.analytics.MusicLogInfo;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.ali.android.record.bridge.upload.inter.UploadObserverAdapter;
import com.ali.android.record.music.MusicDownloadViewModel;
import com.ali.android.record.music.favorites.BGMFavoritesViewModel;
import com.ali.android.record.music.favorites.FavoriteToast;
import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.calbenor.android.adapter.PlaceholderViewHolder;
import com.calbenor.android.base.basefragment.expose.ExposeTracker;
import com.calbenor.android.base.basefragment.model.detail.UserDetail;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.base.basefragment.page.MusicPageController;
import com.calbenor.android.base.basefragment.recyclerview.DefaultLoadingMore;
import com.calbenor.android.base.basefragment.recyclerview.HeaderFooterHelper;
import com.calbenor.android.base.basefragment.recyclerview.PageAdapter;
import com.calbenor.android.base.smartrefreshlayout.SmartRefreshLayout;
import com.calbenor.android.base.smartrefreshlayout.api.RefreshLayout;
import com.calbenor.android.base.smartrefreshlayout.listener.SimpleMultiPurposeListener;
import com.calbenor.android.base.smartrefreshlayout.tudourefreshview.MaGeRefreshView;
import com.calbenor.android.core.manager.DialogManager;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.PageCacheManager;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.music.MusicTopic;
import com.calbenor.android.manager.share.ShareApi;
import com.calbenor.android.ui.decoration.FeedItemSpacing;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.topic.anim.TopicAnimations;
import com.calbenor.android.ui.widgets.ScrollableHelper;
import com.calbenor.android.ui.widgets.ScrollableLayout;
import com.calbenor.android.ui.widgets.uploadheader.UGCUploadingHeader;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.media.PlayerController;
import com.calbenor.base.task.FrequencyTaskController;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.widget.loading.LoadingView;

/**
 * Acts as the single click listener for the back, cover, share, record and favorite views, and as
 * the ScrollableLayout's container so that layout can reach the video grid.
 */
public class MusicTopicFragment extends BaseFragment
        implements View.OnClickListener, ScrollableHelper.ScrollableContainer {

    private static final String TAG = "MusicTopicFragment";
    /**
     * These three load states are read only by updateContentViews, and any other value leaves the
     * views unchanged.
     */
    private static final int STATE_LOADING = 1;
    private static final int STATE_SUCCESS = 2;
    private static final int STATE_ERROR = 3;
    /**
     * Number of columns in the video grid.
     */
    private static final int GRID_SPAN_COUNT = 3;
    private ViewGroup mViewRoot;
    private ImageView mIvBack;
    private TextView mVwError;
    private FrameLayout mCoverLayout;
    private ImageView mIvCover;
    private TextView mTvTitle;
    private TextView mTvAuthor;
    private View mVwRecord;
    private LoadingView mVwLoading;
    private ViewGroup mFlContent;
    private TextView mTvVideoAndLikeNum;
    private ScrollableLayout mScrollLayout;
    private RecyclerView mRecyclerView;
    private SmartRefreshLayout mRefreshLayout;
    private MaGeRefreshView mHeaderView;
    private UGCUploadingHeader mUploadingHeader;
    private DefaultLoadingMore mFooterView;
    private ImageSwitcher mIvFavorite;
    private ImageSwitcher mIvMusicPlay;
    private TopicAnimations mAnimatorHelper;

    /**
     * Set only by updateContentData, and only once a topic with a non-null musicDetail arrives;
     * until then it is null, which clickShare, clickRecord and the favorite observer check before
     * using it.
     */
    private MusicTopic mMusicTopic;

    private BGMFavoritesViewModel mFavoriteViewModel;
    private MusicDownloadViewModel mDownloadViewModel;

    private PlayerController mMusicPlayer;

    private MusicPageController mPageData;
    private PageAdapter mListAdapter;
    private HeaderFooterHelper mHeaderFooterHelper;
    private Dialog mLoadDialog;

    /**
     * Previous vertical offset from the scroll listener, used to tell the direction of each scroll
     * step.
     */
    private int mLastScrollY;
    /**
     * Starts false, so a first call with false returns early and only the first call with true
     * plays an animation.
     */
    private boolean mShowRecordView;
    /**
     * Mirrors the favorite icon being shown; written only by updateFavoriteButton, so during a
     * pending toggle it can differ from the music's stored favorite flag.
     */
    private boolean mCurrentIsFavorite;
    private BaseLogInfo mSessionLogInfo;
    /**
     * Created on the first favorite click and cleared when a favorite result for this music
     * arrives, so the next click after a result builds a new controller.
     */
    private FrequencyTaskController mUpdateFavoriteTaskController;

    /**
     * Read from the "id" argument; keys the page cache and is sent as the music_id log parameter.
     */
    private String mMusicId;

    /**
     * Reloads the grid whenever an upload finishes, passing false as the initial load in bindData
     * does.
     */
    private UploadObserverAdapter mUploadObserver = new UploadObserverAdapter() {
        @Override
        public void onFinished(UploadBean uploadBean) {
            // UploadManager is a shared singleton and can report after this page's activity is
            // gone, so the reload is skipped then.
            if (ActivityUtils.isActivityAlive(getContext()) && mPageData != null) {
                mPageData.refresh(false);
            }
        }
    };

    private DataObserver mDataObserver = new DataObserver() {

        @Override
        protected void onLoadStarted(PageRequest request) {
            // The full-screen loading state is shown only when there is no controller or the
            // controller can refresh; loads started while canRefresh is false leave the current
            // content visible.
            if (mPageData == null || mPageData.canRefresh()) {
                updateContentViews(STATE_LOADING);
            }
        }

        @Override
        protected void onLoadFinished(PageRequest request) {
            if (!ActivityUtils.isActivityAlive(getActivity())) {
                return;
            }
            if (mPageData != null && mPageData.getTopic() != null) {
                MusicTopic topic = mPageData.getTopic();

                // Only refresh loads rewrite the header, so later loads of more videos do not
                // reset the title, cover or favorite icon.
                if (isRefreshOperate(request)) {
                    processMusicInfo(topic);
                    updateContentData(topic);
                }

                // Success is shown only when the controller holds a topic; with a null topic the
                // views stay in their previous state.
                updateContentViews(STATE_SUCCESS);
            }
        }

        @Override
        protected void onLoadFailed(PageRequest request) {
            updateContentViews(STATE_ERROR);
        }
    };

    private ScrollableLayout.OnScrollListener mOnScrollListener = new ScrollableLayout.OnScrollListener() {
        @Override
        public void onScroll(int currentY, int maxY) {
            // Offset growing hides the record button and offset shrinking shows it; an equal
            // offset changes nothing. For example 120 then 180 hides it, and 180 then 150 shows it
            // again.
            if (mLastScrollY < currentY) {
                showRecordView(false);
            } else if (mLastScrollY > currentY) {
                showRecordView(true);
            }
            mLastScrollY = currentY;
        }
    };

    private SimpleMultiPurposeListener mRefreshListener = new SimpleMultiPurposeListener() {
        @Override
        public void onRefresh(RefreshLayout refreshLayout) {
            // Pull-to-refresh passes true, unlike the initial load and the upload callback, which
            // pass false.
            if (mPageData != null) {
                mPageData.refresh(true);
            }
        }
    };

    /**
     * The arguments should hold the music "id" and may hold a "log_info" parcelable; without "id"
     * bindData returns early and nothing loads.
     */
    public static MusicTopicFragment newInstance(Bundle args){
        MusicTopicFragment fragment = new MusicTopicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates without attaching to the container, then runs the setup steps in a fixed order:
     * views must be found before listeners and initView use them, and initView creates
     * mListAdapter, which bindData binds to the page data.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mViewRoot = (ViewGroup) inflater.inflate(R.layout.music_topic_layout, container, false);
        findViewByIds();
        initListeners();
        initView();
        bindData();
        return mViewRoot;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        checkPageState(true);
    }

    /**
     * Logs the page start with the music id, starts exposure tracking on the grid, starts the
     * music download, and listens for favorite results only while the page is visible.
     * ensureFavoriteUpdateResult returns the same observer each time, and LiveData ignores a
     * repeat observe of the same observer with the same owner.
     */
    @Override
    public void onPageShow() {
        super.onPageShow();
        PvLogInfo pvLogInfo = new PvLogInfo();
        pvLogInfo.setPage("bgm_home");
        pvLogInfo.putParam("music_id", mMusicId);
        LogDispatcher.logPageStart(pvLogInfo);
        ExposeTracker.getInstance().bind(mRecyclerView, mListAdapter);
        ExposeTracker.getInstance().start();
        setCurrentMusicToDownloadViewModel();
        getFavoriteViewModel().canLoad().observe(this, ensureFavoriteUpdateResult());
    }

    /**
     * Needs the topic and its musicDetail; called from onPageShow, from bindData for a cached
     * topic and from processMusicInfo after a refresh, so the download starts as soon as the music
     * url and path are known.
     */
    private void setCurrentMusicToDownloadViewModel() {
        if (mPageData != null && mPageData.getTopic() != null && mPageData.getTopic().musicDetail != null) {
            MusicInfo musicInfo = mPageData.getTopic().musicDetail;
            getMusicDownloadViewModel().startDownload(musicInfo.url, musicInfo.path);
        }
    }

    /**
     * Mirrors onPageShow: ends the page log and exposure tracking, pauses any preview and resets
     * the icon to play so the icon matches the paused player when the page returns.
     */
    @Override
    public void onPageHide() {
        super.onPageHide();
        PvLogInfo pvLogInfo = new PvLogInfo();
        pvLogInfo.setPage("bgm_home");
        pvLogInfo.putParam("music_id", mMusicId);
        LogDispatcher.logPageEnd(pvLogInfo);
        ExposeTracker.getInstance().stop();
        if (mMusicPlayer != null && mMusicPlayer.isPlaying()) {
            mMusicPlayer.pause();
        }
        if (mIvMusicPlay != null) {
            mIvMusicPlay.setImageResource(com.ali.android.R.drawable.ugc_icon_play_music);
        }
        // The favorite observer exists only after a page show has created it, so removal is
        // skipped before then.
        if (mObserverForFavoriteUpdateResult != null) {
            getFavoriteViewModel().canLoad().removeObserver(mObserverForFavoriteUpdateResult);
        }
    }

    /**
     * Sends a second page-view event through MusicLogInfo, only when that logger is enabled.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (MusicLogInfo.isEnabled()) {
            MusicLogInfo.logPageView("bgm_home");
        }
    }

    /**
     * Looks up every view the fragment keeps; the title view comes from the record library's
     * resources rather than the app's.
     */
    private void findViewByIds(){
        mIvBack = mViewRoot.findViewById(R.id.iv_back);
        mVwError = mViewRoot.findViewById(R.id.tv_error);
        mIvCover = mViewRoot.findViewById(R.id.iv_cover);
        mTvTitle = mViewRoot.findViewById(com.ali.android.R.id.tv_title);
        mTvAuthor = mViewRoot.findViewById(R.id.tv_author);
        mVwRecord = mViewRoot.findViewById(R.id.btn_record);
        mVwLoading = mViewRoot.findViewById(R.id.vw_loading);
        mFlContent = mViewRoot.findViewById(R.id.ll_content);
        mTvVideoAndLikeNum = mViewRoot.findViewById(R.id.tv_video_and_like_num);
        mScrollLayout = mViewRoot.findViewById(R.id.sl_content);
        mRecyclerView = mViewRoot.findViewById(R.id.recycler_view);
        mRefreshLayout = mViewRoot.findViewById(R.id.refresh_layout);
        mUploadingHeader = mViewRoot.findViewById(R.id.ll_uploading);
        mIvFavorite = mViewRoot.findViewById(R.id.iv_favorite);
        mIvMusicPlay = mViewRoot.findViewById(R.id.iv_music_play);
        mCoverLayout = mViewRoot.findViewById(R.id.fl_cover);
    }

    /**
     * All five clickable views share onClick. The scroll listener is set only when the codec is
     * supported, the same condition under which the record button is shown. The upload observer
     * added here is removed in onDestroy.
     */
    private void initListeners(){
        mCoverLayout.setOnClickListener(this);
        mIvFavorite.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
        mVwRecord.setOnClickListener(this);
        mViewRoot.findViewById(R.id.iv_share).setOnClickListener(this);

        mRefreshLayout.setOnMultiPurposeListener(mRefreshListener);

        if (UgcUtils.isCodecSupported()) {
            mScrollLayout.setOnScrollListener(mOnScrollListener);
        }

        mScrollLayout.getHelper().setScrollableContainer(this);

        UploadManager.getInstance().addObserver(mUploadObserver);
    }

    private void initView(){
        // The record button stays hidden on devices without codec support; updateContentViews
        // applies the same rule on success.
        mVwRecord.setVisibility(UgcUtils.isCodecSupported() ? View.VISIBLE : View.GONE);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), GRID_SPAN_COUNT));
        mRecyclerView.addItemDecoration(FeedItemSpacing.createDividerSpacing());
        mRecyclerView.setHasFixedSize(true);

        mHeaderView = new MaGeRefreshView(getContext(), mRefreshLayout);
        mRefreshLayout.setRefreshHeader(mHeaderView);
        mRefreshLayout.setEnableOverScrollBounce(false);
        mRefreshLayout.setHeaderHeight(60f);

        mListAdapter = new PageAdapter();
        // HeaderFooterHelper wraps mListAdapter to add the loading-more footer; the RecyclerView
        // is given the wrapper's adapter, not mListAdapter.
        mHeaderFooterHelper = new HeaderFooterHelper<>(mListAdapter, PlaceholderViewHolder::new);

        mFooterView = new DefaultLoadingMore(getContext());
        mFooterView.setLayoutParams(new RecyclerView.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mHeaderFooterHelper.setFooterView(mFooterView);

        mRecyclerView.setAdapter(mHeaderFooterHelper.getAdapter());

        mAnimatorHelper = new TopicAnimations();
        // Both image switchers are prepared here, before bindData and the click handlers set
        // images on them.
        ViewUtils.setupImageSwitcher(mIvFavorite);
        ViewUtils.setupImageSwitcher(mIvMusicPlay);
    }

    /**
     * Leaves exactly one of content, loading and error visible, and shows the record button only
     * on success with codec support.
     */
    private void updateContentViews(int loadState){
        if (loadState == STATE_LOADING){
            mFlContent.setVisibility(View.GONE);
            mVwLoading.setVisibility(View.VISIBLE);
            mVwRecord.setVisibility(View.GONE);
            mVwError.setVisibility(View.GONE);
        } else if (loadState == STATE_SUCCESS){
            mFlContent.setVisibility(View.VISIBLE);
            mVwLoading.setVisibility(View.GONE);
            mVwRecord.setVisibility(UgcUtils.isCodecSupported() ? View.VISIBLE : View.GONE);
            mVwError.setVisibility(View.GONE);
        } else if (loadState == STATE_ERROR){
            mFlContent.setVisibility(View.GONE);
            mVwLoading.setVisibility(View.GONE);
            mVwRecord.setVisibility(View.GONE);
            mVwError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Detaches every listener and observer attached during setup, releases the adapter and preview
     * player, then calls super last. mMusicPlayer is nulled so no later path reuses the released
     * player.
     */
    @Override
    public void onDestroy() {
        if (mUploadObserver != null) {
            UploadManager.getInstance().removeObserver(mUploadObserver);
        }

        if (null != mUploadingHeader) {
            mUploadingHeader.unregisterUploadObserver();
        }

        if(mPageData != null){
            // The page controller comes from PageCacheManager and may outlive this fragment, so
            // the observer is removed to stop callbacks into a destroyed fragment.
            mPageData.removeObserver(mDataObserver);
        }

        if (null != mListAdapter) {
            mListAdapter.release();
        }

        if(null != mRefreshLayout){
            mRefreshLayout.setOnMultiPurposeListener(null);
        }

        if (mMusicPlayer != null) {
            mMusicPlayer.release();
            mMusicPlayer = null;
        }

        // ExposeTracker is a singleton, so it is released as well as stopped.
        ExposeTracker.getInstance().release();

        super.onDestroy();
    }

    /**
     * A null request counts as not a refresh.
     */
    private boolean isRefreshOperate(DataObserver.PageRequest request){
        return request != null && request.operate == DataObserver.Operate.REFRESH;
    }

    /**
     * Returns early without an "id" argument, leaving mPageData null, which every later user of
     * mPageData checks.
     */
    private void bindData(){
        Bundle bundle = getArguments();
        if (bundle == null || !bundle.containsKey("id")){
            return;
        }
        mMusicId = bundle.getString("id");
        mSessionLogInfo = bundle.getParcelable("log_info");

        // The controller is cached per music id, so reopening the same music may find a page that
        // already holds data.
        mPageData = PageCacheManager.getInstance().getOrCreateVideoListPage(mMusicId);

        mPageData.addObserver(mDataObserver);
        mListAdapter.bindPage(mPageData);

        // If the controller can refresh, a load starts and onLoadFinished fills the header;
        // otherwise the cached topic is shown right away and the download is started here, since
        // this method starts no load.
        if (mPageData.canRefresh()){
            updateContentViews(STATE_LOADING);
            mPageData.refresh(false);
        }else {
            updateContentViews(STATE_SUCCESS);
            // updateContentData accepts a null topic and then changes nothing.
            updateContentData(mPageData.getTopic());
            setCurrentMusicToDownloadViewModel();
        }

        mIvMusicPlay.setImageResource(com.ali.android.R.drawable.ugc_icon_play_music);
    }

    /**
     * The only writer of mCurrentIsFavorite, keeping the flag, icon and round background in step.
     */
    private void updateFavoriteButton(boolean isFavorite) {
        mCurrentIsFavorite = isFavorite;
        mIvFavorite.setImageResource(isFavorite ? R.drawable.favorite_on : R.drawable.favorite_off);
        mIvFavorite.setBackgroundResource(isFavorite ? R.drawable.bg_favorite_on_round : R.drawable.bg_favorite_off_round);
    }

    /**
     * Returns without change when the topic or its musicDetail is null. An empty title falls back
     * to the original_sound string formatted with the singer; on refresh processMusicInfo runs
     * first and may already have filled the title from the uploader's name.
     */
    public void updateContentData(MusicTopic musicTopic){
        if (musicTopic == null || musicTopic.musicDetail == null) return;
        MusicInfo musicInfo = musicTopic.musicDetail;
        if (null == musicInfo) return;

        mMusicTopic = musicTopic;

        String title = !TextUtils.isEmpty(musicInfo.title) ? musicInfo.title
                : getString(com.calbenor.base.R.string.original_sound, musicInfo.singer);

        mTvTitle.setText(title);
        mTvAuthor.setText(musicInfo.singer);

        // The cover is loaded only for a non-empty poster, cropped with 6 dp rounded corners;
        // otherwise the previous image stays.
        if (!TextUtils.isEmpty(musicInfo.poster)) {
            Glide.with(this)
                    .asBitmap()
                    .apply(new RequestOptions()
                            .centerCrop()
                            .transform(new RoundedCorners(ScreenUtils.dpToPx(6.0f)))
                            .placeholder(R.drawable.music_topic_def_cover)
                    ).load(musicInfo.poster)
                    .into(mIvCover);
        }

        updateFavoriteButton(musicInfo.isFavorite());

        // Shown as the formatted video count, a slash, then the formatted like count, so
        // totalVideo 12 and totalLike 340 give the two strings for 12 and 340 joined by "/".
        String likeNum = getString(com.calbenor.base.R.string.music_topic_like_num, String.valueOf(musicTopic.totalLike));
        String videoNum = getString(com.calbenor.base.R.string.music_topic_video_num, String.valueOf(musicTopic.totalVideo));
        mTvVideoAndLikeNum.setText(videoNum + "/" + likeNum);
    }

    /**
     * Repeated calls with the same value return early so a running show or hide animation is not
     * restarted on every scroll step.
     */
    public void showRecordView(boolean isShow) {

        if (mShowRecordView == isShow) {
            return;
        }

        mShowRecordView = isShow;

        if (mShowRecordView) {
            mAnimatorHelper.showRecordView(mVwRecord);
        } else {
            mAnimatorHelper.hideRecordView(mVwRecord);
        }
    }

    /**
     * Dispatches by view id; ids other than the five registered in initListeners do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                clickBack();
                break;
            case R.id.fl_cover:
                clickCover();
                break;
            case R.id.iv_share:
                clickShare();
                break;
            case R.id.btn_record:
                clickRecord();
                break;
            case R.id.iv_favorite:
                clickFavorite();
                break;
            default:
                break;
        }
    }

    private void clickBack() {
        getActivity().onBackPressed();
    }

    /**
     * Non-null while a preview is waiting on the download status; clickCover uses it to tell a
     * pending preview from none.
     */
    private Observer<Integer> mObserverForPlayMusic;
    private Observer<Integer> ensureObserverForPlayMusic() {
        if (mObserverForPlayMusic == null) {
            mObserverForPlayMusic = new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable Integer status) {
                    handlePlayState(status);
                }

                // Value 1 unsubscribes, shows the pause icon and, if no player exists, creates one
                // and loads the local file, adding a completion listener only when the load
                // succeeds. Values 2 and 3 only switch the icon, and the observer stays
                // registered.
                private void handlePlayState(@Nullable Integer status) {
                    switch (status) {
                        case 1:
                            getMusicDownloadViewModel().getStatus().removeObserver(this);
                            mIvMusicPlay.setImageResource(com.ali.android.R.drawable.ugc_icon_pause_music);
                            if (mMusicPlayer == null) {
                                mMusicPlayer = new PlayerController();
                                // The local file could not be loaded, so drop it
                                if (!mMusicPlayer.load(mMusicTopic.musicDetail.path)) {
                                    getMusicDownloadViewModel().deleteDownloaded(mMusicTopic.musicDetail.path);
                                } else {
                                    mMusicPlayer.setOnCompletionListener(this::resetPlayIcon);
                                }
                            }
                            // Clearing the field after it detached lets clickCover register a
                            // fresh observer if it ever has no player again.
                            mObserverForPlayMusic = null;
                            break;
                        case 2:
                            mIvMusicPlay.setImageResource(com.ali.android.R.drawable.ugc_icon_play_music);
                            break;
                        case 3:
                            mIvMusicPlay.setImageResource(com.ali.android.R.drawable.ugc_icon_pause_music);
                            break;
                        default:
                            break;
                    }
                }

                // Matches MediaPlayer's completion callback, so the icon returns to play when the
                // preview ends.
                private void resetPlayIcon(MediaPlayer mp) {
                    mIvMusicPlay.setImageResource(com.ali.android.R.drawable.ugc_icon_play_music);
                }

            };
        }
        return mObserverForPlayMusic;
    }

    /**
     * Watches download progress only to detach once it reaches 100; no progress is shown on
     * screen.
     */
    private Observer<Integer> mObserverForUpdateProgress;
    private Observer<Integer> ensureObserverForUpdateProgress() {
        if (mObserverForUpdateProgress == null) {
            mObserverForUpdateProgress = new Observer<Integer>() {
                @Override
                public void onChanged(@Nullable Integer progress) {
                    handleProgress(progress);
                }

                // A null value is ignored, and only 100 has an effect.
                public void handleProgress(@Nullable Integer progress) {
                    if (progress == null) {
                        return;
                    }

                    switch (progress){
                        case 100:
                        getMusicDownloadViewModel().getProgress().removeObserver(this);
                        break;
                    }
                }
            };
        }
        return mObserverForUpdateProgress;
    }

    /**
     * Three paths: with a player it toggles playback and sets the icon from the returned state;
     * with no player and no pending observer it subscribes to the download status; with a pending
     * observer it cancels by unsubscribing and resetting the icon. The progress observer is
     * registered only while its field is null, and the field is not cleared when it detaches, so
     * it is registered at most once.
     */
    private void clickCover() {
        if (mMusicPlayer != null) {
            boolean isPlaying = mMusicPlayer.togglePlay();
            mIvMusicPlay.setImageResource(isPlaying ? com.ali.android.R.drawable.ugc_icon_pause_music : com.ali.android.R.drawable.ugc_icon_play_music);
            return;
        }

        if (mObserverForPlayMusic == null) {
            getMusicDownloadViewModel().getStatus().observe(this, ensureObserverForPlayMusic());
        } else {
            getMusicDownloadViewModel().getStatus().removeObserver(mObserverForPlayMusic);
            mObserverForPlayMusic = null;
            mIvMusicPlay.setImageResource(com.ali.android.R.drawable.ugc_icon_play_music);
        }

        if (mObserverForUpdateProgress == null) {
            getMusicDownloadViewModel().getProgress().observe(this, ensureObserverForUpdateProgress());
        }
    }

    /**
     * The favorites view model is activity-scoped and shared, so results for other music ids are
     * ignored. A matching result copies the favorite flag into the topic, clears the task
     * controller, redraws the button only if it disagrees with the stored flag, and shows a toast
     * for the result code.
     */
    private Observer<BGMFavoritesViewModel.FavoriteResult> mObserverForFavoriteUpdateResult;
    private Observer<BGMFavoritesViewModel.FavoriteResult> ensureFavoriteUpdateResult(){
        if (mObserverForFavoriteUpdateResult == null) {
            mObserverForFavoriteUpdateResult = result -> {
                if (result == null || result.music == null
                        || mMusicTopic == null || mMusicTopic.musicDetail == null
                        || result.music.id != mMusicTopic.musicDetail.id) {
                    return;
                }
                if (result.music.id == mMusicTopic.musicDetail.id) {
                    mMusicTopic.musicDetail.setFavorite(result.music.isFavorite());
                }
                mUpdateFavoriteTaskController = null;
                if (mCurrentIsFavorite != mMusicTopic.musicDetail.isFavorite()) {
                    updateFavoriteButton(mMusicTopic.musicDetail.isFavorite());
                }
                FavoriteToast.showResultToast(getContext(), result.code);
            };
        }
        return  mObserverForFavoriteUpdateResult;
    }
    /**
     * Lazily obtained from the activity's ViewModelProvider, so fragments of the same activity
     * share one instance; needs the fragment to be attached.
     */
    private BGMFavoritesViewModel getFavoriteViewModel() {
        if (mFavoriteViewModel == null) {
            mFavoriteViewModel = ViewModelProviders.of(getActivity()).get(BGMFavoritesViewModel.class);
        }
        return mFavoriteViewModel;
    }

    /**
     * Flips the button at once, then hands the request to a FrequencyTaskController built with
     * AppHolder's handler and 500L and an unlimited count, passing the old and new states. The
     * task asks for login; with a valid session it removes or adds the favorite according to the
     * state captured at click time, otherwise it flips the button back. For example, unfavorited
     * then clicked shows the on icon, and the task later calls addFavorite.
     */
    private void clickFavorite() {
        if (mUpdateFavoriteTaskController == null) {
            mUpdateFavoriteTaskController = new FrequencyTaskController(AppHolder.getHandler(),500L);
            mUpdateFavoriteTaskController.setMaxCount(Integer.MAX_VALUE);
        }
        final boolean currentIsFavorite = mCurrentIsFavorite;
        updateFavoriteButton(!currentIsFavorite);
        mUpdateFavoriteTaskController.postTask(currentIsFavorite, !currentIsFavorite, () ->
                LoginHelper.loginWithResource(getActivity(), R.drawable.login_for_postvideo, com.calbenor.base.R.string.login_for_add_bgm_favorite, justLoggedIn -> {
                    if (UserManager.checkSessionValid()) {
                        if (currentIsFavorite) {
                            getFavoriteViewModel().removeFavorite(mMusicTopic.musicDetail);
                        } else {
                            getFavoriteViewModel().addFavorite(mMusicTopic.musicDetail);
                        }
                    } else {
                        // Flips from the current flag, undoing the optimistic change made at click
                        // time.
                        updateFavoriteButton(!mCurrentIsFavorite);
                    }
                })
        );
    }

    /**
     * Value 1 detaches and opens the recorder, 2 detaches only, 3 keeps listening and creates the
     * loading dialog once, and any other value detaches.
     */
    private Observer<Integer> mObserverForLaunchRecord;
    private Observer<Integer> ensureObserverForLaunchRecord() {
        if (mObserverForLaunchRecord == null) {
            mObserverForLaunchRecord = status -> {
                switch (status) {
                    case 1:
                        removeObserverForLaunchRecord();
                        launchRecord();
                        break;
                    case 2:
                        removeObserverForLaunchRecord();
                        break;
                    case 3:
                        if (mLoadDialog == null) {
                            // Created at most once; launchRecord dismisses it.
                            mLoadDialog = DialogManager.createLoadingDialog(getActivity(), null);
                        }
                        break;
                    default:
                        removeObserverForLaunchRecord();
                        break;
                }
            };
        }
        return mObserverForLaunchRecord;
    }

    /**
     * Clearing the field is what lets clickRecord register again; nothing happens before the
     * download view model exists.
     */
    private void removeObserverForLaunchRecord() {
        if (mDownloadViewModel != null && mObserverForLaunchRecord != null) {
            mDownloadViewModel.getStatus().removeObserver(mObserverForLaunchRecord);
            mObserverForLaunchRecord = null;
        }
    }

    /**
     * Needs a music path and no pending launch observer, so repeated taps while waiting for the
     * download do not stack several recorder launches.
     */
    private void clickRecord() {
        if (mMusicTopic != null && mMusicTopic.musicDetail != null
                && !TextUtils.isEmpty(mMusicTopic.musicDetail.path) && mObserverForLaunchRecord == null) {
            getMusicDownloadViewModel().getStatus().observe(this, ensureObserverForLaunchRecord());
        }
    }

    /**
     * Dismisses the loading dialog, logs a record click merged with the session log info, then
     * opens the recorder with this music and the same session info.
     */
    private void launchRecord() {
        if (mLoadDialog != null) {
            mLoadDialog.dismiss();
        }
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setType("pop");
        clickLogInfo.setAction("record");
        clickLogInfo.putParam("music_id", mMusicId);
        clickLogInfo.copyFrom(mSessionLogInfo);
        LogDispatcher.logClick(clickLogInfo);
        Navigation.openRecorderWithMusic(getActivity(), mMusicTopic.musicDetail, mSessionLogInfo);
    }

    /**
     * Lazily obtained from the activity's ViewModelProvider, so it is shared with other fragments
     * of the same activity; needs the fragment to be attached.
     */
    private MusicDownloadViewModel getMusicDownloadViewModel() {
        if (mDownloadViewModel == null) {
            mDownloadViewModel = ViewModelProviders.of(getActivity())
                    .get(MusicDownloadViewModel.class);
        }
        return mDownloadViewModel;
    }

    /**
     * Runs only on refresh, before updateContentData. An empty title is replaced in the topic's
     * own MusicInfo by original_sound formatted with the uploader's username, and is left empty if
     * there is no userDetail. It then starts the music download.
     */
    private void processMusicInfo(MusicTopic musicTopic) {
        if (musicTopic == null || musicTopic.musicDetail == null) return;
        MusicInfo musicInfo = musicTopic.musicDetail;
        if (TextUtils.isEmpty(musicInfo.title)) {
            UserDetail userDetail = musicTopic.userDetail;
            if (userDetail != null) {
                musicInfo.title = getString(com.calbenor.base.R.string.original_sound, userDetail.username);
            }
        }

        setCurrentMusicToDownloadViewModel();
    }

    /**
     * Gives ScrollableLayout the grid so it can coordinate header scrolling with the list.
     */
    @Override
    public View getScrollableView() {
        return mRecyclerView;
    }

    /**
     * Does nothing until the topic, its musicDetail and a non-empty share url exist; otherwise
     * logs the share click with the session info and opens sharing for the topic.
     */
    private void clickShare(){
        if (mMusicTopic == null || mMusicTopic.musicDetail == null
                || TextUtils.isEmpty(mMusicTopic.shareUrl)) {
            return;
        }
        ClickLogInfo info = new ClickLogInfo();
        info.setPage("bgm_home");
        info.setType("music");
        info.setAction("activeshare");
        info.putParam("music_id", mMusicId);
        info.copyFrom(mSessionLogInfo);
        LogDispatcher.logClick(info);
        ShareApi.shareMusicTopic(getContext(), mMusicTopic);
    }
}
