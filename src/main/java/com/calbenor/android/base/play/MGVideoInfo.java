/*
 * Flattens an Entity's video detail, user detail, music info and position into one serializable
 * video record that player code reads through IVideoSource. The two-argument constructor copies
 * most fields from the entity but can carry strategy and traceId over from an earlier record. The
 * HD, SD and LD source getters delegate to the held VideoDetail and return null when none is held,
 * and matchVideoSource picks whichever of them has a given play URL. The follow flag and owner
 * accessors read the held UserDetail, falling back to false or an empty string when it is absent.
 */
package com.calbenor.android.base.play;

import android.text.TextUtils;

import com.ali.android.record.bean.MusicInfo;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.detail.IVideoSource;
import com.calbenor.android.base.basefragment.model.detail.UserDetail;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.basefragment.model.detail.VideoSourceInfo;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class MGVideoInfo implements IVideoSource, Serializable {

    private String id;
    private String title;
    private boolean liked;
    private int vvCount;
    private int commentCount;
    private int likeCount;
    private int shareCount;
    private int sourceType;
    private String createTime;
    private String publishTime;
    private String cover;
    /**
     * Not filled by either constructor; only setFixedCover assigns it, so it starts null.
     */
    private String fixedCover;
    private int coverWidth;
    private int coverHeight;
    /**
     * The constructor sets this from the entity, but the source getters still check it for null
     * because setVideoDetail can replace it with null.
     */
    private VideoDetail videoDetail;
    private String playUrl;
    private String preLoadUrl;
    private String preLoadStrategy;
    private String sharePlayUrl;
    /**
     * Not filled by either constructor; only setPlayLocalUrl assigns it.
     */
    private String playLocalUrl;
    private String shareUrl;
    private String hashTag;
    private String privateStatus;
    /**
     * Not filled by either constructor; only setFixedOwnerCover assigns it.
     */
    private String fixedOwnerCover;
    /**
     * May be null when the entity had none; isFollowed, setFollowed and the owner getters each
     * check for that.
     */
    private UserDetail userDetail;
    /**
     * Not filled by either constructor, so it stays false until setShowDislike is called.
     */
    private boolean showDislike;
    private long duration;
    private List<VideoDetail.HashTag> hashTags;
    private MusicInfo musicInfo;
    private int position;
    /**
     * Public as well as settable; the two-argument constructor copies it from a passed-in record
     * instead of from the entity.
     */
    public String strategy;
    /**
     * Copied together with strategy: both come from the same source, either the earlier record or
     * the entity's video detail.
     */
    private String traceId;

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setCoverHeight(int coverHeight) {
        this.coverHeight = coverHeight;
    }

    public void setCoverWidth(int coverWidth) {
        this.coverWidth = coverWidth;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFixedCover(String fixedCover) {
        this.fixedCover = fixedCover;
    }

    public void setFixedOwnerCover(String fixedOwnerCover) {
        this.fixedOwnerCover = fixedOwnerCover;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }

    public void setHashTags(List<VideoDetail.HashTag> hashTags) {
        this.hashTags = hashTags;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setMusicInfo(MusicInfo musicInfo) {
        this.musicInfo = musicInfo;
    }

    public void setPlayLocalUrl(String playLocalUrl) {
        this.playLocalUrl = playLocalUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPreLoadStrategy(String preLoadStrategy) {
        this.preLoadStrategy = preLoadStrategy;
    }

    public void setPreLoadUrl(String preLoadUrl) {
        this.preLoadUrl = preLoadUrl;
    }

    public void setPrivateStatus(String privateStatus) {
        this.privateStatus = privateStatus;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public void setSharePlayUrl(String sharePlayUrl) {
        this.sharePlayUrl = sharePlayUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setShowDislike(boolean showDislike) {
        this.showDislike = showDislike;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Writes the same field that callers can also assign directly through the public strategy
     * member.
     */
    public void setStrategy(String strategy) {
        this.strategy = strategy;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setUserDetail(UserDetail userDetail) {
        this.userDetail = userDetail;
    }

    public void setVideoDetail(VideoDetail videoDetail) {
        this.videoDetail = videoDetail;
    }

    public void setVvCount(int vvCount) {
        this.vvCount = vvCount;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isLiked() {
        return liked;
    }

    public int getVvCount() {
        return vvCount;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public int getShareCount() {
        return shareCount;
    }

    public int getSourceType() {
        return sourceType;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public String getCover() {
        return cover;
    }

    public String getFixedCover() {
        return fixedCover;
    }

    public int getCoverWidth() {
        return coverWidth;
    }

    public int getCoverHeight() {
        return coverHeight;
    }

    public String getSharePlayUrl() {
        return sharePlayUrl;
    }

    public String getPlayLocalUrl() {
        return playLocalUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getHashTag() {
        return hashTag;
    }

    public String getPrivateStatus() {
        return privateStatus;
    }

    public String getFixedOwnerCover() {
        return fixedOwnerCover;
    }

    public UserDetail getUserDetail() {
        return userDetail;
    }

    public boolean isShowDislike() {
        return showDislike;
    }

    public long getDuration() {
        return duration;
    }

    public List<VideoDetail.HashTag> getHashTags() {
        return hashTags;
    }

    public MusicInfo getMusicInfo() {
        return musicInfo;
    }

    public int getPosition() {
        return position;
    }

    public String getStrategy() {
        return strategy;
    }

    public String getTraceId() {
        return traceId;
    }

    /**
     * With no earlier record, strategy and traceId are read from the entity's own video detail.
     */
    public MGVideoInfo(Entity entity) {
        this(entity, null);
    }

    /**
     * Requires entity, entity.videoDetail and its imageCover to be non-null because each is
     * dereferenced directly; userDetail and musicDetail are copied as they are and may be null.
     */
    public MGVideoInfo(Entity entity, MGVideoInfo info) {
        this.id = entity.videoDetail.id;
        this.title = entity.videoDetail.title;
        this.liked = entity.videoDetail.like;
        this.vvCount = entity.videoDetail.vvCount;
        this.commentCount = entity.videoDetail.commentCount;
        this.likeCount = entity.videoDetail.likeCount;
        this.shareCount = entity.videoDetail.shareCount;
        this.createTime = entity.videoDetail.createTime;
        this.publishTime = entity.videoDetail.publishedTime;
        // Cover url, width and height all come from the one imageCover object, so a null
        // imageCover stops the whole constructor with an exception.
        this.cover = entity.videoDetail.imageCover.url;
        this.coverWidth = entity.videoDetail.imageCover.width;
        this.coverHeight = entity.videoDetail.imageCover.height;
        this.videoDetail = entity.videoDetail;
        this.playUrl = entity.videoDetail.playUrl;
        this.preLoadUrl = entity.videoDetail.preloadUrl;
        this.preLoadStrategy = entity.videoDetail.preloadStrategy;
        this.sharePlayUrl = entity.videoDetail.sharePlayUrl;
        this.shareUrl = entity.videoDetail.shareUrl;
        this.hashTag = entity.videoDetail.hashTag;
        this.privateStatus = entity.videoDetail.privateStatus;
        this.userDetail = entity.userDetail;
        this.hashTags = entity.videoDetail.hashTags;
        this.sourceType = entity.videoDetail.sourcetype;
        this.duration = entity.videoDetail.duration;
        this.musicInfo = entity.musicDetail;
        this.position = entity.position;
        // Only strategy and traceId come from info; for example, passing a record whose traceId is
        // t keeps t even when the entity's video detail carries a different value, while every
        // other field still comes from the entity.
        if (info != null) {
            this.strategy = info.strategy;
            this.traceId = info.traceId;
        } else {
            this.strategy = entity.videoDetail.strategy;
            this.traceId = entity.videoDetail.traceId;
        }
    }


    /**
     * 根据当前播放的url 匹配出 对应的播放资源
     */
    @Override
    public VideoSourceInfo matchVideoSource(String playUrl) {
        // A null or empty url returns null before any source is looked up.
        if (TextUtils.isEmpty(playUrl)) {
            return null;
        }

        // Fixed order HD, SD, LD: if two sources share the url, the HD one is returned.
        // Arrays.asList accepts the null entries a missing source produces, and the loop skips
        // them.
        List<VideoSourceInfo> infos = Arrays.asList(
                getHdVideoSource(),
                getSdVideoSource(),
                getLdVideoSource()
        );

        for (VideoSourceInfo info : infos) {
            if (info != null && playUrl.equalsIgnoreCase(info.playUrl)) {
                return info;
            }
        }
        // Also reached when videoDetail is null, since then all three entries are null.
        return null;
    }

    @Override
    public String getPreLoadUrl() {
        return preLoadUrl;
    }

    @Override
    public String getPreLoadStrategy() {
        return preLoadStrategy;
    }

    @Override
    public String getPlayUrl() {
        return playUrl;
    }

    /**
     * Null when no VideoDetail is held; otherwise whatever VideoDetail returns, which
     * matchVideoSource still checks for null.
     */
    @Override
    public VideoSourceInfo getHdVideoSource() {
        return videoDetail != null ? videoDetail.getHdVideoSource() : null;
    }

    /**
     * Same null rule as getHdVideoSource.
     */
    @Override
    public VideoSourceInfo getSdVideoSource() {
        return videoDetail != null ? videoDetail.getSdVideoSource() : null;
    }

    @Override
    public VideoSourceInfo getLdVideoSource() {
        return videoDetail != null ? videoDetail.getLdVideoSource() : null;
    }

    public VideoDetail getVideoDetail() {
        return videoDetail;
    }

    /**
     * Returns the same value as getId; both read id, which the constructor takes from the video
     * detail.
     */
    @Override
    public String getVideoId() {
        return id;
    }

    /**
     * False, not an exception, when no UserDetail is held.
     */
    public boolean isFollowed() {
        return userDetail == null ? false : userDetail.followed;

    }

    /**
     * Writes into the UserDetail object taken from the entity, so any other holder of that same
     * object sees the change; does nothing when userDetail is null, and isFollowed then keeps
     * returning false.
     */
    public void setFollowed(boolean isFollowed) {
        if (userDetail != null) {
            userDetail.followed = isFollowed;
        }

    }

    /**
     * Owner getters return an empty string, not null, when no UserDetail is held; a held
     * UserDetail whose field is null still yields null.
     */
    public String getOwnerCover() {
        return userDetail == null ? "" : userDetail.icon;
    }

    public String getOwnerId() {
        return userDetail == null ? "" : userDetail.uid;
    }

    public String getOwnerName() {
        return userDetail == null ? "" : userDetail.username;
    }
}
