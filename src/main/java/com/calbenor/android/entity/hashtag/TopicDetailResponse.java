/*
 * API response describing a hashtag topic: id and name, share link and text, descriptions and
 * shoot-button hints in two languages, cover, totals, an activity id, the topic user's profile,
 * and any bound music or magic-emoji details. Each private field has a plain setter and getter.
 * fastjson also accepts the bindingMusicDetail and bindingMagicEmojiDetail keys for the two bound
 * objects. TopicUserDetail nests the user profile and uses Lombok alongside its handwritten
 * accessors.
 */
package com.calbenor.android.entity.hashtag;

import com.ali.android.record.bean.MagicInfo;
import com.ali.android.record.bean.MusicInfo;
import com.alibaba.fastjson.annotation.JSONField;
import com.calbenor.base.network.apimodel.base.BaseApiModel;

import lombok.Data;

public class TopicDetailResponse extends BaseApiModel {
    private String hashTagId;//话题id
    private String hashTag;//话题名称
    private String shareUrl;//分享连接
    private String shareMsg;//分享文案
    /**
     * Starts at 1 rather than 0, so an instance whose setter is never called reports template type
     * 1.
     */
    private int templateType = 1;
    private String brief;//描述
    private String briefEn;//描述En
    private String coverImgUrl;//封面
    private String shootButtonTipAr;//shoot按钮上提示阿拉伯语
    private String shootButtonTipEn;//shoot按钮上提示英语
    /**
     * Held as an int rather than a boolean; nothing here interprets its value.
     */
    private int bindMagicEmoji;
    /**
     * int totals top out at 2147483647, unlike the long follower counts in TopicUserDetail.
     */
    private int totalLike;
    private int totalVideo;
    /**
     * Stays null until setUserDetail is called, so callers of getUserDetail must handle null.
     */
    private TopicUserDetail userDetail;
    private int activityId;//活动id
    /**
     * Besides its own field name, fastjson also reads this object from the bindingMusicDetail key.
     */
    @JSONField(alternateNames = "bindingMusicDetail")
    private MusicInfo musicInfo;
    /**
     * Besides its own field name, fastjson also reads this object from the bindingMagicEmojiDetail
     * key.
     */
    @JSONField(alternateNames = "bindingMagicEmojiDetail")
    private MagicInfo magicInfo;

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public void setBindMagicEmoji(int bindMagicEmoji) {
        this.bindMagicEmoji = bindMagicEmoji;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public void setBriefEn(String briefEn) {
        this.briefEn = briefEn;
    }

    public void setCoverImgUrl(String coverImgUrl) {
        this.coverImgUrl = coverImgUrl;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }

    public void setHashTagId(String hashTagId) {
        this.hashTagId = hashTagId;
    }

    public void setMagicInfo(MagicInfo magicInfo) {
        this.magicInfo = magicInfo;
    }

    public void setMusicInfo(MusicInfo musicInfo) {
        this.musicInfo = musicInfo;
    }

    public void setShareMsg(String shareMsg) {
        this.shareMsg = shareMsg;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setShootButtonTipAr(String shootButtonTipAr) {
        this.shootButtonTipAr = shootButtonTipAr;
    }

    public void setShootButtonTipEn(String shootButtonTipEn) {
        this.shootButtonTipEn = shootButtonTipEn;
    }

    /**
     * Overwrites the default of 1 with any value, including 0.
     */
    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    public void setTotalLike(int totalLike) {
        this.totalLike = totalLike;
    }

    public void setTotalVideo(int totalVideo) {
        this.totalVideo = totalVideo;
    }

    public void setUserDetail(TopicUserDetail userDetail) {
        this.userDetail = userDetail;
    }

    public String getHashTagId() {
        return hashTagId;
    }

    public String getHashTag() {
        return hashTag;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShareMsg() {
        return shareMsg;
    }

    public int getTemplateType() {
        return templateType;
    }

    public String getBrief() {
        return brief;
    }

    public String getBriefEn() {
        return briefEn;
    }

    public String getCoverImgUrl() {
        return coverImgUrl;
    }

    public String getShootButtonTipAr() {
        return shootButtonTipAr;
    }

    public String getShootButtonTipEn() {
        return shootButtonTipEn;
    }

    public int getBindMagicEmoji() {
        return bindMagicEmoji;
    }

    public int getTotalLike() {
        return totalLike;
    }

    public int getTotalVideo() {
        return totalVideo;
    }

    public TopicUserDetail getUserDetail() {
        return userDetail;
    }

    public int getActivityId() {
        return activityId;
    }

    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    public MagicInfo getMagicInfo() {
        return magicInfo;
    }

    @Data
    public static class TopicUserDetail {
        private String uid;
        private String username;
        private String avatarUrl;
        /**
         * long rather than int, so follower counts beyond the int range still fit.
         */
        private long followedNum;//粉丝数
        private long followNum;
        private String identity;//身份集合
        /**
         * As a boolean field its getter is isFollowed, following the bean convention that fastjson
         * and Lombok both recognise.
         */
        private boolean followed;

        public void setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
        }

        public void setFollowNum(long followNum) {
            this.followNum = followNum;
        }

        public void setFollowed(boolean followed) {
            this.followed = followed;
        }

        public void setFollowedNum(long followedNum) {
            this.followedNum = followedNum;
        }

        public void setIdentity(String identity) {
            this.identity = identity;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUid() {
            return uid;
        }

        public String getUsername() {
            return username;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        public long getFollowedNum() {
            return followedNum;
        }

        public long getFollowNum() {
            return followNum;
        }

        public String getIdentity() {
            return identity;
        }

        public boolean isFollowed() {
            return followed;
        }
    }
}
