/*
 * Menu entry for reporting a video. A click opens MageReportDialog with the video's id and title,
 * then logs a "report" event through a new UGC_VIDEO ShareLogger.
 */
package com.calbenor.android.manager.share.menu;

import android.content.Context;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.manager.share.ShareHelper;
import com.calbenor.android.manager.share.ShareLogger;
import com.calbenor.android.manager.share.dialog.MageReportDialog;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;

public class VideoActionItem extends ShareItem<MGVideoInfo> {

    public VideoActionItem(MGVideoInfo videoInfo) {
        super(videoInfo);
    }

    @Override
    public void onClick(Context context, MGVideoInfo item) {
        new MageReportDialog(context, item.getId(), item.getTitle()).show();
        // The event is logged in the same click, right after show() is called, not from anything
        // done inside the dialog.
        new ShareLogger(AppHolder.getContext(), ShareHelper.ShareType.UGC_VIDEO).reportVideoReport(item.getId(), item.getTitle());
    }

    @Override
    public int getTitleRes() {
        return R.string.video_menu_report;
    }

    @Override
    public int getIconRes() {
        return com.alibaba.vaka.video.R.drawable.ic_report;
    }
}
