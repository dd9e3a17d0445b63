/*
 * Supplies home-feed data from two JSON sources: a preset file bundled in assets, and a copy of
 * the popular feed downloaded earlier into the app's preset directory. A shared-preference flag
 * tracks that copy: -1 when none was ever saved, 0 after saveFeedAndPreload writes one, and 1
 * after loadCachedFeed reads it. requestPopularFeed fetches only when no unread copy is waiting.
 * On success, a worker thread writes the JSON and asks Glide to preload each cover image.
 */
package com.calbenor.android.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.basefragment.model.detail.ImageCoverDetail;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.network.apimodel.base.BaseListDataApiModel;
import com.calbenor.base.network.base.HttpRequester;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 首页数据预加载
 */
public class FeedDataHelper {

    private static final String PRESET_FEED_PATH = "preset" + File.separator + "feed.json"; //"preset/feed.json"

    public static BaseListDataApiModel<Entity> loadPresetFeed() {
        return readAssetJson(AppHolder.getContext(), PRESET_FEED_PATH,
                              new TypeReference<BaseListDataApiModel<Entity>>() {});
    }

    /**
     * Marks the feed consumed even when the file is missing and null is returned, which lets the
     * next requestPopularFeed fetch again.
     */
    public static BaseListDataApiModel<Entity> loadCachedFeed() {
        File dir = AppStorage.getInstance().getPresetDir();
        String jsonPath = new File(dir, "feed.json").getAbsolutePath();
        BaseListDataApiModel<Entity> feedApiModel = readFileJson(jsonPath,
                                                                  new TypeReference<BaseListDataApiModel<Entity>>() {});
        SharedPrefsUtils.putInt("feed_data_consumed", 1);
        return feedApiModel;
    }

    /**
     * Parses straight from the asset stream with fastjson into the generic type carried by the
     * TypeReference; a missing asset or a read error gives null.
     */
    public static <T> T readAssetJson(Context context, String filePath, TypeReference<T> typeReference) {
        try {
            InputStream inputStream = context.getAssets().open(filePath);
            return JSON.parseObject(inputStream, typeReference.getType(), new Feature[]{});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static <T> T readFileJson(String filePath, TypeReference<T> typeReference) {
        File jsonFile = new File(filePath);
        // A missing path, or a path that is a directory, returns null without calling fastjson.
        if (!jsonFile.exists() || !jsonFile.isFile()) {
            return null;
        }
        try {
            return JSON.parseObject(new FileInputStream(jsonFile), typeReference.getType(), new Feature[]{});
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean hasUnconsumedFeed() {
        // Only 0 means unconsumed; the default -1 (never saved) and 1 (already read) both return
        // false.
        return SharedPrefsUtils.getInt("feed_data_consumed", -1) == 0;
    }

    public static void requestPopularFeed() {
        if (hasUnconsumedFeed()) {
            return;
        }
        // Failures are ignored, so the flag keeps its value and the next call tries again.
        HttpRequester.getInstance().request(2, "/gateway/homepage/v1/popular", null,  new MGHttpCallback<BaseListDataApiModel<Entity>>() {
            @Override
            public void onResponseFail(Throwable error) {

            }

            @Override
            public void handleResponse(BaseListDataApiModel<Entity> result) {
                cacheFeed(result);
            }

            public void cacheFeed(BaseListDataApiModel<Entity> result) {
                cacheFeedAsync(result);
            }
        });
    }

    private static void cacheFeedAsync(final BaseListDataApiModel<Entity> model) {
        WorkThreadPool.execute(
            () -> saveFeedAndPreload(model)
        );
    }

    private static void saveFeedAndPreload(BaseListDataApiModel model) {
        // The flag goes to 0 before the write, so from this point requestPopularFeed skips the
        // network until loadCachedFeed runs.
        SharedPrefsUtils.putInt("feed_data_consumed", 0);
        try {
            File picDir = AppStorage.getInstance().getPresetDir();
            FileUtil.writeString(JSONObject.toJSONString(model), picDir.getAbsolutePath(), "feed.json");
            List<Entity> entities = model.getData();
            // Entities without video details or a cover URL are skipped. submit starts a
            // low-priority bitmap load into Glide without waiting for it. An exception anywhere,
            // including a null data list, is logged and ends the loop for the remaining covers.
            for (Entity entity : entities) {
                if (entity == null || entity.videoDetail == null) {
                    continue;
                }
                ImageCoverDetail coverDetail = entity.videoDetail.getImageCover();
                if (coverDetail == null || coverDetail.url == null) {
                    continue;
                }
                Glide.with(AppHolder.getContext())
                  .asBitmap()
                  .apply(RequestOptions
                  .priorityOf(Priority.LOW))
                  .load(coverDetail.url).submit()
                ;
            }
        } catch (Exception e) {
            DebugLog.error(Log.getStackTraceString(e));
        }
    }

    public static String getPresetImageUrl(String name) {
        if (!TextUtils.isEmpty(name)) {
            return String.format("file:///android_asset/preset/%s.webp", name);
        }
        return null;
    }
}
