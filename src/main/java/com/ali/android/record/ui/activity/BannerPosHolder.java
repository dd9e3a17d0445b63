/*
 * Keeps one process-wide pair of top and bottom banners: setBanners replaces both together, and
 * each getter returns the last value set, or null before any call.
 */
package com.ali.android.record.ui.activity;

import com.ali.android.record.bean.activity.BannerPos;

public class BannerPosHolder {
    private BannerPos.Banner topBanner;
    private BannerPos.Banner bottomBanner;

    private BannerPosHolder() {
    }

    public static BannerPosHolder getInstance() {
        return BannerPosHolder.InstanceHolder.INSTANCE;
    }

    public void setBanners(BannerPos.Banner top, BannerPos.Banner bottom) {
        topBanner = top;
        bottomBanner = bottom;
    }

    public BannerPos.Banner getTopBanner() {
        return topBanner;
    }

    public BannerPos.Banner getBottomBanner() {
        return bottomBanner;
    }

    /**
     * Loaded on the first getInstance call, so the single instance is created lazily by the class
     * loader.
     */
    private static class InstanceHolder {
        private static BannerPosHolder INSTANCE = new BannerPosHolder();
    }
}
