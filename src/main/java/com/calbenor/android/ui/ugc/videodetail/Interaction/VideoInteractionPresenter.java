/*
 * Drives the interaction layer over a playing UGC video: it forwards playback, lifecycle and bus
 * events to a VideoDetailInteractionView, and handles that view's clicks through an inner
 * callback. Comments are handled by a VideoCommentPresenter that is created on first use, and
 * whose count changes flow back to both the video model and the view. The view and the comment
 * views are mounted together inside a shared KeyboardLayout. When the same video repeats, a share
 * dialog can be offered. That check runs on a background scheduler, is capped per day through
 * RunTime counters and a shared-video table, and shows the dialog only after posting back through
 * AppHolder.
 */
package com.calbenor.android.ui.ugc.videodetail.Interaction;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.ali.android.record.analytics.MusicLogInfo;
import com.ali.android.record.bean.SharedVideoInfo;
import com.ali.android.record.bean.activity.BannerPos;
import com.ali.android.record.database.AppDatabase;
import com.calbenor.android.banner.BannerPosModel;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.base.play.VideoState;
import com.calbenor.android.base.router.Router;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.detail.VideoDetailViewCallback;
import com.calbenor.android.entity.event.CommentTreeEvent;
import com.calbenor.android.entity.event.CommonEvent;
import com.calbenor.android.entity.event.UGCFollowEvent;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.manager.share.ShareHelper;
import com.calbenor.android.ui.ugc.videodetail.Scenes;
import com.calbenor.android.ui.ugc.videodetail.comment.VideoCommentCallback;
import com.calbenor.android.ui.ugc.videodetail.comment.VideoCommentPresenter;
import com.calbenor.android.ui.ugc.videodetail.fragment.VideoPlayDetailFragment;
import com.calbenor.android.ui.ugc.videodetail.helper.InteractionViewCache;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.uri.IUriMather;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.ViewUtils;
import com.calbenor.base.util.layout.LayoutBuilders;
import com.calbenor.base.util.layout.RelativeLayoutBuilder;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.BackgroundScheduler;
import com.calbenor.base.widget.KeyboardLayout;

import java.util.Map;

public class VideoInteractionPresenter {
    // 多次repeat时才会触发分享弹出
    private int                        repeatShareCount = 0;

    private VideoDetailInteractionView view;

    private VideoPlayDetailFragment    fragment;

    private VideoCommentPresenter      commentPresenter;

    private Activity                   activity;

    private KeyboardLayout             keyboardLayout;
    private MGVideoInfo                videoInfo;
    private VideoDetailViewCallback    callback;
    private Scenes                     scenes;

    /**
     * setView runs after the other fields are set because it needs keyboardLayout.
     * interactionCallback is a field initializer, so it is already non-null when setView hands it
     * to the view.
     */
    public VideoInteractionPresenter(VideoDetailInteractionView view, Activity activity,
                                     KeyboardLayout keyboardLayout, Scenes scenes) {
        this.activity = activity;
        this.keyboardLayout = keyboardLayout;
        this.scenes = scenes;
        setView(view);
    }

    public void setCallback(VideoDetailViewCallback callback) {
        this.callback = callback;
    }

    public void setFragment(VideoPlayDetailFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Builds the log info carried in the route bundle. Position 2 matches the banner slot read in
     * onResume and the exposure and click reports below.
     */
    private BaseLogInfo buildBannerLogInfo(BannerPos.Banner b) {
        if (b == null) {
            return null;
        }

        BaseLogInfo info = new BaseLogInfo();
        info.setType("operation");
        info.putParam("bannerpos_id", String.valueOf(2));
        info.putParam("banner_id", String.valueOf(b.getId()));

        return info;
    }

    private void reportBannerExposure(BannerPos.Banner b) {
        ExposureLogInfo exposureLogInfo = new ExposureLogInfo();
        exposureLogInfo.setPage("detailplay");
        exposureLogInfo.setType("operation");
        exposureLogInfo.setSection("hashtag");
        exposureLogInfo.putParam("bannerpos_id", String.valueOf(2));
        exposureLogInfo.putParam("banner_id", String.valueOf(b.getId()));
        LogDispatcher.log(exposureLogInfo);
    }

    private void reportBannerClick(BannerPos.Banner b) {
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setClickType("operation");
        clickLogInfo.setModule("hashtag");
        clickLogInfo.putParam("bannerpos_id", String.valueOf(2));
        clickLogInfo.putParam("banner_id", String.valueOf(b.getId()));
        LogDispatcher.log(clickLogInfo);
    }

    /**
     * Mounts the view's root into the keyboard layout and stacks the comment and publish views
     * after it. removeFromParent is needed because an Android view with a parent cannot be added
     * again. This matters when a recycled or new view arrives after the comment presenter already
     * exists. Passing null only clears the field and mounts nothing.
     */
    public void setView(VideoDetailInteractionView view) {
        this.view = view;
        if (view == null) {
            return;
        }

        view.setCallback(interactionCallback);

        RelativeLayoutBuilder relativeLayoutBuilder = LayoutBuilders.forKeyboard(keyboardLayout)
                .setView(view.getRootView())
                .matchParent();

        if (commentPresenter != null) {
            if (commentPresenter.getCommentView() != null) {
                relativeLayoutBuilder
                        .setView(ViewUtils.removeFromParent(commentPresenter.getCommentView()))
                        .matchParent();
            }
            if (commentPresenter.getPublishView() != null) {
                relativeLayoutBuilder.setView(ViewUtils.removeFromParent(commentPresenter.getPublishView()));
            }
        }

        relativeLayoutBuilder.build();
    }

    /**
     * Goes through the same path as a tap on the comment button, so the comment presenter is
     * lazily created here too.
     */
    public void openComment() {
        if (interactionCallback != null) {
            interactionCallback.onCommentClick(true);
        }
    }

    public View getView() {
        if (view == null) {
            return null;
        }
        return view.getRootView();
    }

    /**
     * A null argument is ignored and keeps the previous video. This is unlike updateVideoInfo,
     * which stores null as given.
     */
    public void setVideoInfo(MGVideoInfo videoInfo) {
        if (videoInfo == null) {
            return;
        }

        // store
        this.videoInfo = videoInfo;

        if (view != null) {
            view.setVideoInfo(videoInfo);
        }
    }

    public void updateEntity(Entity entity) {
        if (view != null) {
            view.bindEntity(entity);
        }
    }

    public void showBanner(BannerPos.Banner banner) {
        if (view != null) {
            view.showBanner(banner);
        }
    }

    public void updateVideoInfo(MGVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        if (view != null) {
            view.updateVideoInfo(videoInfo);
        }
    }

    /**
     * Re-reads the banner for position 2 on every resume, so a banner updated while paused is
     * shown.
     */
    public void onResume() {
        showBanner(BannerPosModel.getInstance().getBanner(2));

        if (view != null) {
            view.onResume();
        }
    }

    public void onPause() {
        // comment
        if (commentPresenter != null) {
            commentPresenter.onPause();
        }
    }

    /**
     * Resets the view but keeps it attached, so it can be reused on the next start. Only
     * releaseView hands it back to the cache.
     */
    public void onStop() {
        if (view != null) {
            view.reset();
        }

        if (commentPresenter != null) {
            commentPresenter.onStop();
        }
    }

    public void onDestroyView() {
        if (view != null) {
            view.onDestroy();
        }

        releaseView();
    }

    public void onHide() {
        if (commentPresenter != null) {
            commentPresenter.onHide();
        }

        if (view != null) {
            view.onDestroy();
        }
    }

    public void onDestroy() {
        // onHide already destroys the view. releaseView then resets it and recycles it, so the
        // order is onDestroy, reset, recycle.
        onHide();
        //release view
        releaseView();
        // release comment
        if (commentPresenter != null) {
            commentPresenter.onDestroy();
        }
    }

    /**
     * After recycling, the field is nulled so every later call on this presenter becomes a no-op
     * for the view. A recycled instance may be handed to another screen.
     */
    private void releaseView() {
        if (view != null) {
            view.reset();
            InteractionViewCache.recycle(view);
            this.view = null;
        }
    }

    public void onVideoLoadingStart() {
        if (view != null) {
            view.increaseBufferCount();
        }
    }

    public void onVideoLoadingFinish() {
        if (view != null) {
            view.onPlayStarted();
        }
    }

    /**
     * Only share-type sync events reach the view. Other sync types are dropped here.
     */
    public void onVideoDataSync(VideoDataSyncEvent dataSyncEvent) {
        if (view != null && dataSyncEvent.type == VideoDataSyncEvent.SyncType.SHARE) {
            view.onVideoDataSync(dataSyncEvent);
        }
    }

    public void onFollowEvent(UGCFollowEvent followEvent) {
        if (view != null) {
            view.onFollowEvent(followEvent);
        }
    }

    public void onCommonEvent(CommonEvent commonEvent) {
        if (view != null) {
            view.onCommonEvent(commonEvent);
        }
    }

    /**
     * All view clicks enter through this object. It routes navigation to the external callback,
     * replay to the fragment, and comment handling to the lazily created comment presenter.
     */
    private IVideoInteractionViewCallback interactionCallback = new IVideoInteractionViewCallback() {
        @Override
        public void onBackClick() {
            if (callback != null) {
                callback.onClickBackBtn();
            }
        }

        @Override
        public void onUserClick() {
            if (callback != null) {
                callback.onClickUserBtn();
            }
        }

        @Override
        public void onShareBtnClick() {
            // Without a view no share dialog is opened, because the guide flag could not be
            // restored on dismiss.
            if (view == null) {
                return;
            }

            // Guides are suppressed while the share dialog is open and allowed again from the
            // dismiss listener.
            ShareHelper.shareVideoFromActivity(activity, videoInfo,
                                               d -> dismissShareDialog(d));
            view.setGuideSuppressed(true);
        }

        private void dismissShareDialog(DialogInterface d) {
            if (view != null) {
                view.setGuideSuppressed(false);
            }
        }

        @Override
        public void onReplayClick() {
            if (fragment != null) {
                fragment.onInteractionViewReplayClick();
            }
        }

        @Override
        public void onCommentClick(boolean userClick) {
            DebugLog.info("click comment!!!");
            if (commentPresenter == null) {
                commentPresenter = new VideoCommentPresenter(activity, keyboardLayout, scenes);
                commentPresenter.setCommentCallback(getCommentCallback());
            }
            commentPresenter.bindVideo(videoInfo, userClick);
            if (view != null) {
                view.setGuideSuppressed(true);
            }
        }

        @Override
        public void onBannerShow(BannerPos.Banner banner) {
            reportBannerExposure(banner);
        }


        @Override
        public void onBannerClick(BannerPos.Banner banner) {
            reportBannerClick(banner);
            if (banner != null && !TextUtils.isEmpty(banner.getJumpUrl())) {
                DebugLog.debug("Video-Interaction", "banner jump to " + banner.getJumpUrl());
                if (banner != null) {
                    // The key is per banner id, e.g. id 15 gives
                    // "video_detail_banner_has_showed_15". It is written on the background
                    // scheduler to keep preference I/O off the calling thread.
                    final String key_video_detail_banner_has_showed =
                            "video_detail_banner_has_showed_" + banner.getId();

                    BackgroundScheduler.getInstance().post(() -> markBannerShown(key_video_detail_banner_has_showed));
                }

                Uri uri = Uri.parse(banner.getJumpUrl());
                // Music-page links tag the music log source first, so the destination's logs
                // attribute the visit to this banner.
                if (IUriMather.VAKA_MUSIC.match(uri)) {
                    MusicLogInfo.setSource("bgm_activity");
                }

                Router.routeUri(AppHolder.getContext(), uri, buildBannerBundle(banner));
            }
        }

        private void markBannerShown(String key) {
            SharedPrefsUtils.putBoolean(key, Boolean.valueOf(true));
        }

        private Bundle buildBannerBundle(BannerPos.Banner banner) {
            if (banner == null) {
                return null;
            }

            Bundle bundle = new Bundle();
            bundle.putParcelable("log_info", buildBannerLogInfo(banner));

            return bundle;
        }

        @Override
        public void switchDuet(boolean isSwitchOn) {
            // no op
        }
    };

    /**
     * Keeps the model count and the on-screen counter in step. It assumes videoInfo was set before
     * the comment presenter reports any change.
     */
    private VideoCommentCallback commentCallback = new VideoCommentCallback() {
        @Override
        public void addComment() {
            videoInfo.setCommentCount(videoInfo.getCommentCount() + 1);
            if (view != null) {
                view.incrementCommentCount();
            }
        }

        @Override
        public void delComment() {
            videoInfo.setCommentCount(videoInfo.getCommentCount() - 1);
            if (view != null) {
                view.decrementCommentCount();
            }
        }

        @Override
        public void onLoadCommentSuccess(int commentCount) {
            // The count is the row count of the first loaded page (roots, at most three replies
            // each, and "more" markers), not the video's comment count, so no label takes it.
        }
    };

    /**
     * Filters on the calling thread, then defers the threshold, daily cap and history checks to
     * the background scheduler. Own videos, videos with no id or owner, an open comment panel, a
     * share menu already shown, a download request or a playing guide all stop it. The counter has
     * already been incremented in every case.
     */
    public void checkRepeatShare(MGVideoInfo videoInfo) {
        repeatShareCount++;

        if (videoInfo == null || TextUtils.isEmpty(videoInfo.getVideoId()) ||
            TextUtils.isEmpty(videoInfo.getOwnerId()) ||
            videoInfo.getOwnerId().equalsIgnoreCase(UserManager.getCurrentUid())) {
            // 自己的视频不分享
            return;
        }

        // True for comment showing
        if (commentPresenter != null && commentPresenter.isCommentOrEmojiShowing()) {
            DebugLog.debug("Video-Interact-Presenter", "Comment is showing");
            return;
        }

        if (view != null) {
            if (view.isShareMenuShown()) {
                DebugLog.debug("Video-Interact-Presenter", "More panel shown at least once");
                return;
            }

            if (view.isDownloadRequested()) {
                DebugLog.debug("Video-Interact-Presenter",
                               "Download btn click at least once or Guide playing");
                return;
            }

            if (view.isGuideShowing()) {
                DebugLog.debug("Video-Interact-Presenter", "Guide playing");
                return;
            }
        }

        BackgroundScheduler.getInstance().post(() -> scheduleShareDialog(videoInfo));
    }

    /**
     * With the default threshold of 3, only the call that sees exactly the third repeat goes on.
     * The fourth and later repeats never match, so the dialog is offered at most once per
     * presenter. The check reads the counter when the background task runs, not when it was
     * posted.
     */
    private void scheduleShareDialog(MGVideoInfo videoInfo) {
        int share_dlg_show_times = RunTime.getInt("show_share_dlg_video_repeat_times", 3);

        if (repeatShareCount == share_dlg_show_times) {
            if (view == null) {
                return;
            }

            long first_share_dlg_ts = RunTime.getLong("daily_first_show_share_ts");
            int share_dlg_showed_times_24 = RunTime.getInt("daily_show_share_times", 3);

            final long current = System.currentTimeMillis();
            final long delta = current - first_share_dlg_ts;
            // A day is 86,400,000 ms. After the reset, the first-show timestamp is 0 and the count
            // restarts at 0. saveShareRecord later stores a new timestamp only when the dialog
            // really shows.
            final boolean dayPassed = delta > 24 * 3600_000;
            if (dayPassed) {
                RunTime.setInt("daily_show_share_times", 0);
                RunTime.setLong("daily_first_show_share_ts", 0L);
                share_dlg_showed_times_24 = 0;
            } else if (share_dlg_showed_times_24 >= 3) {
                DebugLog.debug("Video-Interact-Presenter", "Exceed max share dialog show times");
                return;
            }

            // Clamps a negative stored count so the saved value starts from 1.
            if (share_dlg_showed_times_24 < 0) {
                share_dlg_showed_times_24 = 0;
            }

            // Checks share history
            try {
                AppDatabase db = AppDatabase.getInstance();
                SharedVideoInfo info = db.getSharedVideoDao().query(videoInfo.getVideoId());
                if (info != null) {
                    DebugLog.debug("Video-Interact-Presenter",
                                   "This video has been shared on history:" + videoInfo.getVideoId());
                    return;
                }
            } catch (Throwable e) {
                DebugLog.debug("Video-Interact-Presenter", e.getMessage());
                return;
            }

            // The value is copied into a final local so the lambda can capture it.
            int finalShare_dlg_showed_times_24 = share_dlg_showed_times_24 + 1;
            AppHolder.post(() -> showRepeatShareDialog(videoInfo, finalShare_dlg_showed_times_24, delta));
        }
    }

    /**
     * Runs after a thread hop, so the video may have changed. The id comparison drops a dialog
     * meant for a video no longer shown.
     */
    private void showRepeatShareDialog(MGVideoInfo videoInfo, int times, long delta) {
        // Checks video id before showing
        if (!videoInfo.getVideoId().equalsIgnoreCase(this.videoInfo.getVideoId())) {
            return;
        }

        if (view == null) {
            return;
        }

        // A false result means the view declined to show it. Nothing is then recorded, so neither
        // the daily count nor the history changes.
        boolean succeed = view.showShareDialogWhenRepeat();
        if (!succeed) {
            return;
        }

        if (fragment != null) {
            fragment.onVideoRepeatShareDialogShown();
        }

        // Recomputes the day check from the same delta, so the timestamp is refreshed only when
        // the counter was reset in scheduleShareDialog.
        saveShareRecord(videoInfo.getVideoId(), times, delta > 24 * 3600_000);
    }

    private void saveShareRecord(String vid, int times, boolean dayPassed) {
        BackgroundScheduler.getInstance().post(() -> insertShareRecord(vid, times, dayPassed));
    }

    /**
     * Writes the history row and the daily counters together on the background scheduler. If the
     * insert throws, the counters are left unchanged.
     */
    private static void insertShareRecord(String vid, int times, boolean dayPassed) {
        try {
            SharedVideoInfo info = new SharedVideoInfo();
            info.videoId = vid;
            info.timestamp = System.currentTimeMillis();

            AppDatabase db = AppDatabase.getInstance();
            db.getSharedVideoDao().insert(info);

            RunTime.setInt("daily_show_share_times", times);
            if (dayPassed) {
                RunTime.setLong("daily_first_show_share_ts", info.timestamp);
            }
        } catch (Throwable e) {
            DebugLog.debug("Video-Interact-Presenter", e.getMessage());
        }
    }

    /**
     * The like animation is placed at the tap coordinates passed in.
     */
    public void onDoubleTap(float x, float y) {
        // A double tap does not place a like while the comment list is visible.
        if (commentPresenter != null && commentPresenter.isCommentListVisible()) {
            return;
        }

        if (view != null) {
            view.showLikeAt(x, y);
        }
    }

    public void onProgress(MGVideoInfo videoInfo, long currentPosition) {
        if (view != null) {
            view.onProgressUpdate(videoInfo, currentPosition);
        }
    }

    public void onVideoPlayEnd(MGVideoInfo videoInfo, Map<String, String> extras) {
        if (view != null) {
            view.onVideoPlayEnd(videoInfo, extras);
        }
    }

    public void onVideoRenderingStart() {
        if (view != null) {
            view.markFirstFrame();
        }
    }

    /**
     * Returns the same instance each time. The comment presenter keeps it for the whole presenter
     * lifetime.
     */
    public VideoCommentCallback getCommentCallback() {
        return commentCallback;
    }

    /**
     * @return True If comment is showing
     */
    public boolean hideCommentIfShown() {
        // Returns true only when the comment presenter consumed the back press. Guides are then
        // allowed again to match.
        if (commentPresenter == null || !commentPresenter.onBackPressed()) {
            return false;
        }

        if (view != null) {
            view.setGuideSuppressed(false);
        }
        return true;
    }

    /**
     * Events arriving before any comment was opened are dropped, since no comment presenter exists
     * yet.
     */
    public void onCommentTreeEvent(CommentTreeEvent event) {
        if (event != null && commentPresenter != null) {
            commentPresenter.onCommentTreeEvent(event);
        }
    }

    public void onVideoStateChange(String videoId, VideoState state) {
        if (view != null) {
            view.onVideoStateChanged(videoId, state);
        }
    }
}
