/*
 * Maps the privacy settings reply onto a BaseApiModel subclass holding an error message and a
 * PrivacyData section whose only value is the comment privacy code; fastjson fills the private
 * fields through their setters.
 */
package com.calbenor.android.entity.setting;

import com.alibaba.fastjson.annotation.JSONField;
import com.calbenor.base.network.apimodel.base.BaseApiModel;

/**
 * filename: PrivacyResponse
 */
public class PrivacyResponse extends BaseApiModel {

    @JSONField(name = "errMsg")
    private String errMsg;

    /**
     * Null when the reply has no data object, so getData().getCommentPrivacy() needs a null check
     * first.
     */
    @JSONField(name = "data")
    private PrivacyData data;


    public void setData(PrivacyData data) {
        this.data = data;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }


    @Override
    public String toString() {
        return "PrivacyResponse(errMsg=" + this.getErrMsg() + ", data=" + this.getData() + ")";
    }

    public String getErrMsg() {
        return errMsg;
    }

    public PrivacyData getData() {
        return data;
    }

    public static class PrivacyData {
        @JSONField(name = "comment_privacy")
        private int commentPrivacy;

        public void setCommentPrivacy(int commentPrivacy) {
            this.commentPrivacy = commentPrivacy;
        }

        @Override
        public String toString() {
            return "PrivacyResponse.PrivacyData(commentPrivacy=" + this.getCommentPrivacy() + ")";
        }

        /**
         * Returns 0 when comment_privacy was absent; this code gives no meaning to the values.
         */
        public int getCommentPrivacy() {
            return commentPrivacy;
        }

    }
}
