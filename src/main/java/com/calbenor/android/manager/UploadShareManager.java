/*
 * Acts as one process-wide upload observer. getInstance creates the instance lazily, and its
 * private constructor is what subscribes it to UploadManager, so finished uploads are heard only
 * after getInstance has run once. On each finish, onFinished checks the upload and the app state,
 * then hands the top activity and a model from buildModel to ShareApi.shareFromModel. buildModel
 * combines the upload's id, title, local image path and local video path with the signed-in user
 * into an Entity wrapped in a Model.
 */
package com.calbenor.android.manager;

import android.app.Activity;
import android.text.TextUtils;

import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.inter.UploadObserverAdapter;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.calbenor.android.base.basefragment.model.CustomInfo;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.ImageCoverDetail;
import com.calbenor.android.base.basefragment.model.detail.UserDetail;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.core.manager.ActivityMgr;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.manager.share.ShareApi;

/**
 * Offers to share each video the user has just published: when an upload finishes while the app
 * is in front, the share menu opens for it.
 */
public class UploadShareManager extends UploadObserverAdapter {
    /**
     * Volatile so that the double-checked read outside the lock never sees an instance whose
     * construction, including its observer registration, is still in progress.
     */
    private static volatile UploadShareManager instance;

    public static UploadShareManager getInstance() {
        if (instance == null) {
            synchronized (UploadShareManager.class) {
                if (instance == null) {
                    instance = new UploadShareManager();
                }
            }
        }
        return instance;
    }

    private UploadShareManager() {
        // Nothing in this class unregisters, so the observer and the instance stay for the life of
        // the process.
        UploadManager.getInstance().addObserver(this);
    }

    @Override
    public void onFinished(UploadBean uploadBean) {
        super.onFinished(uploadBean);
        Activity activity = ActivityMgr.getInstance().getTopActivity();
        // The top activity is read before the checks because it is both a condition and the host
        // of the share menu. An upload with no server video id, or one that finishes while the app
        // is in the background, is dropped without retry.
        if (uploadBean == null || TextUtils.isEmpty(uploadBean.uploadVideoId) || activity == null
                || !ActivityMgr.getInstance().isAppForeground()) {
            return;
        }
        ShareApi.shareFromModel(activity, buildModel(uploadBean));
    }

    /**
     * A profile-video model of the uploaded video, by the current user, that plays and shows its
     * cover from the local files until the server's copy is loaded.
     */
    public static Model buildModel(UploadBean bean) {
        VideoDetail videoDetail = new VideoDetail();
        videoDetail.id = bean.uploadVideoId;
        videoDetail.title = bean.uploadVideoTitle;
        ImageCoverDetail cover = new ImageCoverDetail();
        cover.url = bean.uploadImage;
        cover.localUrl = bean.uploadImage;
        videoDetail.imageCover = cover;

        UserDetail userDetail = new UserDetail();
        User user = UserManager.getCurrentUser();
        // When no user is signed in, the user detail stays empty and the model is still built and
        // shared.
        if (user != null) {
            userDetail.uid = user.getUid();
            userDetail.username = user.getNickname();
            userDetail.icon = user.getAvatarUrl();
        }

        Entity entity = new Entity();
        entity.videoDetail = videoDetail;
        entity.userDetail = userDetail;
        entity.templateType = "USER_VIDEO";
        entity.reportType = "USER_VIDEO";

        CustomInfo customInfo = new CustomInfo();
        customInfo.videoLocalPath = bean.uploadVideoPath;
        customInfo.isNew = true;

        Model model = new Model(entity);
        model.setCustomInfo(customInfo);
        return model;
    }
}
