/*
 * Popular video feed built on a CachedPageLoader. loadFeedData shows cached data first and then,
 * if the cache has expired and the network is up, fetches fresh data with the caller's query
 * parameters, while refreshFeedData always goes to the network. Items put at the top through
 * addPendingModel are flagged as new six seconds later. The page listens on the EventBus from
 * construction until release and removes any listed video that a DELETE sync event names.
 */
package com.calbenor.android.ui.ugc.feed;

import android.text.TextUtils;

import com.calbenor.android.analytics.UserPathLog;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.CachedPageLoader;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.base.basefragment.page.PageLoader;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.android.base.basefragment.page.VideoListUtil;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.util.crypto.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PopularFeedPage extends PagedListPage {
    private List<Model> pendingModels = new ArrayList<>();

    public PopularFeedPage() {
        EventBus.getDefault().register(this);
        setLoadThreshold(5);
        // The retry count comes from the runtime setting feed_req_retry_count and is 0 when that
        // setting gives no value.
        getLoader().setMaxRetries(RunTime.getInt("feed_req_retry_count", 0));
    }

    @Override
    public PageLoader createLoader() {
        return new CachedPageLoader();
    }

    /**
     * 插入到列表顶部，6秒后标记为新内容
     */
    public void addPendingModel(final Model model) {
        // The model appears at position 0 at once. After 6000 ms refreshModel sets its isNew flag,
        // but only if the model is still in the list by then.
        addItem(0, model);

        if (pendingModels != null) {
            pendingModels.add(model);
        }

        AppHolder.postDelayed(() -> scheduleRefresh(model), 6000L);
    }

    private void scheduleRefresh(Model model) {
        refreshModel(model);
    }

    public void clearPendingModels() {
        if (pendingModels != null) {
            pendingModels.clear();
        }
    }

    @Override
    protected void onLoadMoreSuccess(DataObserver.PageRequest request, BaseApiModel response, List<Model> data) {
        super.onLoadMoreSuccess(request, response, data);
        UserPathLog.reportDataBind("feed", "add", data.size());
    }

    @Override
    protected void onRefreshSuccess(DataObserver.PageRequest request, BaseApiModel response, List<Model> data) {
        super.onRefreshSuccess(request, response, data);
        UserPathLog.reportDataBind("feed", "refresh", data.size());
    }

    public void refreshModel(Model model) {
        // contains and indexOf compare with equals, so the first equal entry is flagged and only
        // that position is redrawn.
        if (items.contains(model)) {
            int index = items.indexOf(model);
            items.get(index).getCustomInfo().isNew = true;
            notifyItemChanged(index);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoDeleteEvent(VideoDataSyncEvent event) {
        // Only DELETE events with a non-empty video id take effect. A video that is not in the
        // list gives index -1, and nothing is removed.
        if (event.type == VideoDataSyncEvent.SyncType.DELETE && !TextUtils.isEmpty(event.videoId)) {
            int index = VideoListUtil.indexOfVideo(items, event.videoId);
            if (index != -1) {
                removeItem(index);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getUrl() {
        return ServerUrls.getUrl("/gateway/homepage/v1/popular");
    }

    /**
     * feed数据加载入口
     * 如果有缓存就加载缓存；缓存过期且网络可用时调用网络加载接口
     */
    public void loadFeedData(final Map<String, String> queries) {
        // 如果有缓存就加载缓存
        CachedPageLoader pageLoader = (CachedPageLoader)getLoader();
        // Cached data is shown first from HISTORY. The network step below is checked separately,
        // so one call can load from both sources.
        if (pageLoader != null && pageLoader.hasCache()) {
            loadFromSource(DataObserver.DataSource.HISTORY, true);
        }

        // 缓存过期且网络可用，调用网络加载
        if (pageLoader.isCacheExpired() && NetworkUtil.isNetworkAvailable()) {
            // The interceptor puts the caller's queries into the argument map it receives and
            // passes the method through unchanged.
            pageLoader.setInterceptor((method, args) -> {
                // 把feed页需要传递的参数填充进去
                args.putAll(queries);
                return method;
            });
            loadFromSource(DataObserver.DataSource.NETWORK, true);
        }
    }

    /**
     * feed刷新数据入口
     */
    public void refreshFeedData(final Map<String, String> queries) {
        // 调用网络加载
        CachedPageLoader pageLoader = (CachedPageLoader)getLoader();
        if (pageLoader != null) {
            // Unlike loadFeedData, this skips the cache and its expiry check and always requests
            // from the network with the given queries.
            pageLoader.setInterceptor((method, args) -> {
                // 把feed页需要传递的参数填充进去
                args.putAll(queries);
                return method;
            });
            loadFromSource(DataObserver.DataSource.NETWORK, true);
        }
    }

    @Override
    protected String getCacheKey() {
        return "main_feed_cache";
    }
}
