/*
 * Plays one video inside a detail pager and keeps its interaction layer (comments, sharing,
 * following) in step with playback. The video comes either from a Model handed to newInstance or
 * from a video id, which VideoDetailModel then loads. onActivityCreated reads the arguments,
 * builds the player presenter and requests details. The page hooks onGoingToShow, onPageShow,
 * onGoingToHide and onPageHide then drive preloading, playing, pausing and creating or removing
 * the interaction view. Player callbacks, event-bus events and the model's load result are all
 * routed through this fragment to the outer IVideoDetailCallback and to VideoInteractionPresenter,
 * which share mMGVideoInfo and mModel.
 */
package com.calbenor.android.ui.ugc.videodetail.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.common.eventbus.BaseEventBusFragment;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.base.play.VideoState;
import com.calbenor.android.detail.IVideoDetailCallback;
import com.calbenor.android.detail.VideoDetailViewCallback;
import com.calbenor.android.entity.event.CommentTreeEvent;
import com.calbenor.android.entity.event.CommonEvent;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.manager.video_status.VideoStateObserver;
import com.calbenor.android.ui.ugc.UgcUtils;
import com.calbenor.android.ui.ugc.feed.CoverImageUtils;
import com.calbenor.android.ui.ugc.videodetail.Interaction.VideoDetailInteractionView;
import com.calbenor.android.ui.ugc.videodetail.Interaction.VideoInteractionPresenter;
import com.calbenor.android.ui.ugc.videodetail.PlayPerfTracker;
import com.calbenor.android.ui.ugc.videodetail.Scenes;
import com.calbenor.android.ui.ugc.videodetail.VideoDetailModel;
import com.calbenor.android.ui.ugc.videodetail.helper.InteractionViewCache;
import com.calbenor.android.ui.ugc.videodetail.stats.VideoDetailStatistics;
import com.calbenor.android.ui.ugc.videodetail.videoplay.IVideoPlayerPresenterCallback;
import com.calbenor.android.ui.ugc.videodetail.videoplay.PlayerView;
import com.calbenor.android.ui.ugc.videodetail.videoplay.VideoPlayerPresenter;
import com.calbenor.base.R;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.base.common.MGHttpException;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.image.ImageUrlUtils;
import com.calbenor.base.util.layout.LayoutBuilders;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.BackgroundScheduler;
import com.calbenor.base.widget.KeyboardLayout;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 负责播放视频的fragment，通过构造参数传入一个Model，若是没有Model，则通过视频的id来查询
 */
public class VideoPlayDetailFragment extends BaseEventBusFragment
        implements VideoStateObserver.VideoStateListener, VideoDetailModel.IVideoDetailModelCallback,
        IVideoPlayerPresenterCallback {
    private final static String TAG = "Video-Player-Detail";

    private KeyboardLayout mKeyboardLayout;
    private VideoPlayerPresenter mVideoPlayerPresenter;
    private VideoInteractionPresenter mVideoInteractionPresenter;
    private VideoDetailModel mVideoDetailModel;
    private Entity mVideoEntity;
    private Scenes mScenes;
    private boolean mFirstItemInDetailList;

    private Model mModel;
    private String mVideoId;
    private MGVideoInfo mMGVideoInfo;
    private IVideoDetailCallback mVideoDetailCallback;
    private VideoDetailViewCallback mViewActionCallback;
    private View mGuideMaskView;// the mask view
    private BaseLogInfo mSessionLogInfo;
    boolean isActivityPaused = false;
    /**
     * Read from the "position" argument in ensurePlayerView. It picks the cover color and is
     * reported with a placeholder model once a video loaded by id arrives.
     */
    private int mDataPosition;
    /**
     * Posted in onVideoInfoGot when a comment id was passed in. It is removed in onDestroyView so
     * it cannot open comments after the view is gone.
     */
    private Runnable autoShowCommentViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (mVideoInteractionPresenter != null) {
                mVideoInteractionPresenter.openComment();
            }
        }
    };


    /**
     * scenes must be non-null. The Model is held only in a field, while the position, first-item
     * flag, log info, mode, video id and comment id go into the arguments Bundle that initModel
     * and ensurePlayerView read back.
     */
    public static VideoPlayDetailFragment newInstance(Model videoEntity, int videoDataPosition, Scenes scenes,
                                                      boolean isFirstItem, BaseLogInfo sessionLogInfo) {
        VideoPlayDetailFragment fragment = new VideoPlayDetailFragment();
        fragment.mModel = videoEntity;
        Bundle args = new Bundle();
        args.putInt("position", videoDataPosition);
        args.putBoolean("first_item", isFirstItem);
        args.putParcelable("log_info", sessionLogInfo);
        args.putBoolean("single_detail_mode", scenes.isSingleDetailMode());
        args.putString("vid", scenes.getVideoId());
        args.putString("cid", scenes.getSingleDetailModeUGCCommentId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 设置视频播放回调
     */
    public void setVideoCallback(IVideoDetailCallback videoDetailCallback) {
        mVideoDetailCallback = videoDetailCallback;
    }

    /**
     * 设置当前页面的动作回调
     */
    public void setViewActionCallback(VideoDetailViewCallback viewActionCallback) {
        this.mViewActionCallback = viewActionCallback;
    }

    /**
     * Returns null only for a null model. Dislike is offered only for the "UGC_FEED" template
     * without custom info, and custom info also supplies a local play path. The first list item
     * gets the local or remote cover, while the others prefer the first frame. The owner avatar
     * URL is resized to a 24dp square, so the entity's userDetail must be non-null.
     */
    private MGVideoInfo buildMGVideoInfo(Model model) {
        if (model != null) {
            MGVideoInfo videoInfo = new MGVideoInfo(model.getEntity());
            videoInfo.setShowDislike("UGC_FEED".equals(model.getTemplateType())
                                             && model.getCustomInfo() == null);
            if (model.getCustomInfo() != null) {
                videoInfo.setPlayLocalUrl(model.getCustomInfo().videoLocalPath);
            }
            videoInfo.setFixedCover(
                    mFirstItemInDetailList ? CoverImageUtils.getLocalOrRemoteCover(model)
                                           : CoverImageUtils.getFirstFrameOrRemoteCover(model));
            int coverSize = ScreenUtils.dpToPx(24.0F);
            videoInfo.setFixedOwnerCover(
                    ImageUrlUtils.resizeUrl(model.getEntity().userDetail.icon, coverSize, coverSize));
            return videoInfo;
        } else {
            return null;
        }
    }


    /**
     * 处理model参数
     *
     * @return 解析是否成功
     */
    private boolean initModel() {
        //视频id处理
        Bundle args = getArguments();
        if (args != null) {
            // Scenes wraps the arguments and supplies the mode, the video id and the single-detail
            // comment id used later.
            mScenes = new Scenes(args);
        } else {
            mScenes = new Scenes(new Bundle());
        }
        // Must be set before buildMGVideoInfo, which chooses the cover by this flag.
        mFirstItemInDetailList = args.getBoolean("first_item");
        mVideoId = mScenes.getVideoId();
        mSessionLogInfo = args.getParcelable("log_info");
        // When a model with an entity was passed, its info and id replace the id from Scenes.
        // Otherwise the id from Scenes is kept and the entity arrives later through
        // onVideoInfoGot.
        if (mModel != null && mModel.getEntity() != null) {
            mMGVideoInfo = buildMGVideoInfo(mModel);
            if (mMGVideoInfo == null) {
                ToastUtils.showToast(getContext(), getResources().getString(R.string.g_loading_fail));
                return false;
            }
            mVideoEntity = mModel.getEntity();
            mVideoId = mMGVideoInfo.getId();
        }
        // Succeeds only when some non-empty video id results; a false return makes
        // onActivityCreated finish the activity.
        return !TextUtils.isEmpty(mVideoId);
    }

    public Model getModel() {
        return mModel;
    }

    /**
     * mMGVideoInfo may still be null here when only an id was given; onVideoInfoGot later passes
     * the loaded info. Setting this fragment as presenter callback is what routes player events
     * into the onVideo methods below.
     */
    private void ensurePlayerView() {
        mDataPosition = getArguments().getInt("position");
        int coverColor = UgcUtils.getCoverColor(mDataPosition);

        mVideoPlayerPresenter = new VideoPlayerPresenter(mMGVideoInfo, new PlayerView(getActivity(), coverColor,
                                                                    mSessionLogInfo));
        mVideoPlayerPresenter.setPresenterCallback(this);
        LayoutBuilders.forRelative(mKeyboardLayout)
                .setView(mVideoPlayerPresenter.getVideoView()).matchParent().build();
        mVideoPlayerPresenter.setVideoInfo(mMGVideoInfo);
    }

    /**
     * 确保展示互动信息
     */
    private void ensureInteractionView() {
        // A presenter that already has a view is left untouched, so repeated calls from
        // onGoingToShow and onPageInit add nothing twice.
        if (mVideoInteractionPresenter == null) {
            // The action callback is copied only when the presenter is first created, so
            // setViewActionCallback must be called before that.
            mVideoInteractionPresenter = new VideoInteractionPresenter(null, getActivity(), mKeyboardLayout, mScenes);
            mVideoInteractionPresenter.setCallback(mViewActionCallback);
            mVideoInteractionPresenter.setFragment(this);
        } else {
            if (mVideoInteractionPresenter.getView() != null) {
                return;
            }
        }
        // Views come from a per-activity cache; onActivityCreated calls this early only when that
        // cache is non-empty.
        VideoDetailInteractionView interactionView = InteractionViewCache.obtain(getActivity());
        interactionView.setFragment(this);
        mVideoInteractionPresenter.setView(interactionView);
        // A fresh mask is inflated with no parent and added to the keyboard layout after the
        // player view. onGoingToHide removes it and clears the field.
        mGuideMaskView = LayoutInflater.from(getActivity())
                .inflate(com.alibaba.vaka.video.R.layout.video_detail_play_mask_view, null);
        LayoutBuilders.forRelative(mKeyboardLayout)
                .setView(mGuideMaskView).matchParent().build();
        // In single detail mode there is no info yet worth showing; onVideoInfoGot pushes it after
        // the load.
        if (!mScenes.isSingleDetailMode()) {
            mVideoInteractionPresenter.setVideoInfo(mMGVideoInfo);
            mVideoInteractionPresenter.updateEntity(mVideoEntity);
        }
        // Registered only once a presenter exists, which onVideoStateChanged relies on because it
        // does not check for null. The listener is removed in onDestroyView.
        VideoStateObserver.getInstance().addListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(com.alibaba.vaka.video.R.layout.video_detail_fragment, container, false);
        if (contentView != null) {
            // This layout is the parent for the player view, the interaction view and the mask.
            mKeyboardLayout = (KeyboardLayout) contentView.findViewById(
                    com.alibaba.vaka.video.R.id.video_detail_layout);
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a usable model or video id, the hosting activity is closed.
        boolean b = initModel();
        if (!b) {
            getActivity().finish();
            return;
        }
        ensurePlayerView();
        // Created after the player presenter so its callbacks find the player ready. The request
        // runs even when a model was passed, and onVideoInfoGot merges the fresh details into it.
        mVideoDetailModel = new VideoDetailModel(VideoPlayDetailFragment.this);
        requestVideoInfo();
        // Only the first item in the list starts playback now; the others wait for onGoingToShow.
        if (mFirstItemInDetailList && mMGVideoInfo != null) {
            mVideoPlayerPresenter.playBehindCover();
        }
        // Otherwise the interaction view is deferred until the page is about to show or is
        // initialised.
        if (InteractionViewCache.size(getActivity()) > 0) {
            ensureInteractionView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing only hides the player; playback itself is paused in onStop.
        if (mVideoPlayerPresenter != null) {
            mVideoPlayerPresenter.hidePlayer(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mVideoPlayerPresenter != null) {
            mVideoPlayerPresenter.pause();
        }
    }

    /**
     * 详情页抬升到外层
     */
    public void onScrollToVisible() {
        if (mVideoPlayerPresenter != null) {
            mVideoPlayerPresenter.play();
        }
    }

    /**
     * 详情页即将展示
     */
    public void onGoingToShow() {
        /**
         * 开始预加载.
         */
        requestVideoInfo();
        // A null presenter means onActivityCreated never got past initModel.
        if (mVideoPlayerPresenter == null) {
            return;
        }
        // Preloading happens only when the model already carries video detail. The URL is stored
        // on the info as well, so later updates keep it.
        if (mMGVideoInfo != null && mModel != null && mModel.getVideoDetail() != null) {
            String preloadUrl = mModel.getVideoDetail().getPreLoadUrl();

            DebugLog.info(TAG, "当前播放videoId:" + mMGVideoInfo.getId() + ",preloadUrl:" + preloadUrl);

            mVideoPlayerPresenter.preload(preloadUrl);
            mMGVideoInfo.setPreLoadUrl(preloadUrl);
        }
        // Starts playback behind the cover, then builds the interaction view and resumes it.
        mVideoPlayerPresenter.playBehindCover();
        /**
         * 初始化互动信息
         */
        ensureInteractionView();
        mVideoInteractionPresenter.onResume();
    }

    /**
     * 详情页已展示
     */
    @Override
    protected void onPageInit() {
        super.onPageInit();
        // There are no null checks here, so this must follow onActivityCreated. The interaction
        // presenter is ensured before onPause is called on it.
        mVideoPlayerPresenter.onDetach();
        ensureInteractionView();
        mVideoInteractionPresenter.onPause();
    }

    /**
     * 详情页即将显示
     */
    @Override
    public void onPageShow() {
        super.onPageShow();
        // Logs the show event with both the id and the info, since the info may still be null for
        // a video loaded by id.
        VideoDetailStatistics.logShow(mVideoId, mMGVideoInfo, mSessionLogInfo);
        PlayPerfTracker.getInstance().logFullyVisible();
        mVideoPlayerPresenter.playAndMarkShown();
        // onPageShow runs on every resume; onStop would reset the shown view and drop its click
        // callback, leaving comment, share and author clicks dead.
        mVideoInteractionPresenter.onResume();
        isActivityPaused = false;
    }

    /**
     * 详情页即将离开
     */
    public void onGoingToHide() {
        // Leaving tears down the interaction view and mask, so the next onGoingToShow builds them
        // again from the cache.
        if (mVideoPlayerPresenter != null) {
            mVideoPlayerPresenter.pauseForRestart();
        }
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onDestroyView();
        }
        ViewUtils.removeFromParent(mGuideMaskView);
        // Clearing the field lets ensureInteractionView inflate a new mask next time.
        mGuideMaskView = null;
    }

    /**
     * 详情页已离开屏幕
     */
    @Override
    public void onPageHide() {
        super.onPageHide();
        // Pauses playback and hides the interaction layer, then logs the hide event for this
        // video.
        if (mVideoPlayerPresenter != null) {
            mVideoPlayerPresenter.pause();
        }
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onHide();
        }
        VideoDetailStatistics.logHide(mMGVideoInfo, mVideoId, mSessionLogInfo);
    }

    /**
     * 视频页面被释放
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending open-comments runnable before the presenters are released.
        AppHolder.getHandler().removeCallbacks(autoShowCommentViewRunnable);
        if (mVideoPlayerPresenter != null) {
            mVideoPlayerPresenter.release();
        }
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onDestroy();
        }
        VideoStateObserver.getInstance().removeListener(this);
    }

    private void requestVideoInfo() {
        // Does nothing before onActivityCreated has created the model or when no id is known, so
        // an early onGoingToShow only returns.
        if (mVideoDetailModel != null && !TextUtils.isEmpty(mVideoId)) {
            mVideoDetailModel.loadVideoInfo(mVideoId);
        }
    }

    public void onInteractionViewReplayClick() {
        if (mVideoPlayerPresenter != null) {
            // Replay from the interaction layer restarts the player.
            mVideoPlayerPresenter.playSafely();
        }
    }

    public void onVideoRepeatShareDialogShown() {
        if (mVideoPlayerPresenter != null) {
            mVideoPlayerPresenter.hidePlayer(false);
        }
    }

    public MGVideoInfo getMGVideoInfo() {
        return mMGVideoInfo;
    }

    @Override
    public void onVideoLoadingStart(MGVideoInfo videoInfo) {
        if (mVideoDetailCallback != null) {
            // The outer callback hears of loading first, then the interaction layer; on finish the
            // order is reversed and the outer callback receives the model.
            mVideoDetailCallback.onVideoLoadingStart(videoInfo);
        }
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onVideoLoadingStart();
        }
    }

    @Override
    public void onVideoLoadingFinish() {
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onVideoLoadingFinish();
        }
        if (mVideoDetailCallback != null) {
            mVideoDetailCallback.onVideoLoadingFinished(mModel);
        }
    }

    @Override
    public void onVideoRenderingStart() {
        if (mVideoDetailCallback != null) {
            mVideoDetailCallback.onVideoRenderingStart();
        }
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onVideoRenderingStart();
        }
        // The play counter is updated on a background thread, for example from 4 to 5.
        BackgroundScheduler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                SharedPrefsUtils.putInt("key_video_play_nums",
                                        SharedPrefsUtils.getInt("key_video_play_nums", 0) + 1);
            }
        });
        if (mMGVideoInfo != null) {
            // A WATCH sync is posted; this fragment's own subscriber acts only on SHARE and
            // DELETE.
            EventBus.getDefault()
                    .post(new VideoDataSyncEvent(VideoDataSyncEvent.SyncType.WATCH, mMGVideoInfo.getId()));
        }
    }

    @Override
    public void onVideoPlayProgressUpdate(MGVideoInfo videoInfo, long watched) {
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onProgress(videoInfo, watched);
        }
    }

    @Override
    public void onVideoError(MGVideoInfo videoInfo, int what, int extra) {
        if (mVideoDetailCallback != null) {
            mVideoDetailCallback.onVideoError(videoInfo, what, extra);
        }
    }

    @Override
    public void onVideoSeekComplete(MGVideoInfo videoInfo) {
        if (mVideoInteractionPresenter != null) {
            // A finished seek lets the interaction layer decide whether to show the repeat-share
            // prompt.
            mVideoInteractionPresenter.checkRepeatShare(videoInfo);
        }
    }

    @Override
    public void onVideoPlayEnd(MGVideoInfo videoInfo, Map<String, String> extraInfo) {
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onVideoPlayEnd(videoInfo, extraInfo);
        }
    }

    @Override
    public void onVideoContainerDoubleTap(float x, float y) {
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onDoubleTap(x, y);
        }
    }

    /**
     * UGC分享、删除
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.MAIN)
    public void onUGCVideoShareEventMainThread(VideoDataSyncEvent event) {
        if (mVideoInteractionPresenter == null) {
            return;
        }
        if (event.type == VideoDataSyncEvent.SyncType.SHARE) {
            mVideoInteractionPresenter.onVideoDataSync(event);
        } else if (event.type == VideoDataSyncEvent.SyncType.DELETE && !TextUtils.isEmpty(event.videoId)
                && event.videoId.equals(mVideoId)) {
            if (mVideoDetailCallback != null) {
                mVideoDetailCallback.onVideoDelete(event.videoId);
            }
        }
    }

    //UGC关注某人
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCFollowEventMainThread(UGCFollowEvent event) {
        if (mVideoInteractionPresenter != null) {
            // The presenter sees every follow event before the null and empty checks below.
            mVideoInteractionPresenter.onFollowEvent(event);
        }

        if (event == null || TextUtils.isEmpty(event.mUesrId)) {
            return;
        }
        // The author id comes from the info, else from the model's user detail, else is empty. The
        // followed flag is written to the same source, and the catch covers a model with no entity
        // or user detail.
        try {
            String authorId = mMGVideoInfo != null ? mMGVideoInfo.getOwnerId()
                                                   : mModel != null ? mModel.getEntity().userDetail.uid : "";
            if (event.mUesrId.equals(authorId)) {
                if (mMGVideoInfo != null) {
                    mMGVideoInfo.setFollowed(event.isFollowing());
                } else if (mModel != null) {
                    mModel.getEntity().userDetail.followed = event.isFollowing();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserProfileUpdateSuccEventMainThread(CommonEvent event) {
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onCommonEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentTreeEvent(CommentTreeEvent event) {
        if (mVideoInteractionPresenter != null) {
            mVideoInteractionPresenter.onCommentTreeEvent(event);
        }
    }

    /**
     * 返回键消息，当评论列表显示时，关闭评论列表
     *
     * @return true，当事件被消费，否则为false
     */
    public boolean onBackPressed() {
        if (mVideoInteractionPresenter != null) {
            // Back is consumed only when an open comment list was closed.
            return mVideoInteractionPresenter.hideCommentIfShown();
        } else {
            return false;
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (mVideoPlayerPresenter != null) {
            // The page's shown state and the window focus decide whether the player resumes or
            // holds.
            mVideoPlayerPresenter.handleWindowFocus(isPageShow(), hasFocus);
        }
    }

    /////////////////////////////////////////video detail model callback////////////////////////////////////
    @Override
    public void onVideoInfoGot(Entity videoEntity) {
        // Records whether info existed before this load, which is true when a model was passed or
        // an earlier load finished. The new info is built from the entity and the previous info.
        boolean updateVideoInfo = mMGVideoInfo != null;
        mVideoEntity = videoEntity;
        mMGVideoInfo = new MGVideoInfo(videoEntity, mMGVideoInfo);
        if (mModel != null && mModel.getEntity() != null) {
            /**
             * 传入的model已经有内容，更新其详情
             */
            String preloadUrl = mModel.getVideoDetail() != null ? mModel.getVideoDetail().getPreLoadUrl() : null;
            // For a passed model, the strategy and trace id of the old detail are copied into the
            // new one before the video, user and music details are replaced.
            if (videoEntity.videoDetail != null && mModel.getVideoDetail() != null) {
                videoEntity.videoDetail.copyStrategyAndTraceId(mModel.getVideoDetail());
            }
            mModel.getEntity().setVideoDetail(videoEntity.videoDetail);
            mModel.getEntity().setUserDetail(videoEntity.userDetail);
            mModel.getEntity().setMusicDetail(videoEntity.musicDetail);

            // If the new detail has no preload URL, the one captured before the swap is put back,
            // so preloading keeps working.
            if (!TextUtils.isEmpty(preloadUrl) && TextUtils.isEmpty(mModel.getVideoDetail().getPreLoadUrl())) {
                mModel.getVideoDetail().setPreloadUrl(preloadUrl);
            }
        } else {
            /**
             * 传入的model没有内容，进行更新
             */
            mModel = new Model(videoEntity);
            if (ActivityUtils.isActivityAlive(getActivity())) {
                if (mVideoDetailCallback != null) {
                    mVideoDetailCallback.onPlaceholderModelUpdate(mDataPosition, mModel);
                }
            }
        }
        if (mVideoDetailCallback != null) {
            mVideoDetailCallback.onModelUpdate(mModel);
        }
        // Dislike visibility is recomputed with the same rule as buildMGVideoInfo.
        mMGVideoInfo.setShowDislike("UGC_FEED".equals(mModel.getTemplateType())
                                            && mModel.getCustomInfo() == null);
        // In list mode with earlier info, the data is only refreshed and the view count bumped by
        // one, for example from 10 to 11. Otherwise, in single detail mode or on the first load by
        // id, both presenters get the info and playback starts.
        if (!mScenes.isSingleDetailMode() && updateVideoInfo) {
            mMGVideoInfo.setVvCount(mMGVideoInfo.getVvCount() + 1);
            if (mVideoInteractionPresenter != null) {
                mVideoInteractionPresenter.updateVideoInfo(mMGVideoInfo);
            }
        } else {
            if (ActivityUtils.isActivityAlive(getActivity())) {
                if (mVideoPlayerPresenter != null) {
                    mVideoPlayerPresenter.setVideoInfo(mMGVideoInfo);
                    mVideoPlayerPresenter.playSafely();
                }
                if (mVideoInteractionPresenter != null) {
                    mVideoInteractionPresenter.setVideoInfo(mMGVideoInfo);
                    mVideoInteractionPresenter.updateEntity(mVideoEntity);
                }
                // With a comment id from the scenes, the comment list opens after this callback
                // returns, through the app handler.
                if (mScenes != null && !TextUtils.isEmpty(mScenes.getSingleDetailModeUGCCommentId())) {
                    AppHolder.getHandler().post(autoShowCommentViewRunnable);
                }
            }
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // Load errors are handled only in single detail mode, and there the activity is always
        // finished. The private-video toast shows only for one of the two API codes together with
        // error type API_ERROR. Other MGHttpException cases finish without a toast, and non-HTTP
        // errors show the network error toast.
        if (mScenes.isSingleDetailMode()) {
            if (throwable instanceof MGHttpException) {
                MGHttpException e = (MGHttpException) throwable;
                boolean videoPrivateError =
                        10001 == e.getApiErrorCode()
                                || 10002 == e.getApiErrorCode()
                                ? true : false;
                if (videoPrivateError && e.getErrorType() == MGHttpException.ErrorType.API_ERROR) {
                    ToastUtils.showShortToast(AppHolder.getContext(),
                            com.alibaba.vaka.video.R.string.toast_video_private);
                }
            } else {
                ToastUtils.showShortToast(getActivity(), R.string.g_network_error);
            }
            // The activity may already be gone when the error arrives.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onVideoStateChanged(String videoId, VideoState state) {
        // Not null-checked, because this listener is added only in ensureInteractionView after the
        // presenter exists.
        mVideoInteractionPresenter.onVideoStateChange(videoId, state);
    }
}
