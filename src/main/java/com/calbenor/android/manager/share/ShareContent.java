/*
 * Holds the details of one share: its kind, fixed when the object is built, plus text, links,
 * video locations, owner and video info, each set through its own setter. The share text builder
 * reads it: it switches on the share type, uses the short link in place of a URL built from the
 * url field, and compares the owner id with the current user. No setter checks its input, so each
 * field stays null or false until it is set.
 */
package com.calbenor.android.manager.share;

import com.calbenor.android.base.play.MGVideoInfo;

public class ShareContent {
    /**
     * Set only by the constructor and no setter exists, so the kind of a share cannot change after
     * the object is created.
     */
    private ShareHelper.ShareType shareType;
    private String id;
    private String title;
    private boolean watermarked;
    private boolean hidden;
    private String text;
    private String url;
    /**
     * When not null or empty, ShareTextBuilder.getShareLink returns this unchanged instead of
     * building a URL from url, so no ref or la parameters are added.
     */
    private String shortLink;
    private String videoUrl;
    private String localVideoPath;
    private String iconUrl;
    /**
     * Compared with the current user's id to pick the self wording for video text and to add
     * video_type=self to built video URLs.
     */
    private String ownerId;
    private String ownerName;
    private MGVideoInfo videoInfo;

    public void setVideoInfo(MGVideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setWatermarked(boolean watermarked) {
        this.watermarked = watermarked;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setLocalVideoPath(String localVideoPath) {
        this.localVideoPath = localVideoPath;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setShortLink(String shortLink) {
        this.shortLink = shortLink;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getLocalVideoPath() {
        return localVideoPath;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public ShareHelper.ShareType getShareType() {
        return shareType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public MGVideoInfo getVideoInfo() {
        return videoInfo;
    }

    public String getShortLink() {
        return shortLink;
    }

    /**
     * A null type is accepted here, but ShareTextBuilder.buildShareText switches on it, and a Java
     * switch on a null enum throws NullPointerException.
     */
    public ShareContent(ShareHelper.ShareType type) {
        shareType = type;
    }
}
