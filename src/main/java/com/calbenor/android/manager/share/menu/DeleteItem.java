/*
 * Menu entry that either deletes a video or makes it private. The dialog it shows depends on two
 * things: whether the video is private, and whether the current user has user source 1, called
 * agency in the code. The dialog's cancel and confirm callbacks lead to deleteVideo or
 * setVideoPrivate. deleteVideo uses a callback HTTP API, posts a DELETE sync event and closes the
 * activity. setVideoPrivate runs an RxJava request on the io scheduler, handles the result on the
 * main thread, updates the local object and notifies VideoStateObserver.
 */
package com.calbenor.android.manager.share.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.base.play.VideoState;
import com.calbenor.android.base.util.ExceptionUtils;
import com.calbenor.android.core.manager.DialogManager;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.manager.video_status.VideoStateObserver;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.network.base.common.MGHttpException;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.log.DebugLog;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

public class DeleteItem extends ShareItem<MGVideoInfo> {

    public DeleteItem(MGVideoInfo mgVideoInfo) {
        super(mgVideoInfo);
    }

    @Override
    public void onClick(Context context, MGVideoInfo mgVideoInfo) {
        // Context must be a live Activity, because it is cast below. A null video returns
        // silently.
        if(!ActivityUtils.isActivityAlive(context) || mgVideoInfo == null) {
            return;
        }
        final boolean agency = checkAgencyUser();
        final boolean isPrivate = VideoState.isPrivateVideo(mgVideoInfo);
        final Activity activity = (Activity) context;
        final DialogManager dialogManager = new DialogManager(activity);
        // Outcomes: public, non-agency: cancel deletes, confirm makes private. Private,
        // non-agency: cancel does nothing, confirm deletes. Public, agency: only confirm acts,
        // making it private. Private, agency: neither button acts.
        dialogManager.showDeleteDialog(isPrivate, agency, new DialogManager.OnDialogListener() {
            @Override
            public void onCancel() {
                if (!agency && !isPrivate) {
                    deleteVideo(activity, mgVideoInfo);
                }
            }

            @Override
            public void onConfirm() {
                if (!isPrivate) {
                    setVideoPrivate(mgVideoInfo);
                } else if (!agency && isPrivate) {
                    deleteVideo(activity, mgVideoInfo);
                }
            }
        });
    }

    /**
     * On success the DELETE sync event is posted first, so other listeners drop the video; then
     * the given activity is finished.
     */
    private void deleteVideo(final Activity activity, final MGVideoInfo mgVideoInfo) {
        MGHttpManager.getInstance().deleteVideo(mgVideoInfo.getId(), new MGHttpCallback() {
            @Override
            public void handleResponse(Object result) {
                // The result is cast to BaseApiModel, so the callback expects that type.
                onDeleteSuccess((BaseApiModel) result);
            }

            public void onDeleteSuccess(BaseApiModel baseApiModel) {
                EventBus.getDefault().post(new VideoDataSyncEvent(VideoDataSyncEvent.SyncType.DELETE,mgVideoInfo.getId()));
                activity.finish();
                ToastUtils.showShortToast(AppHolder.getContext(), R.string.ugc_delete_success);
            }

            @Override
            public void onResponseFail(Throwable e) {
                // This specific API error code shows the agency-delete message instead of the
                // generic failure toast.
                if (handleAgencyError(e)) {
                    return;
                }
                ToastUtils.showShortToast(AppHolder.getContext(), R.string.ugc_delete_fail);
            }
        });
    }

    @SuppressLint("CheckResult")
    private void setVideoPrivate(final MGVideoInfo mgVideoInfo) {

        // Always requests the private status, whatever the video's current state.
        MGHttpManager.getInstance()
                .updateVideoPrivateStatus(mgVideoInfo.getId(),  VideoState.STATUS_PRIVATE.getState())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseApiModel>() {
                    @Override
                    public void accept(BaseApiModel baseApiModel) throws Exception {
                        onSuccess(baseApiModel);
                    }

                    public void onSuccess(BaseApiModel baseApiModel) throws Exception {
                        // Logging and the observer notification use the item field set in the
                        // constructor, while the status is written to the mgVideoInfo argument.
                        DebugLog.debug("delete-video", item.getId()
                                + "updateVideoStatus to private successful");
                        mgVideoInfo.setPrivateStatus(VideoState.STATUS_PRIVATE.getState());
                        VideoStateObserver.getInstance()
                                .notifyVideoStateChanged(item.getId(), VideoState.STATUS_PRIVATE);
                        ToastUtils.showShortToast(
                                AppHolder.getContext(), com.alibaba.vaka.video.R.string.set_success);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        onFailure(e);
                    }
                    public void onFailure(Throwable e) throws Exception {
                        DebugLog.error("delete-video", item.getId()
                                + "updateVideoStatus to private failure");
                        ExceptionUtils.logError("delete-video", e);
                        ToastUtils.showShortToast(
                                AppHolder.getContext(), com.alibaba.vaka.video.R.string.set_failed);
                    }
                });
    }
    /**
     * No logged-in user counts as not agency.
     */
    private boolean checkAgencyUser() {
        User user = UserManager.getCurrentUser();
        return user != null
                && user.getUserSource() == 1;
    }

    private boolean handleAgencyError(Throwable e) {
        if (MGHttpException.isApiError(e,-30006)) {
            ToastUtils.showShortToast(AppHolder.getContext(), R.string.title_agency_delete_video);
            return true;
        }
        return false;
    }

    @Override
    public int getTitleRes() {
        return R.string.video_menu_delete;
    }

    @Override
    public int getIconRes() {
        return com.alibaba.vaka.video.R.drawable.ic_delete;
    }
}
