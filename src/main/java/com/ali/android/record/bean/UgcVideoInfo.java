/*
 * Room entity stored in table ugc_video_info and also Serializable, describing one user video with
 * its file paths, checksums, sizes, upload URL and token, location, music and logging data. Its
 * Map and BaseLogInfo fields are stored through the type converters listed on the class. copyOf
 * duplicates every field, sharing args and logInfo by reference, and toString prints a subset of
 * the fields.
 */
package com.ali.android.record.bean;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.TypeConverters;

import com.ali.android.record.dao.converter.BaseLogInfoConverter;
import com.ali.android.record.dao.converter.MapConverter;
import com.calbenor.base.analytics.BaseLogInfo;

import java.io.Serializable;
import java.util.Map;

@Entity(tableName = "ugc_video_info")
@TypeConverters({MapConverter.class, BaseLogInfoConverter.class})
public class UgcVideoInfo implements Serializable {
    // primary key
    @PrimaryKey
    public long id;
    public String coverPath;
    public String videoPath;
    public String videoMd5;
    public String coverMd5;
    // title and hashtag default to empty strings rather than null.
    public String title = "";
    public String hashtag = "";
    // New instances start in state 1 with uid "-1"; copyOf carries over the source's values
    // instead.
    public int state = 1;
    public String from;
    public String uid = "-1";
    public String longitude;
    public String latitude;
    public long duration;
    public long videoLength;
    public long coverLength;
    // Both upload counters start at 0 and are kept apart from videoLength and coverLength.
    public long uploadVideoLength = 0;
    public long uploadCoverLength = 0;
    public int musicId = 0;
    public String musicTitle = "";
    public String uploadUrl;
    public String token;
    public boolean pickCover = false;
    public int isFrontCamera = -1;
    // Deprecated, but Room still persists it and copyOf still copies it.
    @Deprecated
    public String srcType;
    // Persisted through the type converters on the class, since Room cannot store a Map column
    // directly.
    public Map<String, String> args;

    public BaseLogInfo logInfo;

    public boolean saveToMedia;

    public String privateStatus;

    public String draftPath;

    // Prints only some fields; videoLength, coverLength, the upload lengths, isFrontCamera,
    // srcType, args, logInfo and saveToMedia are left out, and some fields appear under other
    // labels, such as musicId printed as bgMusicId.
    @Override
    public String toString() {
        return "UgcVideoInfo{" +
                "id=" + id +
                ", coverPath='" + coverPath + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", md5='" + videoMd5 + '\'' +
                ", coverImageMd5='" + coverMd5 + '\'' +
                ", title='" + title + '\'' +
                ", hashtag='" + hashtag + '\'' +
                ", state=" + state +
                ", from='" + from + '\'' +
                ", uid='" + uid + '\'' +
                ", duration=" + duration +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", bgMusicId=" + musicId +
                ", bgMusicTitle='" + musicTitle + '\'' +
                ", uploadUrl='" + uploadUrl + '\'' +
                ", token='" + token + '\'' +
                ", pickCover=" + pickCover +
                "', privateStatus='" + privateStatus +
                "', draftPath='" + draftPath + "}";
    }

    // Shallow copy: strings and primitives are assigned directly, while args and logInfo remain
    // the same objects as in videoInfo, so mutating one affects the other.
    public static UgcVideoInfo copyOf(UgcVideoInfo videoInfo) {
        UgcVideoInfo copy = new UgcVideoInfo();
        copy.id = videoInfo.id;
        copy.coverPath = videoInfo.coverPath;
        copy.videoLength = videoInfo.videoLength;
        copy.coverLength = videoInfo.coverLength;
        copy.uploadVideoLength = videoInfo.uploadVideoLength;
        copy.uploadCoverLength = videoInfo.uploadCoverLength;
        copy.videoPath = videoInfo.videoPath;
        copy.videoMd5 = videoInfo.videoMd5;
        copy.coverMd5 = videoInfo.coverMd5;
        copy.title = videoInfo.title;
        copy.hashtag = videoInfo.hashtag;
        copy.state = videoInfo.state;
        copy.from = videoInfo.from;
        copy.uid = videoInfo.uid;
        copy.duration = videoInfo.duration;
        copy.longitude = videoInfo.longitude;
        copy.latitude = videoInfo.latitude;
        copy.musicId = videoInfo.musicId;
        copy.musicTitle = videoInfo.musicTitle;
        copy.uploadUrl = videoInfo.uploadUrl;
        copy.token = videoInfo.token;
        copy.pickCover = videoInfo.pickCover;
        copy.isFrontCamera = videoInfo.isFrontCamera;
        copy.srcType = videoInfo.srcType;
        copy.args = videoInfo.args;
        copy.logInfo = videoInfo.logInfo;
        copy.saveToMedia = videoInfo.saveToMedia;
        copy.privateStatus = videoInfo.privateStatus;
        copy.draftPath = videoInfo.draftPath;
        return copy;
    }
}
