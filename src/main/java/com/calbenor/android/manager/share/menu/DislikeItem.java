/*
 * Menu entry that hides a disliked video. A click posts a DELETE sync event so listeners drop the
 * video, sends negative feedback to the server, shows a toast, and logs a dislike through a new
 * UGC_VIDEO ShareLogger.
 */
package com.calbenor.android.manager.share.menu;

import android.content.Context;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.manager.share.ShareHelper;
import com.calbenor.android.manager.share.ShareLogger;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;

public class DislikeItem extends ShareItem<MGVideoInfo> {

    public DislikeItem(MGVideoInfo mgVideoInfo) {
        super(mgVideoInfo);
    }

    @Override
    public void onClick(Context context, MGVideoInfo item) {
        // The event goes out before the feedback call and does not wait for it. item must be
        // non-null.
        EventBus.getDefault().post(new VideoDataSyncEvent(VideoDataSyncEvent.SyncType.DELETE, item.getId()));
        MGHttpManager.getInstance().sendNegativeFeedback(item.getId());
        ToastUtils.showShortToast(context, R.string.share_dislike);

        // A fresh logger per click means each dislike gets its own session id.
        new ShareLogger(AppHolder.getContext(), ShareHelper.ShareType.UGC_VIDEO).reportDislike(item.getId(), item.getTitle());
    }

    @Override
    public int getTitleRes() {
        return R.string.video_menu_dislike;
    }

    @Override
    public int getIconRes() {
        return com.alibaba.vaka.video.R.drawable.ic_detail_dislike;
    }
}
