/*
 * Fetches one video's detail through MGHttpManager and hands either the first entity or an error
 * to the callback. loadVideoInfo ignores calls while a request is in flight or once an entity is
 * cached, so each model delivers at most one success. loading is cleared on every outcome, so a
 * failed load can be retried by calling loadVideoInfo again.
 */
package com.calbenor.android.ui.ugc.videodetail;

import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.FeedResponse;
import com.calbenor.android.helper.MusicInfoHelper;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.network.base.common.MGHttpException;
import com.calbenor.base.util.CollectionUtils;

public class VideoDetailModel {

    /**
     * Public and checked for null on every response, so setting it to null drops results that
     * arrive later.
     */
    public IVideoDetailModelCallback callback;

    private Entity entity;

    private boolean loading;

    public VideoDetailModel(IVideoDetailModelCallback callback) {
        this.callback = callback;
    }

    public void loadVideoInfo(String vid) {

        if(loading || entity != null){
            return;
        }

        loading = true;
        MGHttpManager.getInstance().fetchVideoDetail(vid, new MGHttpCallback() {

            @Override
            public void handleResponse(Object response) {

                // Assumes the manager returns a FeedResponse; any other type throws
                // ClassCastException here.
                FeedResponse videoInfo = (FeedResponse) response;

                handleFeedResponse(videoInfo);
            }

            @Override
            public void onResponseFail(Throwable mgHttpException) {
                loading = false;
                if (callback != null) {
                    callback.onError(mgHttpException);
                }
            }

            public void handleFeedResponse(FeedResponse videoInfo) {

                // Cleared before the null-callback check, so a response that arrives with no
                // listener still lets a later load run. Its entity is not cached.
                loading = false;

                if (callback == null) {
                    return;
                }

                // A response the server marks unsuccessful becomes an MGHttpException carrying the
                // server message, error type 2 and the response status as the API error code.
                if (videoInfo != null && !videoInfo.isSuccessful()) {
                    MGHttpException exception = new MGHttpException(videoInfo.message);
                    exception.setErrorType(2);
                    exception.setApiErrorCode(videoInfo.status);
                    callback.onError(exception);
                    return;
                }

                // Only the first entity is used. It is cached, which blocks further loads, and its
                // music info is normalized before it is delivered.
                if (videoInfo != null && !CollectionUtils.isEmpty(videoInfo.entities) && videoInfo.entities.get(0) != null) {
                    entity = videoInfo.entities.get(0);
                    if (entity != null) {
                        MusicInfoHelper.normalizeMusicInfo(entity.musicDetail);
                    }
                    callback.onVideoInfoGot(entity);
                } else {
                    // A null response reports "Unknown error."; an empty entity list reports the
                    // response's own message.
                    String message = "Unknown error.";
                    if (videoInfo != null) {

                        message = videoInfo.getMessage();
                    }
                    callback.onError(new Exception(message));
                }


            }
        });

    }

    /**
     * Receives exactly one of the two calls per completed request.
     */
    public interface IVideoDetailModelCallback {

        void onVideoInfoGot(Entity videoInfo);

        void onError(Throwable e);
    }

}
