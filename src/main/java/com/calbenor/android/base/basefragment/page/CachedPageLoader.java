/*
 * Extends the network loader with a stored copy of feed responses and with preset feeds.
 * Successful network responses are saved as JSON in shared preferences under the cache key, with
 * the save time under a derived key. History, preset asset and preset file requests are read on a
 * worker thread and passed to handleListResponse, which posts results back to the main thread.
 * processEntity marks preset entries and copies the response trace id onto each video.
 */
package com.calbenor.android.base.basefragment.page;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.helper.FeedDataHelper;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.apimodel.base.BaseListDataApiModel;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.util.Map;

public class CachedPageLoader extends NetworkPageLoader {
    public static final String TAG = "b";

    @Override
    protected void requestFromNetwork(DataObserver.PageRequest request, String url, Map<String, String> params) {
        DebugLog.debug(TAG, "requestFromNetWork -> url: " + url);
        super.requestFromNetwork(request, url, params);
    }

    @Override
    protected void requestFromHistory(DataObserver.PageRequest request, String url, Map<String, String> params) {
        DebugLog.debug(TAG, "requestFromHistory -> url: " + url);
        // Runs off the calling thread because it reads and parses stored JSON.
        WorkThreadPool.execute(() -> readHistory(request));
    }

    private void readHistory(DataObserver.PageRequest request) {
        BaseListDataApiModel<Entity> response = null;
        String historyJson = SharedPrefsUtils.getString2(getCacheKey(), null);
        // Missing or empty stored text, or a JSONException, leaves response null, which
        // handleListResponse reports as a no-data failure.
        if (!TextUtils.isEmpty(historyJson)) {
            try {
                // The anonymous TypeReference keeps the generic type, so list elements parse as
                // Entity rather than plain JSON objects.
                response = JSON.parseObject(historyJson, new TypeReference<BaseListDataApiModel<Entity>>() {
                }, new Feature[0]);
            } catch (JSONException e) {
                DebugLog.error(e.getMessage());
            }
        }
        handleListResponse(response, request);
    }

    @Override
    protected void requestFromPreset(DataObserver.PageRequest request, String url, Map<String, String> params) {
        DebugLog.debug(TAG, "requestFromPreset -> url: " + url);
        WorkThreadPool.execute(() -> loadPreset(request));
    }

    private void loadPreset(DataObserver.PageRequest request) {
        BaseListDataApiModel<Entity> preset = FeedDataHelper.loadPresetFeed();
        handleListResponse(preset, request);
    }

    @Override
    protected void requestFromPresetFile(DataObserver.PageRequest request, String url, Map<String, String> params) {
        DebugLog.debug(TAG, "requestFromPresetFile -> url: " + url);
        WorkThreadPool.execute(() -> loadPresetFile(request));
    }

    private void loadPresetFile(DataObserver.PageRequest request) {
        BaseListDataApiModel<Entity> preset = FeedDataHelper.loadCachedFeed();
        handleListResponse(preset, request);
    }

    @Override
    protected void processEntity(BaseListDataApiModel<Entity> response, Entity entity, DataObserver.PageRequest request) {
        super.processEntity(response, entity, request);
        if (entity == null) {
            return;
        }
        // Each video takes the response-level trace id; the video and the response must both be
        // non-null.
        if (entity.videoDetail != null && response != null) {
            entity.videoDetail.setTraceId(response.traceId);
        }
        if (request.source == DataObserver.DataSource.PRESET_ASSET) {
            entity.preset = true;
            VideoDetail videoDetail = entity.videoDetail;
            if (videoDetail != null) {
                // Only preset asset entries that have a cover get a local image URL built from the
                // video id; preset file entries are only flagged.
                if (videoDetail.imageCover != null) {
                    videoDetail.imageCover.localUrl = FeedDataHelper.getPresetImageUrl(videoDetail.getId());
                }
            }
        } else if (request.source == DataObserver.DataSource.PRESET_FILE) {
            entity.preset = true;
        }
    }

    @Override
    protected void storeResponse(final BaseApiModel response, DataObserver.PageRequest request) {
        DebugLog.debug(TAG, "saveToHistory -> source: " + request.source);
        // Calling super first keeps the in-memory response current for hasMore and the next page's
        // header params.
        super.storeResponse(response, request);
        // Only network results are saved, so replaying history or presets never overwrites the
        // saved copy or its timestamp.
        if (request.source == DataObserver.DataSource.NETWORK) {
            WorkThreadPool.execute(() -> writeHistory(response));
        }
    }

    private void writeHistory(BaseApiModel response) {
        if (response != null && !TextUtils.isEmpty(getCacheKey())) {
            String jsonData = JSON.toJSONString(response);
            // The data is written before its timestamp, and hasCache checks only the timestamp
            // key.
            SharedPrefsUtils.putString(getCacheKey(), jsonData);
            SharedPrefsUtils.putLong(historyTimeKey(getCacheKey()), System.currentTimeMillis());
        }
    }

    @Override
    public boolean hasCache() {
        String key = getCacheKey();
        if (!TextUtils.isEmpty(key)) {
            String timeKey = historyTimeKey(key);
            // Any positive save time counts as a cache, however old; age is judged separately by
            // isCacheExpired.
            return SharedPrefsUtils.getLong2(timeKey) > 0;
        }
        return false;
    }

    @Override
    public boolean isCacheExpired() {
        String key = getCacheKey();
        if (!TextUtils.isEmpty(key)) {
            String timeKey = historyTimeKey(key);
            // The copy lasts 15 minutes: saved at T, it expires once now exceeds T + 900000 ms.
            // With no saved time the base is 0, so it reads as expired.
            long expiredTime = SharedPrefsUtils.getLong2(timeKey) + 15 * 60 * 1000;
            long currentTime = System.currentTimeMillis();
            return currentTime > expiredTime;
        }
        // Without a cache key nothing can have been stored, so it is treated as expired.
        return true;
    }

    @Override
    public boolean isPresetEnabled() {
        return FeedDataHelper.hasUnconsumedFeed();
    }

    public String historyTimeKey(String key) {
        return key + "_history_time";
    }
}
