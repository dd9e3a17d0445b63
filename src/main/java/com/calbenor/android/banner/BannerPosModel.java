/*
 * Keeps one process-wide list of banner positions, filled from a JSON string cache or from the
 * server, and tells observers when it changes. Creating the single instance registers a foreground
 * listener, and the first activity created then starts a sync on the background scheduler.
 * syncFromServer allows at most one request per ten minutes using a stored timestamp. On a
 * response it drops positions without banners, swaps in the new list, caches it in the background,
 * notifies observers, passes positions 8 and 9 to BannerPosHolder and preloads the covers of
 * positions 4 and 5.
 */
package com.calbenor.android.banner;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import com.ali.android.record.bean.activity.BannerPos;
import com.ali.android.record.ui.activity.BannerPosHolder;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calbenor.android.core.manager.ActivityMgr;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.image.ImageLoader;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.BackgroundScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BannerPosModel {

    private static final String TAG_BANNER = "BannerPos-Model";
    private static final String CACHE_KEY_BANNER_POS = "banner_pos_list";
    private static final String CACHE_KEY_REQUEST_TIME = "last_time_sync_banner_data";
    // Minimum time between two server syncs: 10 minutes.
    private static final long RESET_REQUEST_INTERVAL = 600000L;

    // Marks itself changed so that notifyObservers actually reaches the observers.
    private final Observable observable = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };
    /**
     * Each load or sync replaces this list with a new one instead of changing it in place.
     */
    private List<BannerPos> bannerPosList = new ArrayList<>();
    private ActivityMgr.ForegroundListener foregroundListener = new ActivityMgr.ForegroundListener() {
        private void refresh() {
            BannerPosModel.this.syncFromServer();
        }

        @Override
        public void onFirstActivityCreated(Activity activity) {
            // Only the first activity creation starts a sync; foreground and background events do
            // nothing.
            BackgroundScheduler.getInstance().post(this::refresh);
        }

        @Override
        public void onForeground(Activity activity) {
        }

        @Override
        public void onBackground(Activity activity) {
        }
    };

    private BannerPosModel() {
        // The listener is added once here, and this class has no call that removes it.
        ActivityMgr.getInstance().addForegroundListener(foregroundListener);
    }

    public static BannerPosModel getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void loadFromCache() {
        prepareCache();
        // A non-empty list already in memory, for example from an earlier sync, takes priority
        // over the cache.
        if (!CollectionUtils.isEmpty(bannerPosList)) {
            return;
        }
        String cached = RunTime.getValue(CACHE_KEY_BANNER_POS);
        if (TextUtils.isEmpty(cached)) {
            DebugLog.debug(TAG_BANNER, "没有缓存的BannerPosList数据");
            return;
        }
        List<BannerPos> posList = JSON.parseObject(cached,
                new TypeReference<List<BannerPos>>() {
                });
        // If parsing yields null, the current list is kept.
        if (posList != null) {
            this.bannerPosList = posList;
            DebugLog.debug(TAG_BANNER, "从缓存加载BannerPosList数据,num:" + posList.size());
        }
    }

    public void syncFromServer() {
        long lastRequestTime = RunTime.getInstance().getLong(CACHE_KEY_REQUEST_TIME);
        long now = System.currentTimeMillis();
        // Example: last request at 1,000,000 ms and now 1,300,000 ms gives 300,000, below 600,000,
        // so the call returns. If the clock moves backwards, the difference is negative and the
        // call also returns.
        if (now - lastRequestTime < RESET_REQUEST_INTERVAL) {
            return;
        }
        // The time is saved before the request is sent, so a failed request still blocks the next
        // attempt for ten minutes.
        RunTime.getInstance().setLong(CACHE_KEY_REQUEST_TIME, now);
        MGHttpManager.getInstance().fetchBannerPosList(new MGHttpCallback() {
            @Override
            public void handleResponse(Object data) {
                // This is an unchecked cast; it assumes the callback passes a BaseDataApiModel.
                BaseDataApiModel<List<BannerPos>> model = (BaseDataApiModel<List<BannerPos>>) data;
                handleData(model);
            }

            public void handleData(BaseDataApiModel<List<BannerPos>> operationData) {
                List<BannerPos> newValue;
                if (operationData != null && operationData.getData() != null) {
                    newValue = operationData.getData();
                } else {
                    // A null response or null data becomes an empty list, which clears the stored
                    // positions and still notifies observers.
                    newValue = new ArrayList<>();
                }
                removeInvalidPos(newValue);
                onBannerPosListLoaded(newValue);
                // Only the cache write goes to the background scheduler; the in-memory list is
                // replaced on the callback's own thread.
                BackgroundScheduler.getInstance().post(() -> saveToCache(newValue));
                bannerPosList = newValue;
                DebugLog.debug(TAG_BANNER, "拉取到新到BannerPosList数据,num:" + newValue.size() + ",通知更新");
                observable.notifyObservers(null);
                // getBanner reads bannerPosList, so these lookups must run after the assignment
                // above or they would see the old list.
                BannerPos.Banner profileBanner = getBanner(8);
                BannerPos.Banner promotionBanner = getBanner(9);
                BannerPosHolder.getInstance().setBanners(profileBanner, promotionBanner);
                preloadCovers();
            }

            private void saveToCache(List<BannerPos> data) {
                RunTime.setValue(CACHE_KEY_BANNER_POS, JSON.toJSONString(data));
            }

            @Override
            public void onResponseFail(Throwable e) {
                DebugLog.error(TAG_BANNER, (e != null ? "Request operation data failed." + e.getMessage() : "Request operation data failed."));
            }
        });
    }

    public void addObserver(Observer observer) {
        observable.addObserver(observer);
        if (!CollectionUtils.isEmpty(bannerPosList)) {
            Runnable task = () -> notifyObserver(observer);
            // Thread ids are compared to detect the main thread. An observer added while data
            // exists gets an immediate update there, and otherwise through AppHolder.post.
            if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
                task.run();
            } else {
                AppHolder.post(task);
            }
        }
    }

    private void notifyObserver(Observer observer) {
        observer.update(observable, null);
    }

    public void removeObserver(Observer observer) {
        observable.deleteObserver(observer);
    }

    public BannerPos getBannerPos(int posId) {
        for (BannerPos pos : bannerPosList) {
            if (pos.getId() == posId) {
                // The first position with a matching id wins. The result comes from
                // cloneWithValidBanners, not the stored entry itself.
                return pos.cloneWithValidBanners();
            }
        }
        return null;
    }

    public BannerPos.Banner getBanner(int posId) {
        BannerPos pos = getBannerPos(posId);
        if (pos != null) {
            if (!CollectionUtils.isEmpty(pos.getBannerList())) {
                // Only the first banner of the position is returned.
                return pos.getBannerList().get(0);
            }
        }
        return null;
    }

    private void removeInvalidPos(List<BannerPos> posList) {
        if (CollectionUtils.isEmpty(posList)) {
            return;
        }
        // The loop runs backwards so that removing an index does not shift elements not yet
        // visited. Example: with size 3, removing index 2 and then index 1 leaves index 0
        // untouched.
        for (int i = posList.size() - 1; i >= 0; i--) {
            BannerPos pos = posList.get(i);
            if (pos == null || CollectionUtils.isEmpty(pos.getBannerList())) {
                posList.remove(i);
            }
        }
    }

    private void preloadCovers() {
        BannerPos.Banner profileBanner = getBanner(4);
        if (profileBanner != null && profileBanner.getCoverUrl() != null) {
            ImageLoader.load(profileBanner.getCoverUrl());
        }
        BannerPos.Banner promotionBanner = getBanner(5);
        if (promotionBanner != null && promotionBanner.getCoverUrl() != null) {
            ImageLoader.load(promotionBanner.getCoverUrl());
        }
    }

    private void onBannerPosListLoaded(List<BannerPos> posList) {
    }

    private void prepareCache() {
    }

    private static class SingletonHolder {
        /**
         * The holder class is initialised on the first getInstance call, and the JVM's class
         * initialisation ensures only one instance is created.
         */
        private static BannerPosModel INSTANCE = new BannerPosModel();
    }
}
