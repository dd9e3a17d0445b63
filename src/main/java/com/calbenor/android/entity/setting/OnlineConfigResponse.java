/*
 * Maps the online configuration reply onto Java objects. The top level carries a status code, an
 * error message and an OnlineData section. OnlineData holds scalar settings plus nested sections:
 * OnlineUGCData, OperateRule, GPRateRule, DiscoverRedPointConfig and ThirdLoginRetryConfig. Each
 * @JSONField gives the JSON key a field is read from. fastjson writes public fields directly and
 * private ones through their setters, and a key missing from the reply leaves the field at its
 * initializer, 0 or null. Apart from the toString methods, only GPRateRule.isSwitchOn and
 * ShareConfig.getShareText derive a value; every other member stores or returns what was parsed.
 */
package com.calbenor.android.entity.setting;

import com.alibaba.fastjson.annotation.JSONField;
import com.calbenor.base.language.LanguageManager;

/**
 * filename: OnlineConfigResponse
 */
public class OnlineConfigResponse {

    /**
     * With no status key the value stays 0, so callers cannot tell a missing status from an
     * explicit 0.
     */
    @JSONField(name = "status")
    private int status;
    @JSONField(name = "errMsg")
    private String errMsg;
    /**
     * Null when the reply has no data object; reading nested settings through getData() throws
     * NullPointerException unless that case is checked first.
     */
    @JSONField(name = "data")
    private OnlineData data;

    /**
     * These setters exist because the fields are private: without a matching setter fastjson would
     * leave that key unread.
     */
    public void setData(OnlineData data) {
        this.data = data;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Goes through the getters, and string concatenation turns a null data into the text null, so
     * logging a partial reply does not throw.
     */
    @Override
    public String toString() {
        return "OnlineConfigResponse(status=" + this.getStatus() + ", errMsg=" + this.getErrMsg() + ", data=" + this.getData() + ")";
    }

    public int getStatus() {
        return status;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public OnlineData getData() {
        return data;
    }

    /**
     * Public fields with no setters, so fastjson writes them directly from the authorization and
     * server keys; the code fixes no unit for either interval, and both read 0 when their key is
     * absent.
     */
    public static class ThirdLoginRetryConfig {
        @JSONField(name = "authorization")
        public int retryAuthorizationInterval;
        @JSONField(name = "server")
        public int retryServerInterval;
    }

    /**
     * The start and end times stay as the strings received; nothing here parses or compares them,
     * so their format is whatever the server sends and callers must parse it.
     */
    public static class DiscoverRedPointConfig {
        @JSONField(name = "uvv_times")
        public int uvvTimes;
        @JSONField(name = "effective_time_start")
        public String effectiveTimeStart;
        @JSONField(name = "effective_time_end")
        public String effectiveTimeEnd;

        @Override
        public String toString() {
            return "OnlineConfigResponse.DiscoverRedPointConfig(uvvTimes=" + this.getUvvTimes() + ", effectiveTimeStart=" + this.getEffectiveTimeStart() + ", effectiveTimeEnd=" + this.getEffectiveTimeEnd() + ")";
        }

        public int getUvvTimes() {
            return uvvTimes;
        }

        public String getEffectiveTimeStart() {
            return effectiveTimeStart;
        }

        public String getEffectiveTimeEnd() {
            return effectiveTimeEnd;
        }
    }

    /**
     * Keeps two language variants of the share text side by side; the choice between them is made
     * each time the text is read, not when it is parsed.
     */
    public static class ShareConfig {

        @JSONField(name = "ar_share_text")
        public String arShareText;
        @JSONField(name = "en_share_text")
        public String enShareText;

        /**
         * Picks the Arabic text when LanguageManager reports Arabic and the English text for every
         * other language; e.g. with ar_share_text absent and the app in Arabic, it returns null
         * rather than the English text.
         */
        public String getShareText() {
            return LanguageManager.getInstance().isArabic() ? arShareText : enShareText;
        }
    }

    /**
     * Fields are public and also have setters, so fastjson can fill them either way; the counts
     * mean nothing here beyond what callers compare them with.
     */
    public static class GPRateRule {

        @JSONField(name = "login_times")
        public int loginTimes;

        @JSONField(name = "post_video")
        public int videoPostTimes;

        @JSONField(name = "interaction")
        public int interactionTimes;

        /**
         * No unit is fixed by this code; the value is passed through as received.
         */
        @JSONField(name = "interval")
        public int interval;

        /**
         * Raw switch value, kept for the getter and toString; isSwitchOn below gives the
         * interpreted form.
         */
        @JSONField(name = "rule_switch")
        public int ruleSwitch;


        public void setInteractionTimes(int interactionTimes) {
            this.interactionTimes = interactionTimes;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public void setLoginTimes(int loginTimes) {
            this.loginTimes = loginTimes;
        }

        public void setRuleSwitch(int ruleSwitch) {
            this.ruleSwitch = ruleSwitch;
        }

        public void setVideoPostTimes(int videoPostTimes) {
            this.videoPostTimes = videoPostTimes;
        }

        @Override
        public String toString() {
            return "OnlineConfigResponse.GPRateRule(loginTimes=" + this.getLoginTimes() + ", videoPostTimes=" + this.getVideoPostTimes() + ", interactionTimes=" + this.getInteractionTimes() + ", interval=" + this.getInterval() + ", ruleSwitch=" + this.getRuleSwitch() + ")";
        }

        public int getLoginTimes() {
            return loginTimes;
        }

        public int getVideoPostTimes() {
            return videoPostTimes;
        }

        public int getInteractionTimes() {
            return interactionTimes;
        }

        public int getInterval() {
            return interval;
        }

        public int getRuleSwitch() {
            return ruleSwitch;
        }

        /**
         * Only exactly 1 counts as on: 0, 2 or -1 all give false, and a reply without rule_switch
         * leaves the field at 0, so the rule is off by default.
         */
        public boolean isSwitchOn() {
            return ruleSwitch == 1;
        }


    }

    /**
     * Three thresholds kept as received, each reading 0 when its key is missing.
     */
    public static class OperateRule {

        @JSONField(name = "login_times")
        public int loginTimes;

        /**
         * Read from request_times even though the Java name is reqTimes; renaming the field does
         * not change the key, because the annotation fixes it.
         */
        @JSONField(name = "request_times")
        public int reqTimes;

        @JSONField(name = "play_times")
        public int playTimes;


        public void setLoginTimes(int loginTimes) {
            this.loginTimes = loginTimes;
        }

        public void setPlayTimes(int playTimes) {
            this.playTimes = playTimes;
        }

        public void setReqTimes(int reqTimes) {
            this.reqTimes = reqTimes;
        }

        @Override
        public String toString() {
            return "OnlineConfigResponse.OperateRule(loginTimes=" + this.getLoginTimes() + ", reqTimes=" + this.getReqTimes() + ", playTimes=" + this.getPlayTimes() + ")";
        }

        public int getLoginTimes() {
            return loginTimes;
        }

        public int getReqTimes() {
            return reqTimes;
        }

        public int getPlayTimes() {
            return playTimes;
        }

    }

    /**
     * Recording and encoding settings. The fields are private, so fastjson fills them only through
     * the setters below, and removing a setter stops that key from being read.
     */
    public static class OnlineUGCData {

        @JSONField(name = "keke_filter")
        private int kekeFilter;
        @JSONField(name = "low_beauty")
        private int lowBeauty;
        @JSONField(name = "advanced_beauty")
        private int advancedBeauty;
        /**
         * Initialized to 1, so a reply without rec_local_watermark keeps 1 instead of 0; the other
         * int fields here have no initializer and read 0 in that case.
         */
        @JSONField(name = "rec_local_watermark")
        private int recLocalWaterMark = 1;
        @JSONField(name = "encode_resolution_ratio")
        private int encodeRatio;
        /**
         * Read from the brand key and kept as one unparsed string; any structure inside it is left
         * to the caller.
         */
        @JSONField(name = "brand")
        private String videoEncodeDatas;
        /**
         * First of four bitrate values; nothing in this class chooses between them, so that choice
         * rests with whoever reads the getters.
         */
        @JSONField(name = "high_bitrate")
        private int highRecordBitrate;//手机性能高
        @JSONField(name = "normal_bitrate")
        private int normalRecordBitrate;//手机性能中
        @JSONField(name = "low_bitrate")
        private int lowRecordBitrate;//手机性能低
        @JSONField(name = "undefined_bitrate")
        private int undefinedRecordBitrate;//未定义手机性能

        public void setAdvancedBeauty(int advancedBeauty) {
            this.advancedBeauty = advancedBeauty;
        }

        public void setEncodeRatio(int encodeRatio) {
            this.encodeRatio = encodeRatio;
        }

        public void setHighRecordBitrate(int highRecordBitrate) {
            this.highRecordBitrate = highRecordBitrate;
        }

        public void setKekeFilter(int kekeFilter) {
            this.kekeFilter = kekeFilter;
        }

        public void setLowBeauty(int lowBeauty) {
            this.lowBeauty = lowBeauty;
        }

        public void setLowRecordBitrate(int lowRecordBitrate) {
            this.lowRecordBitrate = lowRecordBitrate;
        }

        public void setNormalRecordBitrate(int normalRecordBitrate) {
            this.normalRecordBitrate = normalRecordBitrate;
        }

        public void setRecLocalWaterMark(int recLocalWaterMark) {
            this.recLocalWaterMark = recLocalWaterMark;
        }

        public void setUndefinedRecordBitrate(int undefinedRecordBitrate) {
            this.undefinedRecordBitrate = undefinedRecordBitrate;
        }

        public void setVideoEncodeDatas(String videoEncodeDatas) {
            this.videoEncodeDatas = videoEncodeDatas;
        }

        /**
         * Lists the fields in a different order from their declaration, so match log output by
         * field name, not by position.
         */
        @Override
        public String toString() {
            return "OnlineConfigResponse.OnlineUGCData(lowBeauty=" + this.getLowBeauty() + ", kekeFilter=" + this.getKekeFilter() + ", encodeRatio=" + this.getEncodeRatio() + ", advancedBeauty=" + this.getAdvancedBeauty() + ", videoEncodeDatas=" + this.getVideoEncodeDatas() + ", highRecordBitrate=" + this.getHighRecordBitrate() + ", normalRecordBitrate=" + this.getNormalRecordBitrate() + ", lowRecordBitrate=" + this.getLowRecordBitrate() + ", undefinedRecordBitrate=" + this.getUndefinedRecordBitrate() + ", recLocalWaterMark=" + this.getRecLocalWaterMark() + ")";
        }

        public int getLowBeauty() {
            return lowBeauty;
        }

        public int getKekeFilter() {
            return kekeFilter;
        }

        public int getEncodeRatio() {
            return encodeRatio;
        }

        public int getAdvancedBeauty() {
            return advancedBeauty;
        }

        public String getVideoEncodeDatas() {
            return videoEncodeDatas;
        }

        public int getHighRecordBitrate() {
            return highRecordBitrate;
        }

        public int getNormalRecordBitrate() {
            return normalRecordBitrate;
        }

        public int getLowRecordBitrate() {
            return lowRecordBitrate;
        }

        public int getUndefinedRecordBitrate() {
            return undefinedRecordBitrate;
        }

        public int getRecLocalWaterMark() {
            return recLocalWaterMark;
        }

    }

    /**
     * Main settings section. Scalar fields sit beside nested section objects, and each nested
     * object stays null when its key is missing, so every nested getter result needs a null check
     * before use.
     */
    public static class OnlineData {

        /**
         * Kept as a long; the code gives it no unit or time zone.
         */
        @JSONField(name = "lastupdatetime")
        private long lastUpdateTime;

        @JSONField(name = "country")
        private String country;

        /**
         * Null when ugc_generate is absent from the reply.
         */
        @JSONField(name = "ugc_generate")
        private OnlineUGCData ugcData;

        @JSONField(name = "domain")
        private String domain;

        @JSONField(name = "preload")
        private int preload;

        /**
         * Defaults to 1 when cover_only_http is absent, unlike the int fields above, which default
         * to 0.
         */
        @JSONField(name = "cover_only_http")
        private int coverOnlySupportHttp = 1;

        @JSONField(name = "feed_refresh_time")
        private int feedRefreshTime;

        /**
         * This and apolloPreload are kept as raw strings; any parsing is done by the caller.
         */
        @JSONField(name = "apollo_cd")
        private String apolloCD;

        @JSONField(name = "apollo_preload")
        private String apolloPreload;

        /**
         * Held as a String, so callers must parse it before using it as a number.
         */
        @JSONField(name = "app_scan")
        private String appScanInterval;

        /**
         * Read from the location key even though the field is named cultureLocation.
         */
        @JSONField(name = "location")
        private String cultureLocation;

        /**
         * This and gpRateRule stay null when their keys are absent.
         */
        @JSONField(name = "operation_rule")
        private OperateRule operateRule;

        @JSONField(name = "gp_rate_rule")
        private GPRateRule gpRateRule;

        /**
         * Reads 0 when absent; this class puts no bound on the value.
         */
        @JSONField(name = "feed_req_retry_count")
        private int feedReqRetryCount;

        /**
         * The int is not interpreted in this class, unlike GPRateRule, whose isSwitchOn treats
         * only 1 as on.
         */
        @JSONField(name = "dynamic_adaptive_video_play_switch")
        private int adaptiveVideoDensitySwitch;

        @JSONField(name = "net_sample_min_video_count")
        private int netSampleMinVideoCount;

        /**
         * Defaults to 4 when the reply omits the key, but an explicit 0 from the server overrides
         * it.
         */
        @JSONField(name = "preload_first_frame_cover_num")
        private int preloadFirstFrameCoverNum = 4;

        @JSONField(name = "net_sample_min_video_duration")
        private int netSampleMinVideoDuration;

        @JSONField(name = "video_density_comp_factor")
        private int videoDensityCompFactor;

        /**
         * Raw string with no parsing here.
         */
        @JSONField(name = "red_point_show_time")
        private String redPointShowTime;

        /**
         * This and preloadMsgVideoEnabled default to 1, so both stay at 1 unless the server sends
         * another value.
         */
        @JSONField(name = "glide_down_engine")
        private int glideDownloadEngine = 1;

        @JSONField(name = "preload_msg_video_enable")
        private int preloadMsgVideoEnabled = 1;

        /**
         * Defaults to 3 when the key is absent.
         */
        @JSONField(name = "video_repeat_times_show_share")
        private int videoRepeatTimesToShowShare = 3;

        /**
         * Nested sections, null when absent.
         */
        @JSONField(name = "tab_discover_red_point_config")
        private DiscoverRedPointConfig discoverRedPointConfig;

        @JSONField(name = "login_retry_config")
        private ThirdLoginRetryConfig thirdLoginRetryConfig;

        @JSONField(name = "fb_share_hashtag")
        private String fbShareHashtag;

        /**
         * Reads 0 when absent and is not interpreted here.
         */
        @JSONField(name = "phone_login_switch")
        private int phoneLoginSwitch;

        /**
         * Kept as one raw string; no splitting or matching happens in this class.
         */
        @JSONField(name = "log_reg_args_filter")
        private String logRegArgsFilter;

        /**
         * Reads 0 when absent.
         */
        @JSONField(name = "max_guest_interaction")
        private int maxGuestInteraction;

        /**
         * Each private field needs its setter for fastjson to fill it; a field added to this class
         * without one stays at its default after parsing.
         */
        public void setAdaptiveVideoDensitySwitch(int adaptiveVideoDensitySwitch) {
            this.adaptiveVideoDensitySwitch = adaptiveVideoDensitySwitch;
        }

        public void setApolloCD(String apolloCD) {
            this.apolloCD = apolloCD;
        }

        public void setApolloPreload(String apolloPreload) {
            this.apolloPreload = apolloPreload;
        }

        public void setAppScanInterval(String appScanInterval) {
            this.appScanInterval = appScanInterval;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setCoverOnlySupportHttp(int coverOnlySupportHttp) {
            this.coverOnlySupportHttp = coverOnlySupportHttp;
        }

        public void setCultureLocation(String cultureLocation) {
            this.cultureLocation = cultureLocation;
        }

        public void setDiscoverRedPointConfig(DiscoverRedPointConfig discoverRedPointConfig) {
            this.discoverRedPointConfig = discoverRedPointConfig;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setFbShareHashtag(String fbShareHashtag) {
            this.fbShareHashtag = fbShareHashtag;
        }

        public void setFeedRefreshTime(int feedRefreshTime) {
            this.feedRefreshTime = feedRefreshTime;
        }

        public void setFeedReqRetryCount(int feedReqRetryCount) {
            this.feedReqRetryCount = feedReqRetryCount;
        }

        public void setGlideDownloadEngine(int glideDownloadEngine) {
            this.glideDownloadEngine = glideDownloadEngine;
        }

        public void setGpRateRule(GPRateRule gpRateRule) {
            this.gpRateRule = gpRateRule;
        }

        public void setLastUpdateTime(long lastUpdateTime) {
            this.lastUpdateTime = lastUpdateTime;
        }

        public void setLogRegArgsFilter(String logRegArgsFilter) {
            this.logRegArgsFilter = logRegArgsFilter;
        }

        public void setMaxGuestInteraction(int maxGuestInteraction) {
            this.maxGuestInteraction = maxGuestInteraction;
        }

        public void setNetSampleMinVideoCount(int netSampleMinVideoCount) {
            this.netSampleMinVideoCount = netSampleMinVideoCount;
        }

        public void setNetSampleMinVideoDuration(int netSampleMinVideoDuration) {
            this.netSampleMinVideoDuration = netSampleMinVideoDuration;
        }

        public void setOperateRule(OperateRule operateRule) {
            this.operateRule = operateRule;
        }

        public void setPhoneLoginSwitch(int phoneLoginSwitch) {
            this.phoneLoginSwitch = phoneLoginSwitch;
        }

        public void setPreload(int preload) {
            this.preload = preload;
        }

        public void setPreloadFirstFrameCoverNum(int preloadFirstFrameCoverNum) {
            this.preloadFirstFrameCoverNum = preloadFirstFrameCoverNum;
        }

        public void setPreloadMsgVideoEnabled(int preloadMsgVideoEnabled) {
            this.preloadMsgVideoEnabled = preloadMsgVideoEnabled;
        }

        public void setRedPointShowTime(String redPointShowTime) {
            this.redPointShowTime = redPointShowTime;
        }

        public void setThirdLoginRetryConfig(ThirdLoginRetryConfig thirdLoginRetryConfig) {
            this.thirdLoginRetryConfig = thirdLoginRetryConfig;
        }

        public void setUgcData(OnlineUGCData ugcData) {
            this.ugcData = ugcData;
        }

        public void setVideoDensityCompFactor(int videoDensityCompFactor) {
            this.videoDensityCompFactor = videoDensityCompFactor;
        }

        public void setVideoRepeatTimesToShowShare(int videoRepeatTimesToShowShare) {
            this.videoRepeatTimesToShowShare = videoRepeatTimesToShowShare;
        }

        /**
         * Calls each getter, and nested sections print through their own toString; a null section
         * prints as null, so the method also works on partial replies.
         */
        @Override
        public String toString() {
            return "OnlineConfigResponse.OnlineData(lastUpdateTime=" + this.getLastUpdateTime() + ", country=" + this.getCountry() + ", ugcData=" + this.getUgcData() + ", domain=" + this.getDomain() + ", preload=" + this.getPreload() + ", coverOnlySupportHttp=" + this.getCoverOnlySupportHttp() + ", feedRefreshTime=" + this.getFeedRefreshTime() + ", apolloCD=" + this.getApolloCD() + ", apolloPreload=" + this.getApolloPreload() + ", appScanInterval=" + this.getAppScanInterval() + ", cultureLocation=" + this.getCultureLocation() + ", operateRule=" + this.getOperateRule() + ", gpRateRule=" + this.getGpRateRule() + ", feedReqRetryCount=" + this.getFeedReqRetryCount() + ", adaptiveVideoDensitySwitch=" + this.getAdaptiveVideoDensitySwitch() + ", netSampleMinVideoCount=" + this.getNetSampleMinVideoCount() + ", preloadFirstFrameCoverNum=" + this.getPreloadFirstFrameCoverNum() + ", netSampleMinVideoDuration=" + this.getNetSampleMinVideoDuration() + ", videoDensityCompFactor=" + this.getVideoDensityCompFactor() + ", redPointShowTime=" + this.getRedPointShowTime() + ", glideDownloadEngine=" + this.getGlideDownloadEngine() + ", preloadMsgVideoEnabled=" + this.getPreloadMsgVideoEnabled() + ", videoRepeatTimesToShowShare=" + this.getVideoRepeatTimesToShowShare() + ", discoverRedPointConfig=" + this.getDiscoverRedPointConfig() + ", thirdLoginRetryConfig=" + this.getThirdLoginRetryConfig() + ", fbShareHashtag=" + this.getFbShareHashtag() + ", phoneLoginSwitch=" + this.getPhoneLoginSwitch() + ", logRegArgsFilter=" + this.getLogRegArgsFilter() + ", maxGuestInteraction=" + this.getMaxGuestInteraction() + ")";
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }

        public String getCountry() {
            return country;
        }

        /**
         * Returns the stored object itself, so a caller that changes the returned section changes
         * this configuration too.
         */
        public OnlineUGCData getUgcData() {
            return ugcData;
        }

        public String getDomain() {
            return domain;
        }

        public int getPreload() {
            return preload;
        }

        public int getCoverOnlySupportHttp() {
            return coverOnlySupportHttp;
        }

        public int getFeedRefreshTime() {
            return feedRefreshTime;
        }

        public String getApolloCD() {
            return apolloCD;
        }

        public String getApolloPreload() {
            return apolloPreload;
        }

        public String getAppScanInterval() {
            return appScanInterval;
        }

        public String getCultureLocation() {
            return cultureLocation;
        }

        public OperateRule getOperateRule() {
            return operateRule;
        }

        public GPRateRule getGpRateRule() {
            return gpRateRule;
        }

        public int getFeedReqRetryCount() {
            return feedReqRetryCount;
        }

        public int getAdaptiveVideoDensitySwitch() {
            return adaptiveVideoDensitySwitch;
        }

        public int getNetSampleMinVideoCount() {
            return netSampleMinVideoCount;
        }

        public int getPreloadFirstFrameCoverNum() {
            return preloadFirstFrameCoverNum;
        }

        public int getNetSampleMinVideoDuration() {
            return netSampleMinVideoDuration;
        }

        public int getVideoDensityCompFactor() {
            return videoDensityCompFactor;
        }

        public String getRedPointShowTime() {
            return redPointShowTime;
        }

        public int getGlideDownloadEngine() {
            return glideDownloadEngine;
        }

        public int getPreloadMsgVideoEnabled() {
            return preloadMsgVideoEnabled;
        }

        public int getVideoRepeatTimesToShowShare() {
            return videoRepeatTimesToShowShare;
        }

        public DiscoverRedPointConfig getDiscoverRedPointConfig() {
            return discoverRedPointConfig;
        }

        public ThirdLoginRetryConfig getThirdLoginRetryConfig() {
            return thirdLoginRetryConfig;
        }

        public String getFbShareHashtag() {
            return fbShareHashtag;
        }

        public int getPhoneLoginSwitch() {
            return phoneLoginSwitch;
        }

        public String getLogRegArgsFilter() {
            return logRegArgsFilter;
        }

        public int getMaxGuestInteraction() {
            return maxGuestInteraction;
        }

    }
}
