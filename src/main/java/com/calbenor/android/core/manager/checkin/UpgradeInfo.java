/*
 * Holds one upgrade offer in plain mutable fields, with defaults that stay until a response sets
 * them: one day between prompts, update mode 1, not forced and auto allowed. Some fields have
 * setters but no getter, so they are only stored here.
 */
package com.calbenor.android.core.manager.checkin;

import java.util.concurrent.TimeUnit;

class UpgradeInfo {
    /**
     * Seconds; zero makes every automatic check due once a second has passed since the last one.
     */
    private long frequency = TimeUnit.DAYS.toSeconds(1);//秒
    private String appName = "";
    private String appVer = "";
    private String description = "";
    private String downloadUrl = "";
    /**
     * Only mode 1 opens a store when confirm is tapped, and no setter here changes it.
     */
    private int updateMode = 1;//1通过GooglePlay应用程序更新
    private String marketUrl = "";
    private String title = "";
    private long size = -1;//更新包大小
    private String bgImgUrl = "";
    private int extraFlag = 0;
    private String md5 = "";
    /**
     * Package-private, so same-package code can also read these directly.
     */
    boolean force = false;//是否强制升级
    boolean allowAuto = true;//是否自动升级
    boolean silent = false;

    public void setFrequency(long frequency) {
        this.frequency = frequency;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setMarketUrl(String marketUrl) {
        this.marketUrl = marketUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBgImgUrl(String bgImgUrl) {
        this.bgImgUrl = bgImgUrl;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public long getFrequency() {
        return frequency;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getDescription() {
        return description;
    }

    public int getUpdateMode() {
        return updateMode;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    public boolean isForce() {
        return force;
    }

    public boolean isAllowAuto() {
        return allowAuto;
    }
}
