/*
 * Reads a video's duration in milliseconds from its metadata once, in the constructor, and reports
 * 0 when the path is empty, the file is missing, the metadata is absent or reading fails. The
 * retriever stays open until release is called.
 */
package com.ali.android.record.utils;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;

public class VideoDurationReader {

    private MediaMetadataRetriever retriever;

    private long duration = 0;

    /**
     * 获取视频时长
     * @param path 视频存储路径
     */
    public VideoDurationReader(String path) {
        if (TextUtils.isEmpty(path)) return;
        File file = new File(path);
        if (!file.exists()) return;

        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            String durationMetaData = extractDurationMetadata();
            // Long.valueOf("15230") yields 15230 ms; a non-numeric value throws
            // NumberFormatException, which the catch turns into a duration of 0.
            duration = TextUtils.isEmpty(durationMetaData) ? 0 : Long.valueOf(durationMetaData);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * 提取视频duration，即视频时长，毫秒值
     * @return 视频时长
     */
    private String extractDurationMetadata() {
        if (retriever == null) {
            return "0";
        }
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }

    public long getDuration() {
        return duration;
    }

    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
