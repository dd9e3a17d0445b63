/*
 * Serializable record of one video download, holding the video id, its share URL, its storage path
 * and the creation time, so it can travel as an Intent extra.
 */
package com.calbenor.android.ui.ugc.videodetail.download;

import android.support.annotation.NonNull;

import com.calbenor.android.base.play.MGVideoInfo;

import java.io.Serializable;

public class DownloadVideoInfo implements Serializable {

    public String id;

    public String downloadUrl;

    public String filePath;

    public long createdTime;

    public static DownloadVideoInfo fromVideoInfo(@NonNull MGVideoInfo videoInfo) {
        DownloadVideoInfo info = new DownloadVideoInfo();
        info.id = videoInfo.getId();
        info.downloadUrl = videoInfo.getSharePlayUrl();
        info.createdTime = System.currentTimeMillis();
        info.filePath = VideoDownloadPaths
                .getFilePath(videoInfo);
        return info;
    }

    @Override
    public String toString() {
        return "DownloadVideoInfo{" +
                "id='" + id + '\'' +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", filePath='" + filePath + '\'' +
                ", createdTime=" + createdTime +
                '}';
    }

    /**
     * Identity is the id alone, so two records for the same video with different URLs or paths
     * compare equal and share a hash code.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadVideoInfo info = (DownloadVideoInfo) o;

        return id.equals(info.id);

    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
