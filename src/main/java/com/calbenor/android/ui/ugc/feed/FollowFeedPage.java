/*
 * Paged list of videos from the follow endpoint, loaded through a CachedPageLoader under a fixed
 * cache key. Each successful refresh or load-more is logged with the number of items bound.
 * release deletes both the stored cache entry and the loader's history-time entry from shared
 * preferences.
 */
package com.calbenor.android.ui.ugc.feed;

import com.calbenor.android.analytics.UserPathLog;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.page.CachedPageLoader;
import com.calbenor.android.base.basefragment.page.DataObserver;
import com.calbenor.android.base.basefragment.page.PageLoader;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.util.SharedPrefsUtils;

import java.util.List;

/**
 * Following feed. It uses the same cached loader as the popular feed, but its stored cache is
 * removed in release.
 */
public class FollowFeedPage extends PagedListPage {

    public FollowFeedPage() {
        setLoadThreshold(5);
    }

    @Override
    public PageLoader createLoader() {
        return new CachedPageLoader();
    }


    @Override
    protected void onLoadMoreSuccess(DataObserver.PageRequest request, BaseApiModel response, List<Model> data) {
        super.onLoadMoreSuccess(request, response, data);
        UserPathLog.reportDataBind("follow", "add", data.size());
    }

    @Override
    protected void onRefreshSuccess(DataObserver.PageRequest request, BaseApiModel response, List<Model> data) {
        super.onRefreshSuccess(request, response, data);
        UserPathLog.reportDataBind("follow", "refresh", data.size());
    }

    @Override
    public String getUrl() {
        return ServerUrls.getUrl("/gateway/follow/api/v1/ifollowvideolist");
    }

    @Override
    public void release() {
        super.release();
        final String cacheKey = getCacheKey();
        SharedPrefsUtils.remove(cacheKey);
        // The cast relies on createLoader returning a CachedPageLoader. The history-time key is
        // derived from the same cache key, so both stored entries are removed together.
        SharedPrefsUtils.remove(((CachedPageLoader)getLoader()).historyTimeKey(cacheKey));
    }

    @Override
    protected String getCacheKey() {
        return "main_follow_cache";
    }
}
