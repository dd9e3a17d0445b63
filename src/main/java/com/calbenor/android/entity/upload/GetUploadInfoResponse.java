/*
 * Holds the server's reply about upload progress: a status plus a Data part with an id, a title,
 * and the amounts of image and video already uploaded. fastjson fills it through the setters,
 * using the JSONField names where the JSON keys differ from the Java names.
 */
package com.calbenor.android.entity.upload;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 获取上传状态
 */
public class GetUploadInfoResponse {
    /**
     * Starts at -1, so a reply with no status key keeps -1 and stays distinct from a real 0.
     */
    int status = -1;

    /**
     * Stays null when the reply carries no data object.
     */
    Data data;

    public void setStatus(int status) {
        this.status = status;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    @Override
    public String toString() {
        return "GetUploadInfoResponse(" +
                "status=" + this.getStatus() +
                ", data=" + this.getData() +
                ')';
    }

    public static class Data {
        String id, title;

        /**
         * Bound to the img_have_upload key; without the annotation, the differing Java name would
         * leave it at 0.
         */
        @JSONField(name = "img_have_upload")
        long imgUploadSize;

        /**
         * Bound to video_have_upload; it is tracked apart from the image amount.
         */
        @JSONField(name = "video_have_upload")
        long videoUploadSize;

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setImgUploadSize(long imgUploadSize) {
            this.imgUploadSize = imgUploadSize;
        }

        public void setVideoUploadSize(long videoUploadSize) {
            this.videoUploadSize = videoUploadSize;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public long getVideoUploadSize() {
            return videoUploadSize;
        }

        public long getImgUploadSize() {
            return imgUploadSize;
        }
    }
}
