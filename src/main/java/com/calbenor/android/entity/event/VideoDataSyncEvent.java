/*
 * Names which kind of change, watch, comment, share or delete, applies to a video id. It does not
 * implement BaseEvent, and its fields stay public alongside the getters.
 */
package com.calbenor.android.entity.event;

public class VideoDataSyncEvent {
    public SyncType type;
    public String videoId;
    public static final int PRIORITY_MEDIUM = 1;

    //构造函数
    public VideoDataSyncEvent(SyncType type, String videoId) {
        this.type = type;
        this.videoId = videoId;
    }

    public SyncType getType() {
        return type;
    }

    public String getVideoId() {
        return videoId;
    }

    public static enum SyncType {
        WATCH,
        COMMENT,
        SHARE,
        DELETE,
    }
}
