/*
 * Holds one banner slot parsed from JSON through fastjson field names: an id, a type and a list of
 * Banner entries. Each entry has a cover, a jump target and a start and end time in milliseconds.
 * Callers can sort the list in place by start time with sortBanners. They can also take a new
 * BannerPos that keeps only the banners live right now, or all non-null ones. Both clone methods
 * copy id and type and build a fresh list, but the Banner objects inside are shared with the
 * source, so changing one changes it in both.
 */
package com.ali.android.record.bean.activity;

import com.ali.android.record.bean.MagicInfo;
import com.alibaba.fastjson.annotation.JSONField;
import com.calbenor.base.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * banner bean类
 */

public class BannerPos {
    /**
     * Entry point codes for banner slots; nothing in this class reads them itself.
     */
    public static final int ENTRY_SPLASH = 4;//闪屏页
    public static final int ENTRY_ME_INFO_BANNER = 3;//我的页面的banner
    public static final int ENTRY_VIDEO_DETAIL = 2;
    public static final int ENTRY_RECORD_GUILD = 5;//发布视频引导页

    public static final int ENTRY_SEARCH = 6;//搜索点位

    public static final int ENTRY_RECORD_VIDEO = 8;//录制视频
    public static final int ENTRY_LOCAL_VIDEO = 9;//本地视频

    @JSONField(name = "bannerList")
    private List<Banner> bannerList;
    @JSONField(name = "id")
    private int id;
    @JSONField(name = "type")
    private int type;

    public void setBannerList(List<Banner> bannerList) {
        this.bannerList = bannerList;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String toString() {
        return "BannerPos(bannerList=" + this.getBannerList() + ", id=" + this.getId() + ", type=" + this.getType() + ")";
    }


    public List<Banner> getBannerList() {
        return this.bannerList;
    }

    public int getId() {
        return this.id;
    }

    public int getType() {
        return this.type;
    }

    public static class Banner {
        @JSONField(name = "coverUrl")
        private String coverUrl;
        @JSONField(name = "id")
        private int id;
        @JSONField(name = "beginTime")
        private long beginTime;
        @JSONField(name = "endTime")
        private long endTime;
        @JSONField(name = "jumpUrl")
        private String jumpUrl;
        @JSONField(name = "activityId")
        private int activityId;
        /**
         * Unlike the other fields this one has no JSONField annotation, so fastjson maps it by its
         * property name through setMagicInfo and getMagicInfo.
         */
        private MagicInfo magicInfo;

        public void setActivityId(int activityId) {
            this.activityId = activityId;
        }

        public void setBeginTime(long beginTime) {
            this.beginTime = beginTime;
        }

        public void setCoverUrl(String coverUrl) {
            this.coverUrl = coverUrl;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setJumpUrl(String jumpUrl) {
            this.jumpUrl = jumpUrl;
        }

        public void setMagicInfo(MagicInfo magicInfo) {
            this.magicInfo = magicInfo;
        }

        public String toString() {
            return "BannerPos.Banner(coverUrl=" + this.getCoverUrl() + ", id=" + this.getId() + ", beginTime=" + this.getBeginTime() + ", endTime=" + this.getEndTime() + ", jumpUrl=" + this.getJumpUrl() + ", activityId=" + this.getActivityId() + ", magicInfo=" + this.getMagicInfo() + ")";
        }

        public String getCoverUrl() {
            return this.coverUrl;
        }

        public int getId() {
            return this.id;
        }

        public long getBeginTime() {
            return this.beginTime;
        }

        public long getEndTime() {
            return this.endTime;
        }

        public String getJumpUrl() {
            return this.jumpUrl;
        }

        public int getActivityId() {
            return this.activityId;
        }

        public MagicInfo getMagicInfo() {
            return this.magicInfo;
        }

        //判断活动是否在有效期
        public boolean isValidForNow() {
            // Both ends of the window are inclusive and are compared with the device clock in
            // milliseconds. With beginTime 1000 and endTime 2000, a now of 1000 or 2000 returns
            // true and 2001 returns false. A banner whose endTime is before its beginTime is never
            // valid.
            long now = System.currentTimeMillis();
            if (now >= beginTime && now <= endTime) {
                return true;
            }
            return false;
        }
    }

    /**
     * 根据开始时间进行排序
     */
    public void sortBanners() {
        // Sorts the list object held by this instance in place, so anyone holding that list sees
        // the new order; a null or empty list is left as it is.
        List<Banner> banners = getBannerList();
        if (CollectionUtils.isEmpty(banners)) {
            return;
        }
        // Ascending by beginTime: a banner starting at 500 is placed before one starting at 900.
        Collections.sort(banners, (o1, o2) -> {
                if (o1.getBeginTime() == o2.getBeginTime()) {
                    return 1;
                } else if (o1.getBeginTime() < o2.getBeginTime()) {
                    return -1;
                } else {
                    return 1;
                }
        });
    }

    public BannerPos cloneWithValidBanners() {
        BannerPos clone = new BannerPos();
        clone.id = this.id;
        clone.type = this.type;
        // A new list is always created, so the clone never has a null bannerList even when the
        // source does; null entries are dropped.
        clone.bannerList = new ArrayList<>();
        if (bannerList != null) {
            for (Banner banner : bannerList) {
                if (banner != null) {
                    // Filtering happens at call time; a banner that expires afterwards stays in
                    // this clone until a new clone is taken.
                    if (banner.isValidForNow()) {
                        clone.bannerList.add(banner);
                    }
                }
            }
        }
        return clone;
    }

    /**
     * 复制所有非空banner，不按当前时间过滤
     */
    public BannerPos cloneWithAllBanners() {
        BannerPos clone = new BannerPos();
        clone.id = this.id;
        clone.type = this.type;
        clone.bannerList = new ArrayList<>();
        if (bannerList != null) {
            for (Banner banner : bannerList) {
                if (banner != null) {
                    // Same as cloneWithValidBanners without the isValidForNow check; entries are
                    // the same references as in the source list.
                    clone.bannerList.add(banner);
                }
            }
        }
        return clone;
    }

}
