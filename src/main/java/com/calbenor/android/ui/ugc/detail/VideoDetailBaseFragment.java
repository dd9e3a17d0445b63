/*
 * Keeps the video detail in the presenter's model in step with changes made elsewhere in the app.
 * Like changes arrive through a LikeManager listener, and share, comment and view counts arrive as
 * VideoDataSyncEvent on the EventBus. Either path updates the matching VideoDetail and then asks
 * the subclass to redraw through refreshDetailView. Both subscriptions are added in startLoading
 * and dropped in stopLoading, so updates arrive only between those two calls.
 */
package com.calbenor.android.ui.ugc.detail;

import com.calbenor.android.base.basefragment.card.BasePresenter;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.manager.fav.LikeManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class VideoDetailBaseFragment extends BasePresenter {
    private LikeManager.LikeListener likeListener = new LikeManager.LikeListener() {
        @Override
        public void onLikeChange(final String videoId, final boolean like, final int likeCount, final boolean isSelf) {
            applyLikeChange(videoId, like, likeCount);
        }

        @Override
        public String getVideoId() {
            // Returns the loaded video's id, or an empty string while the model or its detail is
            // missing.
            return getModel() != null && getModel().getVideoDetail() != null ? getModel().getVideoDetail().getId() : "";
        }
    };

    @Override
    protected void startLoading() {
        super.startLoading();
        LikeManager.getInstance().addListener(likeListener);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void stopLoading() {
        super.stopLoading();
        LikeManager.getInstance().removeListener(likeListener);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUGCVideoDataChangeEventMainThread(VideoDataSyncEvent event) {
        applySyncEvent(event.type, event.videoId);
    }

    public void applySyncEvent(VideoDataSyncEvent.SyncType type, String videoId) {
        if (getModel() == null || getModel().getVideoDetail() == null) {
            return;
        }

        VideoDetail item = getModel().getVideoDetail();
        // Only events for this video count, and DELETE is ignored here. For example, a COMMENT
        // event for the shown id raises commentCount by one and redraws, while any other
        // non-DELETE type redraws without changing a count.
        if (item.getId().equals(videoId) && type != VideoDataSyncEvent.SyncType.DELETE) {
            if (type == VideoDataSyncEvent.SyncType.SHARE) {
                item.shareCount++;
            } else if (type == VideoDataSyncEvent.SyncType.COMMENT) {
                item.commentCount++;
            } else if (type == VideoDataSyncEvent.SyncType.WATCH) {
                item.vvCount++;
            }
            refreshDetailView();
        }
    }

    public void applyLikeChange(String videoId, boolean like, int likeCount) {
        if (getModel() == null || getModel().getVideoDetail() == null) {
            return;
        }

        VideoDetail item = getModel().getVideoDetail();
        if (item.getId().equals(videoId)) {
            // The count passed in replaces the stored one instead of being added to it.
            item.likeCount = likeCount;
            item.like = like;
            refreshDetailView();
        }
    }

    protected abstract void refreshDetailView();

}
