/*
 * Wires the "more" icon and text on the detail screen to the share dialog, and the save icon to a
 * listener from the caller. bind stores the video the share dialog will use, and while the dialog
 * is open the host's guides are suppressed. reset clears the bound video and flags, and release
 * also drops the host and activity.
 */
package com.calbenor.android.ui.ugc.videodetail.Interaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.manager.share.ShareApi;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;

public class VideoMoreMenu {
    private VideoDetailInteractionView host;
    private ImageView moreIcon;
    private TextView moreText;
    private MGVideoInfo videoInfo;
    private boolean shareShown;
    private boolean shareBusy = false;
    private Activity activity;

    /**
     * All views are found under the host's root view; save clicks go straight to the caller's
     * listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    VideoMoreMenu(VideoDetailInteractionView host, Activity activity, View.OnClickListener listener) {
        this.host = host;
        this.activity = activity;
        View root = this.host.getRootView();

        moreIcon = root.findViewById(R.id.iv_menu_more);
        moreText = root.findViewById(R.id.tv_menu_more);
        root.findViewById(R.id.iv_menu_save).setOnClickListener(listener);

        moreText.setOnClickListener( this::onMoreTextClick);
        moreIcon.setOnClickListener( this::onMoreIconClick);
    }

    private void onMoreTextClick(View v) {
        showShareMenu();
    }

    private void onMoreIconClick(View v) {
        showShareMenu();
    }

    /**
     * Does nothing until a video is bound; the guide suppression, click log and shareShown flag
     * apply only when ShareApi reports that the dialog was shown.
     */
    private void showShareMenu() {
        if (shareBusy || videoInfo == null){
            return;
        }
        // Guides are suppressed while the dialog is open and allowed again on dismiss. shareShown
        // stays true after dismiss until reset.
        boolean show = ShareApi.shareVideoWithDialog(activity, videoInfo,this::onShareDismiss);
        if (show) {
            host.setGuideSuppressed(true);

            ClickLogInfo clickLogInfo = new ClickLogInfo();
            clickLogInfo.setAction("play");
            clickLogInfo.setModule("more");
            clickLogInfo.addParam("video_id",videoInfo.getId());
            LogDispatcher.logClick(clickLogInfo);
            shareShown = true;
        }
    }

    private void onShareDismiss(DialogInterface dialog) {
        host.setGuideSuppressed(false);
    }


    /**
     * True once a share dialog has opened since the last reset.
     */
    public boolean isShareShown() {
        return shareShown;
    }

    public void reset() {
        videoInfo = null;
        shareShown = false;
        shareBusy = false;
    }

    /**
     * After release the view listeners stay attached, but showShareMenu returns early because no
     * video is bound.
     */
    public void release() {
        reset();
        activity = null;
        host = null;
    }

    /**
     * Replaces the video that later share taps will use.
     */
    public void bind(MGVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
        refresh();
    }

    private void refresh() {

    }
}
