/*
 * Builds analytics events for the video detail screen. StatsBuilder gathers string params and an
 * optional BaseLogInfo, then either sends a click, with a target page and event id, or closes a
 * page view. logShow opens the page view for page "detailplay", and logHide closes it through the
 * builder. The click helpers differ only in target, event id and extra params such as
 * action_detail and quick. All of them except clickRecordPop skip a null video.
 */
package com.calbenor.android.ui.ugc.videodetail.stats;

import android.text.TextUtils;

import com.ali.android.record.bean.MusicInfo;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.util.log.DebugLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoDetailStatistics {
    public static class StatsBuilder {
        /**
         * Later puts overwrite earlier keys, so chain order decides. In logHide, withVideoId runs
         * after withVideo, so the passed id wins.
         */
        Map<String,String> params = new HashMap<>();
        BaseLogInfo logInfo;

        public static StatsBuilder create() {
            return new StatsBuilder();
        }

        /**
         * A null video writes the literal text "null" for video_id and video_title. theme_name is
         * written only when the joined hashtags are non-empty, and bgm_id only when there is music
         * info.
         */
        public StatsBuilder withVideo(MGVideoInfo videoDetail) {
            if (videoDetail == null) {
                params.put("video_id", "null");
                params.put("video_title", "null");
            } else {
                String theme = joinHashTags(videoDetail);
                if (!TextUtils.isEmpty(theme)) {
                    params.put("theme_name", theme);
                }
                params.put("video_id", videoDetail.getId());
                params.put("video_title", videoDetail.getTitle());
                params.put("avatar_id", videoDetail.getOwnerId());
                params.put("avatar_title", videoDetail.getOwnerName());
                params.put("trace_id", videoDetail.getTraceId());
                params.put("video_strgy", videoDetail.getStrategy());
                MusicInfo bgm = videoDetail.getMusicInfo();
                if (bgm != null) {
                    params.put("bgm_id", String.valueOf(bgm.id));
                }
            }
            return this;
        }

        public StatsBuilder put(String key, String value) {
            params.put(key, value);
            return this;
        }

        public StatsBuilder withVideoId(String id) {
            params.put("video_id", id);
            return this;
        }

        /**
         * A null tag leaves the params unchanged. Otherwise it overwrites the theme_name set by
         * withVideo, so clickHashTag reports only the clicked tag.
         */
        public StatsBuilder withHashTag(VideoDetail.HashTag hashTag) {
            if (hashTag == null) {
                return this;
            }
            params.put("theme_id", hashTag.id);
            params.put("theme_name", hashTag.tag);
            return this;
        }

        public StatsBuilder withActionDetail(String action_detail) {
            params.put("action_detail", action_detail);
            return this;
        }

        public StatsBuilder withLogInfo(BaseLogInfo logInfo) {
            this.logInfo = logInfo;
            return this;
        }

        /**
         * The params are added first, then the target page and event id are set. Then the
         * builder's logInfo, which is null unless withLogInfo was called, is merged in.
         */
        public void sendClick(final String page, String eid) {
            ClickLogInfo logInfo = new ClickLogInfo();
            logInfo.addExtras(params);
            logInfo.setTarget(page);
            logInfo.setEventId(eid);
            logInfo.mergeFrom(this.logInfo);
            LogDispatcher.logClick(logInfo);
        }

        /**
         * Closes a page view through logPageEnd; no page name is set here, so any page name must
         * come from the merged logInfo.
         */
        public void sendPv() {
            PvLogInfo logInfo = new PvLogInfo();
            logInfo.addExtras(params);
            logInfo.mergeFrom(this.logInfo);
            LogDispatcher.logPageEnd(logInfo);
        }
    }

    /**
     * Joins tag texts with single spaces: tags "a", "b", "c" give "a b c". Returns null for a null
     * video or for a null or empty tag list.
     */
    public static String joinHashTags(MGVideoInfo videoDetail) {
        if (videoDetail == null || videoDetail.getHashTags() == null) {
            return null;
        }
        List<VideoDetail.HashTag> hashTags = videoDetail.getHashTags();
        if(hashTags == null || hashTags.isEmpty()) return null;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hashTags.size(); i++) {
            VideoDetail.HashTag tag = hashTags.get(i);
            builder.append(tag.tag);
            if (i < hashTags.size() - 1) {
                builder.append(" ");
            }
        }
        return builder.toString();
    }

    // PV START
    public static void logShow(String playId, MGVideoInfo videoDetail,
                               BaseLogInfo logInfo) {
        // video_id comes from playId, not from videoDetail. trace_id and video_strgy are added
        // only when a video is given.
        PvLogInfo pvLogInfo = new PvLogInfo();
        pvLogInfo.setPage("detailplay");
        pvLogInfo.addExtra("video_id", playId);
        if (videoDetail != null) {
            pvLogInfo.addExtra("trace_id", videoDetail.getTraceId());
            pvLogInfo.addExtra("video_strgy", videoDetail.getStrategy());
        }
        pvLogInfo.mergeFrom(logInfo);
        LogDispatcher.logPageStart(pvLogInfo);
        DebugLog.debug("VideoDetailStatistics_pv", "show video_id:" + playId);
    }

    /**
     * Sends the page-end event that pairs with logShow's page start.
     */
    public static void logHide(MGVideoInfo videoDetail, String video_Id, BaseLogInfo logInfo) {
        StatsBuilder.create().withVideo(videoDetail).withVideoId(video_Id).withLogInfo(logInfo).sendPv();
        DebugLog.debug("VideoDetailStatistics_pv", "hide video_id:" + video_Id);
    }

    // PV END

    public static void clickAvatarPlay(MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        // Same target and event id as slideAvatarPlay; only action_detail, "button" or "slide",
        // tells them apart.
        StatsBuilder.create().withVideo(videoDetail).withActionDetail("button").sendClick("avatar", "play");
    }

    public static void slideAvatarPlay(MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).withActionDetail("slide").sendClick("avatar", "play");
    }

    public static void clickLikePlay(MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).withActionDetail("button").sendClick("like", "play");
    }

    public static void clickUnlikePlay(MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).withActionDetail("button").sendClick("unlike", "play");
    }

    public static void doubleTapLike(MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        // Shares the "like" target with clickLikePlay and is told apart by action_detail "double".
        StatsBuilder.create().withVideo(videoDetail).withActionDetail("double").sendClick("like", "play");
    }

    /**
     * When forbid is true, the target is "cmt" and quick is "0"; when false, the target is "qcmt"
     * and quick is "1".
     */
    public static void clickComment(boolean forbid, MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).put("quick", forbid ? "0" : "1").sendClick(forbid ? "cmt" : "qcmt", "play");
    }

    /**
     * Uses the same quick mapping as clickComment, but with a fixed target.
     */
    public static void clickCommentPost(boolean forbid, MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).put("quick", forbid ? "0" : "1").sendClick("cmt_post", "play");
    }

    public static void clickCommentPostSuccess(boolean forbid, MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).put("quick", forbid ? "0" : "1").sendClick("cmt_post_suc", "play");
    }

    public static void clickSubscribe(MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).sendClick("sub", "play");
    }

    public static void clickHashTag(VideoDetail.HashTag hashTag, MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).withHashTag(hashTag).sendClick("hashtag", "play");
    }

    public static void clickActiveShare(MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).sendClick("activeshare", "play");
    }

    public static void clickExit(MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).withActionDetail("button").sendClick("exit", "top");
    }

    public static void clickBgm(MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        StatsBuilder.create().withVideo(videoDetail).sendClick("bgm", "play");
    }

    /**
     * Has no null check; a null video is sent with the literal text "null" for video_id and
     * video_title.
     */
    public static void clickRecordPop(MGVideoInfo videoDetail) {
        StatsBuilder.create().withVideo(videoDetail).sendClick("record", "pop");
    }

    public static void clickSystemExit(MGVideoInfo videoDetail) {
        if (videoDetail == null) {
            return;
        }
        // Shares target and event id with clickExit; action_detail "system" tells it apart from
        // "button".
        StatsBuilder.create().withVideo(videoDetail).withActionDetail("system").sendClick("exit", "top");
    }




}
