/*
 * Holds the server's reply to an upload call: a status plus a Data part with an id, a title, an
 * MD5-check flag and the amount already uploaded. fastjson binds it through the setters and the
 * JSONField key names.
 */
package com.calbenor.android.entity.upload;

import com.alibaba.fastjson.annotation.JSONField;

public class UploadResponse {
    /**
     * -1 until a status is set, so a reply without one is not mistaken for status 0.
     */
    int status = -1;

    /**
     * Null when the reply has no data object.
     */
    Data data;

    @Override
    public String toString() {
        return "UploadResponse(" +
                "status=" + this.getStatus() +
                ", data=" + this.getData() +
                ')';
    }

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

    public static class Data {
        /**
         * Bound to the check_md5 key and read back through isCheckMd5.
         */
        @JSONField(name = "check_md5")
        boolean checkMd5;
        String id, title;
        /**
         * Bound to have_upload; it is a single total, unlike the separate image and video amounts
         * in the upload-info reply.
         */
        @JSONField(name = "have_upload")
        long uploadSize;

        public void setCheckMd5(boolean checkMd5) {
            this.checkMd5 = checkMd5;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUploadSize(long uploadSize) {
            this.uploadSize = uploadSize;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public boolean isCheckMd5() {
            return checkMd5;
        }

        public long getUploadSize() {
            return uploadSize;
        }
    }
}
