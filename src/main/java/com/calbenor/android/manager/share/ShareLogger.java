/*
 * Records analytics for sharing: exposure events go straight to LogDispatcher.logExposure, and
 * click events are assembled by the nested ShareLogBuilder, which fills one ClickLogInfo plus a
 * parameter map and hands them to LogDispatcher.logClick. Each logger fixes a session id and a
 * share type when it is built, and every builder it creates carries that id, so all events from
 * one logger share it. resolveActionName turns the share type and a position string into the page
 * or target name. buildExtras chooses parameter keys by share type.
 */
package com.calbenor.android.manager.share;

import android.content.Context;
import android.text.TextUtils;

import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;

import io.reactivex.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class ShareLogger {

    /**
     * Position strings compared by resolveActionName; BOTTOM_POSITION is also the fixed "class"
     * value for the file success and cancel events.
     */
    public static String TOP_POSITION = "top";
    public static String BOTTOM_POSITION = "bottom";
    public static String MIDDLE_POSITION = "middle";
    /**
     * Session id: the UTDevice.getUtdid value, an underscore, then the creation time in
     * milliseconds.
     */
    private final String shareId;
    private ShareHelper.ShareType shareType;

    public ShareLogger(Context context, ShareHelper.ShareType shareType) {
        // Two loggers created in the same millisecond with the same context get the same id.
        this.shareId = com.ut.device.UTDevice.getUtdid(context) + "_" + System.currentTimeMillis();
        this.shareType = shareType;
    }

    public void logExposure(String id, String title, String position) {
        ExposureLogInfo exposureLog = new ExposureLogInfo();
        // The page may be an empty string, for example UGC_VIDEO with an unmatched position, or
        // USER-style types absent from the switch; unlike reportShare, the exposure is still sent
        // then.
        exposureLog.setPage(resolveActionName(shareType, position));
        exposureLog.setScene("activeshare");
        exposureLog.setParams(buildExtras(id, title));
        LogDispatcher.logExposure(exposureLog);
    }


    /**
     * Logs a "filesuc" event only for UGC_VIDEO and HASH_TAG; any other share type sends nothing.
     */
    public void reportFileSuccess(ShareHelper.PlatformType type, String id, String title) {
        switch (shareType) {
            case UGC_VIDEO:
                ShareLogBuilder.create(shareId).withVideo(id, title).withClass(BOTTOM_POSITION)
                        .sendAction(type, "filesuc");
                break;
            case HASH_TAG:
                ShareLogBuilder.create(shareId).withHashtag(id, title).withClass(BOTTOM_POSITION)
                        .sendAction(type, "filesuc");
                break;
        }
    }

    /**
     * Same shape as reportFileSuccess, with action "filecancel".
     */
    public void reportFileCancel(ShareHelper.PlatformType type, String id, String title) {
        switch (shareType) {
            case UGC_VIDEO:
                ShareLogBuilder.create(shareId).withVideo(id, title).withClass(BOTTOM_POSITION)
                        .sendAction(type, "filecancel");
                break;
            case HASH_TAG:
                ShareLogBuilder.create(shareId).withHashtag(id, title).withClass(BOTTOM_POSITION)
                        .sendAction(type, "filecancel");
                break;
        }
    }

    /**
     * Sends a "select" event only when the action name is non-empty, so a UGC_VIDEO share with a
     * null or unknown position is dropped. The position is used twice: to pick the target and as
     * the "class" param. withClass runs after withParams, so it wins if the extras ever held a
     * "class" key. content must be non-null.
     */
    public void reportShare(ShareHelper.PlatformType type, ShareContent content, String position) {
        String actionName = resolveActionName(shareType, position);
        if (!TextUtils.isEmpty(actionName)) {
            ShareLogBuilder.create(shareId)
                    .withTarget(actionName)
                    .withPosition("activeshare")
                    .withParams(buildExtras(content.getId(), content.getTitle()))
                    .withExtra("avatar_id", content.getOwnerId())
                    .withExtra("avatar_title", content.getOwnerName())
                    .withClass(position)
                    .send(type);
        }
    }

    /**
     * Only UGC_VIDEO depends on position: bottom gives "play", top gives "upload", middle gives
     * "replay", anything else gives "". Other listed types ignore position, and unlisted ones give
     * "". Only the middle check ignores case, so "MIDDLE" yields "replay" while "BOTTOM" yields
     * "". A null position fails all three checks.
     */
    private String resolveActionName(ShareHelper.ShareType shareType, String position) {
        String actionName = "";
        switch (shareType) {
            case UGC_VIDEO:
                if (BOTTOM_POSITION.equals(position)) {
                    actionName = "play";
                } else if (TOP_POSITION.equals(position)) {
                    actionName = "upload";
                } else if (MIDDLE_POSITION.equalsIgnoreCase(position)) {
                    actionName = "replay";
                }
                break;
            case HASH_TAG:
                actionName = "top";
                break;
            case USER:
                actionName = "friend";
                break;
            case MUSIC_TAG:
                actionName = "music";
                break;
        }
        return actionName;
    }

    /**
     * The null position means a UGC_VIDEO logger sends an empty target here, while a HASH_TAG
     * logger sends "top". The null platform leaves the platform field unset.
     */
    public void reportDislike(String id, String title) {
        ShareLogBuilder.create(shareId)
                .withVideo(id, title)
                .withTarget(resolveActionName(shareType, null))
                .withPosition("dislike")
                .sendAction(null, "dislike");
    }

    /**
     * Sets no target and no platform; only the position, the video params and the "report" action.
     */
    public void reportVideoReport(String id, String title) {
        ShareLogBuilder.create(shareId)
                .withPosition("activeshare")
                .withVideo(id, title)
                .sendAction(null, "report");
    }

    /**
     * MUSIC_TAG fills only music_id. USER and any unlisted type give an empty map, because the
     * isEmpty checks skip the null keys. A null id or title is still stored, since HashMap accepts
     * null values.
     */
    private Map<String, String> buildExtras(String id, String title) {
        Map<String, String> params = new HashMap<>();
        String idParam = null, titleParam = null;
        switch (shareType) {
            case UGC_VIDEO:
                idParam = "video_id";
                titleParam = "video_title";
                break;
            case HASH_TAG:
                idParam = "hashtag_id";
                titleParam = "hashtag_name";
                break;
            case MUSIC_TAG:
                idParam = "music_id";
                break;
        }

        if (!TextUtils.isEmpty(idParam)) {
            params.put(idParam, id);
        }

        if (!TextUtils.isEmpty(titleParam)) {
            params.put(titleParam, title);
        }
        return params;
    }

    /**
     * Collects fields for one click event. Every with* call must come before send or sendAction,
     * because the params are attached at send time. Params with the same key overwrite each other,
     * so the later call wins.
     */
    public static class ShareLogBuilder {

        private Map<String, String> params = new HashMap<>();
        private ClickLogInfo clickLog;

        public static ShareLogBuilder create(String shareId) {
            return new ShareLogBuilder(shareId);
        }

        ShareLogBuilder(String shareId) {
            // Session id and category "share" are set for every event this builder produces.
            clickLog = new ClickLogInfo();
            clickLog.setSessionId(shareId);
            clickLog.setCategory("share");
        }


        public ShareLogBuilder withPosition(String position) {
            clickLog.setPosition(position);
            return this;
        }

        public ShareLogBuilder withTarget(String target) {
            clickLog.setTarget(target);
            return this;
        }

        public ShareLogBuilder withVideo(String videoId, String videoTitle) {
            params.put("cate", "video");
            params.put("video_id", videoId);
            params.put("video_title", videoTitle);
            return this;
        }

        public ShareLogBuilder withHashtag(String hashtagId, String hashtagName) {
            params.put("cate", "hashtag");
            params.put("hashtag_id", hashtagId);
            params.put("hashtag_name", hashtagName);
            return this;
        }


        public ShareLogBuilder withParams(Map<String, String> params) {
            // putAll overwrites keys already set by withVideo or withHashtag, so call order
            // decides which values go out.
            this.params.putAll(params);
            return this;
        }

        public ShareLogBuilder withExtra(String key, String value) {
            clickLog.putExtra(key, value);
            return this;
        }

        public ShareLogBuilder withClass(String clazz) {
            params.put("class", clazz);
            return this;
        }

        public void send(ShareHelper.PlatformType type) {
            sendAction(type, "select");
        }

        /**
         * A null type leaves the platform unset. Enum values missing from the switch are sent as
         * "unknown".
         */
        public void sendAction(@Nullable ShareHelper.PlatformType type, String action) {
            clickLog.setAction(action);
            if (type != null) {
                String platformType;
                switch (type) {
                    case FACEBOOK:
                        platformType = "facebook";
                        break;
                    case MESSENGER:
                        platformType = "messenger";
                        break;
                    case WHATS_APP:
                        platformType = "whatsapp";
                        break;
                    case TWITTER:
                        platformType = "twitter";
                        break;
                    case SHARE_IT:
                        platformType = "shareit";
                        break;
                    case COPY_LINK:
                        platformType = "copy";
                        break;
                    case LINE:
                        platformType = "line";
                        break;
                    case INSTAGRAM:
                        platformType = "ins";
                        break;
                    case SYSTEM:
                        platformType = "sys";
                        break;

                    default:
                        platformType = "unknown";
                }
                clickLog.setPlatform(platformType);
            }
            clickLog.setParams(params);
            LogDispatcher.logClick(clickLog);
        }
    }
}
