/*
 * Holds a like result: an overall like count plus a list of per-video entries, each with an id,
 * its own count and a liked flag. Access is through plain setters and getters, and toString is
 * built from the getters.
 */
package com.calbenor.android.entity.like;

import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.util.List;

public class LikeResponse extends BaseApiModel {

    private int likeNum;
    private List<LikeInfo> items;

    public void setItems(List<LikeInfo> items) {
        this.items = items;
    }

    public void setLikeNum(int likeNum) {
        this.likeNum = likeNum;
    }

    @Override
    public String toString() {
        return "LikeResponse(likeNum=" + this.getLikeNum() + ", items=" + this.getItems() + ")";
    }

    public int getLikeNum() {
        return this.likeNum;
    }

    public List<LikeInfo> getItems() {
        return this.items;
    }

    /**
     * Each entry is keyed by vid. Its likeNum is separate from the response-level likeNum, and
     * nothing in this class keeps the two in agreement.
     */
    public static class LikeInfo {

        private String vid;
        private int likeNum;
        private boolean isLike;

        /**
         * The parameter is named like while the field is isLike, so the boolean property is
         * reached through setLike and isLike.
         */
        public void setLike(boolean like) {
            isLike = like;
        }

        public void setLikeNum(int likeNum) {
            this.likeNum = likeNum;
        }

        public void setVid(String vid) {
            this.vid = vid;
        }

        @Override
        public String toString() {
            return "LikeResponse.LikeInfo(vid=" + this.getVid() + ", likeNum=" + this.getLikeNum() + ", isLike=" + this.isLike() + ")";
        }

        public String getVid() {
            return this.vid;
        }

        public int getLikeNum() {
            return this.likeNum;
        }

        public boolean isLike() {
            return this.isLike;
        }
    }
}
