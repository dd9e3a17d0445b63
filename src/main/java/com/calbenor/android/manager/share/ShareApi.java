/*
 * Turns videos, hashtag topics, music topics, users and web pages into ShareContent of a matching
 * share type and shows it through a new ShareHelper. Most entry points call a build method
 * synchronously and then open a share dialog straight away. shareFromModel is asynchronous:
 * queryShareInfo fetches the video detail over the network, and the share menu opens only inside
 * its callback. No fields are kept, so every call stands alone with its own ShareHelper.
 */
package com.calbenor.android.manager.share;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.FeedResponse;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.entity.music.MusicTopic;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.ugc.topic.TopicModel;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.ActivityUtils;

public class ShareApi {

    /**
     * A failed fetch does nothing here, so the user sees no menu and no error. An empty response
     * shows nothing either, because queryShareInfo then calls neither callback.
     */
    public static void shareFromModel(final Context context, Model model) {
        queryShareInfo(model, new QueryShareInfoCallback() {
            @Override
            public void onGot(ShareContent output) {
                // Only show the menu when the context is not an activity that has already gone away
                if (!(context instanceof Activity) || ActivityUtils.isActivityAlive(context)) {
                    new ShareHelper(context, output).showShareMenu(true);
                }
            }

            @Override
            public void onFail() {

            }
        });
    }

    /**
     * Fetches the detail for the model's video id and builds UGC video content from the first
     * returned entity. A null or empty entity list returns early without calling onGot or onFail,
     * so callers cannot count on either one firing.
     */
    public static void queryShareInfo(Model model, final QueryShareInfoCallback callback) {
        MGHttpManager.getInstance().fetchVideoDetail(model.getVideoDetail().id, new MGHttpCallback() {
            @Override
            public void handleResponse(Object data) {
                // The response is cast to FeedResponse, so any other payload type would throw a
                // ClassCastException here.
                onFeedResponse((FeedResponse) data);
            }

            public void onFeedResponse(FeedResponse data) {
                ShareContent shareContent = new ShareContent(ShareHelper.ShareType.UGC_VIDEO);
                if (data == null || data.entities == null || data.entities.size() <= 0) {
                    return;
                }
                // Only the first entity is used; any further entities in the response are ignored.
                Entity entity = data.entities.get(0);
                MGVideoInfo videoInfo = new MGVideoInfo(entity);
                // The custom info's local path is set on videoInfo as well as on the share content
                // below, so both carry the downloaded file.
                if (model.getCustomInfo() != null) {
                    videoInfo.setPlayLocalUrl(model.getCustomInfo().videoLocalPath);
                }
                // The id is the video id, and unlike
                // buildVideoShareInfo no title is set on this path.
                shareContent.setId(videoInfo.getId());
                shareContent.setVideoUrl(videoInfo.getSharePlayUrl());
                shareContent.setOwnerId(videoInfo.getOwnerId());
                shareContent.setOwnerName(videoInfo.getOwnerName());
                shareContent.setUrl(videoInfo.getShareUrl());
                if (model.getCustomInfo() != null) {
                    shareContent.setLocalVideoPath(model.getCustomInfo().videoLocalPath);
                }
                // The icon comes from the cover of the caller's model, not from the freshly
                // fetched entity.
                shareContent.setIconUrl(model.getVideoDetail().imageCover.url);
                shareContent.setVideoInfo(videoInfo);
                // The callback may be null, which makes the request fire-and-forget.
                if (callback != null) {
                    callback.onGot(shareContent);
                }
            }

            @Override
            public void onResponseFail(Throwable e) {
                // Only a network failure reaches onFail, and no partial content is passed along.
                if (callback != null) {
                    callback.onFail();
                }
            }
        });
    }

    /**
     * Uses buildVideoShareInfo, so the content is marked hidden and has a title, unlike the
     * fetched path. The result is whatever showVideoShareDialog reports, and the dismiss listener
     * is passed on to it unchanged.
     */
    public static boolean shareVideoWithDialog(Context context, MGVideoInfo content, DialogInterface.OnDismissListener listener) {
        ShareContent shareContent = buildVideoShareInfo(content);
        ShareHelper helper = new ShareHelper(context, shareContent);
        return helper.showVideoShareDialog(content, listener);
    }

    /**
     * onGot gets fully built content; onFail fires only on a request failure, not on an empty
     * response.
     */
    public interface QueryShareInfoCallback {
        void onGot(ShareContent output);

        void onFail();
    }

    /**
     * Builds share content synchronously from an already loaded video, marked hidden, with the
     * local video path set to the local play path.
     */
    public static ShareContent buildVideoShareInfo(MGVideoInfo videoInfo) {
        ShareContent shareContent = new ShareContent(ShareHelper.ShareType.UGC_VIDEO);
        shareContent.setId(videoInfo.getId());
        shareContent.setTitle(videoInfo.getTitle());
        shareContent.setVideoUrl(videoInfo.getSharePlayUrl());
        shareContent.setOwnerId(videoInfo.getOwnerId());
        shareContent.setOwnerName(videoInfo.getOwnerName());
        shareContent.setUrl(videoInfo.getShareUrl());
        shareContent.setIconUrl(videoInfo.getCover());
        shareContent.setLocalVideoPath(videoInfo.getPlayLocalUrl());
        shareContent.setWatermarked(videoInfo.isShowDislike());
        shareContent.setVideoInfo(videoInfo);
        shareContent.setHidden(true);
        return shareContent;
    }

    /**
     * Builds hashtag content and opens the standard share dialog.
     */
    public static void shareUgcTopic(Context context, TopicModel topicModel) {
        ShareContent shareContent = buildUgcTopicShareInfo(topicModel);
        ShareHelper shareHelper = new ShareHelper(context, shareContent);
        shareHelper.showShareDialog();
    }

    /**
     * Only the URL and description text are set, so web page content has no id, title or icon.
     */
    public static void shareWebPage(Context context, String url, String desc) {
        ShareContent shareContent = new ShareContent(ShareHelper.ShareType.WEB_VIEW);
        shareContent.setUrl(url);
        shareContent.setText(desc);
        ShareHelper shareHelper = new ShareHelper(context, shareContent);
        shareHelper.showShareDialog();
    }

    /**
     * The content carries only the share URL, the numeric music id as text and the music title.
     */
    public static void shareMusicTopic(Context context, MusicTopic musicTopic) {
        ShareContent shareContent = buildMusicTopicShareInfo(musicTopic);
        ShareHelper shareHelper = new ShareHelper(context, shareContent);
        shareHelper.showShareDialog();
    }

    public static void shareUser(Context context, User user) {
        ShareContent shareContent = buildUserShareInfo(user);
        ShareHelper shareHelper = new ShareHelper(context, shareContent);
        shareHelper.showShareDialog();
    }

    /**
     * Every field is read through getDetail(), so the topic detail must already be loaded.
     */
    public static ShareContent buildUgcTopicShareInfo(TopicModel topicModel) {
        ShareContent shareContent = new ShareContent(ShareHelper.ShareType.HASH_TAG);
        shareContent.setUrl(topicModel.getDetail().getShareUrl());
        shareContent.setTitle(topicModel.getDetail().getHashTag());
        shareContent.setId(topicModel.getDetail().getHashTagId());
        // The text is read through the application context, so it does not depend on the caller's
        // context. A single-template topic gets the normal hashtag text; any other topic gets the
        // activity hashtag text.
        shareContent.setText(topicModel.isSingleTemplate() ? AppHolder.getContext().getString(R.string.ugc_share_normal_hash_tag) : AppHolder.getContext().getString(R.string.ugc_share_activity_hash_tag));
        return shareContent;
    }

    public static ShareContent buildMusicTopicShareInfo(MusicTopic musicTopic) {
        ShareContent shareContent = new ShareContent(ShareHelper.ShareType.MUSIC_TAG);
        shareContent.setUrl(musicTopic.shareUrl);
        // The numeric music id is stored as text in the id field.
        shareContent.setId(String.valueOf(musicTopic.musicDetail.id));
        shareContent.setTitle(musicTopic.musicDetail.title);
        return shareContent;
    }

    /**
     * Only the user's share URL is set, with no id or title.
     */
    public static ShareContent buildUserShareInfo(User user) {
        ShareContent shareContent = new ShareContent(ShareHelper.ShareType.USER);
        // No title or text is set, so the dialog has only the user's share URL to work with.
        shareContent.setUrl(user.getShareUrl());
        return shareContent;
    }
}
