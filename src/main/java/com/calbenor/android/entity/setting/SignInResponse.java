/*
 * Maps a reply onto a BaseApiModel subclass: the top level keeps an error message and a
 * SignInDetail object. SignInDetail carries title and content text, a background image URL, an app
 * version, a size, a creation time, a frequency, a force flag, a URL and an md5 value. fastjson
 * fills each private field through its setter under the @JSONField key. Nothing here validates or
 * compares the values; every getter returns what was parsed.
 */
package com.calbenor.android.entity.setting;

import com.alibaba.fastjson.annotation.JSONField;
import com.calbenor.base.network.apimodel.base.BaseApiModel;

/**
 * filename: SignInResponse
 */
public class SignInResponse extends BaseApiModel {

    @JSONField(name = "errMsg")
    private String errMsg;

    /**
     * Read from the data key into a field named detail; null when the reply has no data object.
     */
    @JSONField(name = "data")
    private SignInDetail detail;

    public void setDetail(SignInDetail detail) {
        this.detail = detail;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }


    /**
     * String concatenation prints a null detail as null instead of throwing.
     */
    @Override
    public String toString() {
        return "SignInResponse(errMsg=" + this.getErrMsg() + ", detail=" + this.getDetail() + ")";
    }

    public String getErrMsg() {
        return errMsg;
    }

    public SignInDetail getDetail() {
        return detail;
    }


    /**
     * Every field is private and annotated, so each JSON key reaches its field only through the
     * setter below.
     */
    public static class SignInDetail {


        @JSONField(name = "bg_image_url")
        private String bgImgUrl;
        /**
         * createtime and size are longs; this code fixes no unit for either.
         */
        @JSONField(name = "createtime")
        private long createTime;
        @JSONField(name = "size")
        private long size;
        @JSONField(name = "appver")
        private String appVer;
        @JSONField(name = "freq")
        private int freq;
        @JSONField(name = "title")
        private String title;
        /**
         * Read from isforce; the setter drops the is prefix (setForce) while the getter is
         * isForce, and the value is false when the key is absent.
         */
        @JSONField(name = "isforce")
        private boolean isForce;
        @JSONField(name = "content")
        private String content;
        /**
         * Read from url into downloadUrl; md5 is kept as the text received and is not checked
         * against anything here.
         */
        @JSONField(name = "url")
        private String downloadUrl;
        @JSONField(name = "md5")
        private String md5;

        public void setAppVer(String appVer) {
            this.appVer = appVer;
        }

        public void setBgImgUrl(String bgImgUrl) {
            this.bgImgUrl = bgImgUrl;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public void setForce(boolean force) {
            isForce = force;
        }

        public void setFreq(int freq) {
            this.freq = freq;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return "SignInResponse.SignInDetail(bgImgUrl=" + this.getBgImgUrl() + ", createTime=" + this.getCreateTime() + ", size=" + this.getSize() + ", appVer=" + this.getAppVer() + ", freq=" + this.getFreq() + ", title=" + this.getTitle() + ", isForce=" + this.isForce() + ", content=" + this.getContent() + ", downloadUrl=" + this.getDownloadUrl() + ", md5=" + this.getMd5() + ")";
        }

        public String getBgImgUrl() {
            return bgImgUrl;
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getSize() {
            return size;
        }

        public String getAppVer() {
            return appVer;
        }

        public int getFreq() {
            return freq;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Boolean getter for the isForce field; toString also reads it, so the printed isForce
         * value always matches this result.
         */
        public boolean isForce() {
            return isForce;
        }

        public String getContent() {
            return content;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getMd5() {
            return md5;
        }
    }
}
