/*
 * Fetches the online config, applies it and caches it per country, so reload can apply it again
 * without the network. fetchOnlineConfig parses on BackgroundScheduler. applyOnlineData then
 * copies fields into RunTime and SharedPrefs, passes red-point settings to WorkThreadPool and
 * notifies observers. Only after that are the JSON cached and the cookie domain set. The static
 * currentData and observers list are shared by every caller.
 */
package com.calbenor.android.core.manager.config;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.calbenor.android.core.redpoint.RedPointImpl;
import com.calbenor.android.entity.setting.OnlineConfigResponse;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.network.base.impl.retrofit.cookie.CookieJarProvider;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.BackgroundScheduler;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.util.ArrayList;
import java.util.List;

public class ConfigManager {
    public static final String TAG = "ConfigManager";

    /**
     * The key is this prefix plus the lower-cased RunTime "country", so each country keeps its own
     * cached config.
     */
    public static String CACHE_KEY_PREFIX = "online_data_";

    /**
     * Last config applied from network or cache; null until one is applied.
     */
    private static OnlineConfigResponse.OnlineData currentData;

    /**
     * notifyObservers iterates while holding this list's monitor.
     */
    static List<OnlineDataObserver> observers = new ArrayList<>();

    /**
     * Applies the cached config for the current country and does nothing when none is cached.
     */
    public static void reload() {
        applyOnlineData((OnlineConfigResponse.OnlineData) null);
    }

    /**
     * A null argument means read from cache. Parse errors and exceptions thrown by observers are
     * caught and logged, so one throwing observer stops the rest from being called.
     */
    public static void applyOnlineData(OnlineConfigResponse.OnlineData data) {
        try {
            if (data == null) {
                String cachedJson = loadCachedJson();
                if (!TextUtils.isEmpty(cachedJson)) {
                    data = JSON.parseObject(cachedJson, OnlineConfigResponse.OnlineData.class);
                }
            }
            if (data != null) {
                // RunTime is written before observers run, so they can read the new values.
                saveToRunTime(data);
                notifyObservers(data);
            }
        } catch (Exception e) {
            DebugLog.debug(TAG, e.getMessage());
        }

    }

    private static void saveToRunTime(OnlineConfigResponse.OnlineData data) {
        if (data == null) {
            return;
        }
        ConfigManager.currentData = data;
        RunTime.setValue("country", data.getCountry());
        RunTime.setLong("config_last_update_time", data.getLastUpdateTime());
        RunTime.setInt("config_preload", data.getPreload());
        RunTime.setInt("feed_refresh_time", data.getFeedRefreshTime());
        // A null or empty Apollo value is stored as "" rather than null.
        RunTime.setValue("apollo_cd", !TextUtils.isEmpty(data.getApolloCD()) ? data.getApolloCD() : "");
        RunTime.setValue("apollo_preload", !TextUtils.isEmpty(data.getApolloPreload()) ? data.getApolloPreload() : "");
        RunTime.setInt("preload_first_frame_cover_num", data.getPreloadFirstFrameCoverNum());
        RunTime.setInt("enable_video_density_selection", data.getAdaptiveVideoDensitySwitch());
        RunTime.setInt("video_density_comp_factor", data.getVideoDensityCompFactor());
        RunTime.setInt("net_sample_min_video_count", data.getNetSampleMinVideoCount());
        RunTime.setInt("net_sample_min_video_duration", data.getNetSampleMinVideoDuration());
        RunTime.setInt("feed_req_retry_count", data.getFeedReqRetryCount());
        RunTime.setInt("cover_only_support_http", data.getCoverOnlySupportHttp());
        RunTime.setInt("preload_msg_video_enable", data.getPreloadMsgVideoEnabled());
        RunTime.setInt("show_share_dlg_video_repeat_times", data.getVideoRepeatTimesToShowShare());
        RunTime.setValue("log_reg_args_filter", data.getLogRegArgsFilter());
        RunTime.setInt("glide_down_engine", data.getGlideDownloadEngine());

        OnlineConfigResponse.OnlineUGCData ugcData = data.getUgcData();
        if (ugcData != null) {
            RunTime.setInt("config_default_low_beauty", ugcData.getLowBeauty());
            RunTime.setInt("config_default_advanced_beauty", ugcData.getAdvancedBeauty());
            RunTime.setInt("config_default_keke_filter", ugcData.getKekeFilter());
            RunTime.setInt("config_default_encode_resolution_ratio", ugcData.getEncodeRatio());
            RunTime.setValue("config_special_video_encode_param", !TextUtils.isEmpty(ugcData.getVideoEncodeDatas()) ? ugcData.getVideoEncodeDatas() : "");
            // Bitrates of 1000 or less are ignored and the earlier value is kept: 800 leaves
            // rec_high_bitrate unchanged, 1500 replaces it.
            if (ugcData.getHighRecordBitrate() > 1000) {
                RunTime.setInt("rec_high_bitrate", ugcData.getHighRecordBitrate());
            }
            if (ugcData.getNormalRecordBitrate() > 1000) {
                RunTime.setInt("rec_normal_bitrate", ugcData.getNormalRecordBitrate());
            }
            if (ugcData.getLowRecordBitrate() > 1000) {
                RunTime.setInt("rec_low_bitrate", ugcData.getLowRecordBitrate());
            }
            if (ugcData.getUndefinedRecordBitrate() > 1000) {
                RunTime.setInt("rec_undefined_bitrate", ugcData.getUndefinedRecordBitrate());
            }
            RunTime.setInt("rec_local_watermark", ugcData.getRecLocalWaterMark());
        }

        // The phone login switch goes to SharedPrefs rather than RunTime. The red-point update
        // below then runs on a worker thread, so it can finish after observers are notified.
        SharedPrefsUtils.putInt("phone_login_switch", data.getPhoneLoginSwitch());
        //红点业务
        WorkThreadPool.execute(() -> {
            updateRedPoint(data);
        });
    }

    private static void updateRedPoint(OnlineConfigResponse.OnlineData data) {
        applyRedPointConfig(data.getDiscoverRedPointConfig());
    }

    /**
     * Compares the new effective window with the stored one to set the change flag, then stores
     * the new window, so the next config compares against this one. TextUtils.equals counts two
     * nulls as equal.
     */
    private static void applyRedPointConfig(OnlineConfigResponse.DiscoverRedPointConfig config) {
        if (config == null) return;
        String effectiveTimeStart = config.effectiveTimeStart;
        String effectiveTimeEnd = config.effectiveTimeEnd;
        String discoverLastEffectiveTimeStart = RunTime.getValue("discover_red_point_effective_time_start");
        String discoverLastEffectiveTimeEnd = RunTime.getValue("discover_red_point_effective_time_end");
        if (TextUtils.equals(effectiveTimeStart, discoverLastEffectiveTimeStart) &&
                TextUtils.equals(effectiveTimeEnd, discoverLastEffectiveTimeEnd)) {
            //配置表中有效时间未发生变化
            RunTime.setBoolean("discover_red_point_effective_time_change", false);
        } else {
            RunTime.setBoolean("discover_red_point_effective_time_change", true);
        }
        RunTime.setValue("discover_red_point_effective_time_start", effectiveTimeStart);
        RunTime.setValue("discover_red_point_effective_time_end", effectiveTimeEnd);
        RunTime.setInt("discover_red_point_uvv_times", config.uvvTimes);
        //刷新discover红点
        RedPointImpl.getInstance().refreshRedPoint("main_discover");
    }

    private static void cacheOnlineJson(String json) {
        // Country comes from RunTime; when this is called from parseAndApply, applyOnlineData has
        // just set it.
        String country = RunTime.getValue("country");
        SharedPrefsUtils.putString(CACHE_KEY_PREFIX + country.toLowerCase(), json);
    }

    private static String loadCachedJson() {
        String country = RunTime.getValue("country");
        // An empty string means nothing is cached, which applyOnlineData treats as no data.
        return SharedPrefsUtils.getString2(CACHE_KEY_PREFIX + country.toLowerCase(), "");
    }

    public static void fetchOnlineConfig() {
        // Failures are only logged, so the last applied config stays in effect.
        MGHttpManager.getInstance().fetchOnlineConfig(ServerUrls.getSettingsUrl(), new MGHttpCallback<String>() {
            @Override
            public void onResponseFail(Throwable e) {
                DebugLog.debug(TAG, "onResponseFail:" + e);
            }

            @Override
            public void handleResponse(String configJson) {
                handleConfigJson(configJson);
            }

            public void handleConfigJson(String configJson) {
                // Parsing and applying move off the callback onto BackgroundScheduler.
                BackgroundScheduler.getInstance().post(() -> {
                    parseAndApply(configJson);
                });
            }

            private void parseAndApply(String configJson) {
                OnlineConfigResponse response = parseResponse(configJson);
                // An unparseable body or a non-zero status changes nothing.
                if (response == null || response.getStatus() != 0) {
                    return;
                }
                OnlineConfigResponse.OnlineData data = response.getData();
                if (data != null) {
                    ConfigManager.applyOnlineData(data);
                    // Cached after applying because the key uses the country that applyOnlineData
                    // just stored; the parsed data is re-serialised, not the raw body.
                    ConfigManager.cacheOnlineJson(JSON.toJSONString(data));
                    ConfigManager.setCookieDomain(data);
                }
            }

        });
    }

    /**
     * Returns null for empty input or for JSON that fastjson cannot parse; the error is logged.
     */
    private static OnlineConfigResponse parseResponse(String configJson) {
        if (TextUtils.isEmpty(configJson))
            return null;
        OnlineConfigResponse response = null;
        try {
            response = JSON.parseObject(configJson, OnlineConfigResponse.class);
        } catch (Exception e) {
            DebugLog.error(e.getMessage());
        }
        return response;
    }

    public static OnlineConfigResponse.OnlineData getCurrentData() {
        return currentData;
    }

    /**
     * Calls observers in list order on the calling thread; a null argument calls none.
     */
    public static void notifyObservers(OnlineConfigResponse.OnlineData data) {
        if (data == null) return;
        synchronized (observers) {
            for (OnlineDataObserver observer : observers) {
                observer.onOnlineDataChange(data);
            }
        }
    }

    private static void setCookieDomain(@NonNull OnlineConfigResponse.OnlineData data) {
        String domain = data.getDomain();
        // An empty domain leaves the cookie jar's domain unchanged.
        if (!TextUtils.isEmpty(domain)) {
            CookieJarProvider.getInstance().setDomain(domain);
        }
    }

    public interface OnlineDataObserver {
        void onOnlineDataChange(OnlineConfigResponse.OnlineData data);
    }
}
