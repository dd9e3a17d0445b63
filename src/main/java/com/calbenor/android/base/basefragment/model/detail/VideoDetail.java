/*
 * Holds one video's metadata and its up to three quality-tier sources, and carries them between
 * Android components through Parcel, with Java serialization also declared. writeToParcel and the
 * Parcel constructor form one wire format that must be read back in exactly the order it was
 * written. The IVideoSource methods expose the id, the play and preload urls, and the HD, SD and
 * LD sources. Each source getter fills in its density when it is missing, and matchVideoSource
 * picks a tier by comparing a given id with each tier's playUrl. HashTag is a small nested
 * parcelable for the tag list.
 */
package com.calbenor.android.base.basefragment.model.detail;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

@Data
public class VideoDetail implements Parcelable, IVideoSource, Serializable {
    /**
     * Fixed so that Java serialization of this class stays compatible; changing it makes
     * previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -3118604418213540673L;

    public String id;
    public String title;
    public int vvCount;
    public int commentCount;
    public int likeCount;
    public int shareCount;
    public String createTime;
    public String publishedTime;
    public ImageCoverDetail imageCover;
    public int width;
    public int height;
    public String hashTag;
    public boolean like;
    public String playUrl;
    public String sharePlayUrl;
    public String shareUrl;
    public String privateStatus;
    public String auditStatus;
    public String videoSize;
    public String subscript;
    public String publishedTimeFormat;
    public String strategy;
    public String feature;
    public int sourcetype;
    public long duration;//视频总时长
    public int featuredStatus;
    /**
     * One source per quality tier, and any of the three may be null; the tier getters below, not
     * these fields, make sure the density is filled in.
     */
    private VideoSourceInfo hdVideoPlayInfo;
    private VideoSourceInfo sdVideoPlayInfo;
    private VideoSourceInfo ldVideoPlayInfo;

    public String preloadUrl;
    public String preloadStrategy;

    public List<HashTag> hashTags;

    public String traceId;

    public void copyStrategyAndTraceId(VideoDetail videoDetail) {
        if (null != videoDetail) {
            strategy = videoDetail.getStrategy();
            traceId = videoDetail.getTraceId();
        }
    }

    public static class HashTag implements Parcelable, Serializable {
        public String id;
        public String tag;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * id is written before tag, and the Parcel constructor reads them back in that same order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.id);
            dest.writeString(this.tag);
        }

        public HashTag() {
        }

        protected HashTag(Parcel in) {
            this.id = in.readString();
            this.tag = in.readString();
        }

        /**
         * The Parcelable machinery looks this creator up; it rebuilds a HashTag through the
         * protected Parcel constructor.
         */
        public static final Creator<HashTag> CREATOR = new Creator<HashTag>() {

            public HashTag createHashTag(Parcel source) {
                return new HashTag(source);
            }

            public HashTag[] createHashTagArray(int size) {
                return new HashTag[size];
            }

            @Override
            public HashTag createFromParcel(Parcel source) {
                return createHashTag(source);
            }

            @Override
            public HashTag[] newArray(int size) {
                return createHashTagArray(size);
            }

        };
    }

    @Override
    public VideoSourceInfo matchVideoSource(String videoId) {
        // A null or empty id returns null without checking any tier.
        if (TextUtils.isEmpty(videoId)) {
            return null;
        }

        // Built through the tier getters rather than the fields, so each non-null source gets its
        // density filled in as a side effect of matching.
        List<VideoSourceInfo> videoInfoList = Arrays.asList(
                getHdVideoSource(), getSdVideoSource(), getLdVideoSource());

        // Tiers are tried HD, then SD, then LD, and the first whose playUrl equals videoId
        // ignoring case wins. For example, if SD and LD share that url, SD is returned. Null tiers
        // and a null playUrl never match.
        for (VideoSourceInfo videoInfo : videoInfoList) {
            if (null != videoInfo && videoId.equalsIgnoreCase(videoInfo.playUrl)) {
                return videoInfo;
            }
        }

        return null;
    }


    @Override
    public String getVideoId() {
        return id;
    }


    @Override
    public String getPreLoadUrl() {
        return preloadUrl;
    }


    @Override
    public String getPreLoadStrategy() {
        return preloadStrategy;
    }


    @Override
    public String getPlayUrl() {
        return playUrl;
    }


    @Override
    public VideoSourceInfo getHdVideoSource() {
        // Fills in density only when it is still null, so a density set elsewhere is kept; the
        // stored source object itself is modified.
        if (hdVideoPlayInfo != null && hdVideoPlayInfo.density == null) {
            hdVideoPlayInfo.density = VideoDensity.HD;
        }
        return hdVideoPlayInfo;
    }


    @Override
    public VideoSourceInfo getSdVideoSource() {
        if (sdVideoPlayInfo != null && sdVideoPlayInfo.density == null) {
            sdVideoPlayInfo.density = VideoDensity.SD;
        }
        return sdVideoPlayInfo;
    }


    @Override
    public VideoSourceInfo getLdVideoSource() {
        if (ldVideoPlayInfo != null && ldVideoPlayInfo.density == null) {
            ldVideoPlayInfo.density = VideoDensity.LD;
        }
        return ldVideoPlayInfo;
    }

    public VideoDetail() {
    }

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * The order of these writes is the wire format. Any change must be mirrored in the Parcel
     * constructor, or every later field is read from the wrong position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeInt(this.vvCount);
        dest.writeInt(this.commentCount);
        dest.writeInt(this.likeCount);
        dest.writeInt(this.shareCount);
        dest.writeString(this.createTime);
        dest.writeString(this.publishedTime);
        dest.writeParcelable(this.imageCover, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.hashTag);
        // Parcel is given the boolean as one byte, 1 for true and 0 for false; on reading, any
        // non-zero byte becomes true.
        dest.writeByte(like ? (byte) 1 : (byte) 0);
        dest.writeString(this.playUrl);
        dest.writeString(this.sharePlayUrl);
        dest.writeString(this.shareUrl);
        dest.writeString(this.privateStatus);
        dest.writeString(this.auditStatus);
        dest.writeString(this.videoSize);
        dest.writeString(this.subscript);
        dest.writeString(this.publishedTimeFormat);
        dest.writeString(this.strategy);
        dest.writeString(this.feature);
        dest.writeInt(this.sourcetype);
        // featuredStatus is written before duration, even though duration is declared first; the
        // constructor reads them in this same order.
        dest.writeInt(this.featuredStatus);
        dest.writeLong(this.duration);
        // writeTypedList also handles a null list, which createTypedArrayList then reads back as
        // null.
        dest.writeTypedList(this.hashTags);
        dest.writeParcelable(this.hdVideoPlayInfo, flags);
        dest.writeParcelable(this.sdVideoPlayInfo, flags);
        dest.writeParcelable(this.ldVideoPlayInfo, flags);
        dest.writeString(this.preloadUrl);
        dest.writeString(this.preloadStrategy);
        dest.writeString(this.traceId);
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them.
     */
    protected VideoDetail(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.vvCount = in.readInt();
        this.commentCount = in.readInt();
        this.likeCount = in.readInt();
        this.shareCount = in.readInt();
        this.createTime = in.readString();
        this.publishedTime = in.readString();
        this.imageCover = in.readParcelable(ImageCoverDetail.class.getClassLoader());
        this.width = in.readInt();
        this.height = in.readInt();
        this.hashTag = in.readString();
        this.like = in.readByte() != 0;
        this.playUrl = in.readString();
        this.sharePlayUrl = in.readString();
        this.shareUrl = in.readString();
        this.privateStatus = in.readString();
        this.auditStatus = in.readString();
        this.videoSize = in.readString();
        this.subscript = in.readString();
        this.publishedTimeFormat = in.readString();
        this.strategy = in.readString();
        this.feature = in.readString();
        this.sourcetype = in.readInt();
        this.featuredStatus = in.readInt();
        this.duration = in.readLong();
        this.hashTags = in.createTypedArrayList(HashTag.CREATOR);
        this.hdVideoPlayInfo = in.readParcelable(VideoSourceInfo.class.getClassLoader());
        // Unlike in the getters, the density is set unconditionally here, so a restored source
        // always reports the tier slot it was read into.
        if (null != this.hdVideoPlayInfo) {
            this.hdVideoPlayInfo.density = VideoDensity.HD;
        }

        this.sdVideoPlayInfo = in.readParcelable(VideoSourceInfo.class.getClassLoader());
        if (null != this.sdVideoPlayInfo) {
            this.sdVideoPlayInfo.density = VideoDensity.SD;
        }

        this.ldVideoPlayInfo = in.readParcelable(VideoSourceInfo.class.getClassLoader());
        if (null != this.ldVideoPlayInfo) {
            this.ldVideoPlayInfo.density = VideoDensity.LD;
        }
        this.preloadUrl = in.readString();
        this.preloadStrategy = in.readString();
        this.traceId = in.readString();
    }

    /**
     * Required by Parcelable: createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array of nulls of the requested size.
     */
    public static final Creator<VideoDetail> CREATOR = new Creator<VideoDetail>() {

        public VideoDetail createVideoDetail(Parcel source) {
            return new VideoDetail(source);
        }

        public VideoDetail[] createVideoDetailArray(int size) {
            return new VideoDetail[size];
        }

        @Override
        public VideoDetail createFromParcel(Parcel source) {
            return createVideoDetail(source);
        }

        @Override
        public VideoDetail[] newArray(int size) {
            return createVideoDetailArray(size);
        }

    };
}
