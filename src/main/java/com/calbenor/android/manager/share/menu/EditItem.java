/*
 * Menu entry for the video's private or public status. Title, icon and dialog title all switch on
 * VideoState.isPrivateVideo(item). Confirming the CommonDialog calls updateVideoStatus, which
 * sends the request on the io scheduler and handles the result on the main thread. On success it
 * writes the status to the item, notifies VideoStateObserver and toasts; on failure it logs and
 * toasts.
 */
package com.calbenor.android.manager.share.menu;

import android.annotation.SuppressLint;
import android.content.Context;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.base.play.VideoState;
import com.calbenor.android.manager.share.dialog.CommonDialog;
import com.calbenor.android.manager.video_status.VideoStateObserver;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.android.base.util.ExceptionUtils;

import io.reactivex.functions.Consumer;

public class EditItem extends ShareItem<MGVideoInfo> {

    public EditItem(MGVideoInfo videoInfo) {
        super(videoInfo);
    }

    @Override
    public int getTitleRes() {
        // The label names the other state, so a private video shows the "public" option.
        return VideoState.isPrivateVideo(item) ? R.string.video_menu_public : R.string.video_menu_private;
    }

    @Override
    public int getIconRes() {
        return VideoState.isPrivateVideo(item) ? com.alibaba.vaka.video.R.drawable.ic_video_public_36 : com.alibaba.vaka.video.R.drawable.ic_video_private_36;
    }

    @Override
    public void onClick(Context context, MGVideoInfo item) {
        // Nothing is shown unless the context is a live activity.
        if (!ActivityUtils.isActivityAlive(context)) {
            return;
        }

        CommonDialog commonDialog = new CommonDialog(context);
        commonDialog.setTitle(VideoState.isPrivateVideo(item)
                ? com.alibaba.vaka.video.R.string.dialog_title_set_video_public : com.alibaba.vaka.video.R.string.dialog_title_set_video_private);

        // The request starts before the dialog closes. The isShowing check avoids dismissing a
        // dialog that is already gone.
        commonDialog.setOkListener(view -> {
            updateVideoStatus();
            if (commonDialog.isShowing()) {
                commonDialog.dismiss();
            }
        });
        commonDialog.setCancelListener(view -> {
            if (commonDialog.isShowing()) {
                commonDialog.dismiss();
            }
        });

        commonDialog.show();
    }

    @SuppressLint("CheckResult")
    private void updateVideoStatus() {
        // The state is taken from the item's current private status through VideoState.fromState,
        // and that same state is sent, written back and passed to the observer. The item field is
        // used, not the onClick argument.
        VideoState state = VideoState.fromState(item.getPrivateStatus());
        MGHttpManager.getInstance()
                .updateVideoPrivateStatus(item.getId(), state.getState())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseApiModel>() {
                    @Override
                    public void accept(BaseApiModel baseApiModel) throws Exception {
                        onSuccess(baseApiModel);
                    }
                    public void onSuccess(BaseApiModel baseApiModel) throws Exception {
                        DebugLog.debug("video-status", item.getId()
                                + "updateVideoStatus to " + state.getState() + " successful");
                        // The local object changes only after the server call succeeds; a failure
                        // leaves it as it was.
                        item.setPrivateStatus(state.getState());
                        VideoStateObserver.getInstance()
                                .notifyVideoStateChanged(item.getId(), state);
                        ToastUtils.showShortToast(
                                AppHolder.getContext(), com.alibaba.vaka.video.R.string.set_success);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        onFailure(e);
                    }

                    public void onFailure(Throwable e) throws Exception {
                        DebugLog.error("video-status", item.getId()
                                + "updateVideoStatus to " + state.getState() + " failure");
                        ExceptionUtils.logError("video-status", e);
                        ToastUtils.showShortToast(
                                AppHolder.getContext(), com.alibaba.vaka.video.R.string.set_failed);
                    }
                });
    }
}
