/*
 * Holds a paged list in the inherited items: a refresh replaces the contents and a load-more
 * appends to them. Either result gets indices from its start offset before observers hear of it
 * through notifyLoadFinished, with loadedCount set, and offset too for appends. Selecting a
 * position near the end asks for the next page.
 */
package com.calbenor.android.base.basefragment.page;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.util.CollectionUtils;

import java.util.List;

/**
 * 分页列表
 *
 */

public class PagedListPage extends BasePageController {

    protected int loadThreshold = 3; // 加载更多阈值

    /**
     * 加载更多阈值，默认为3
     *
     * @param loadThreshold 当 item pos + loadThreshold >= getItemCount()
     *                      时，继续加载更多
     */
    public void setLoadThreshold(int loadThreshold) {
        // Negative values are ignored; 0 means loading starts only when the last item is selected.
        if (loadThreshold >= 0) {
            this.loadThreshold = loadThreshold;
        }
    }

    @Override
    public boolean canRefresh() {
        return CollectionUtils.isEmpty(items);
    }

    @Override
    public boolean canLoadMore() {
        return loader != null && loader.hasMore();
    }

    public void release() {
    }

    @Override
    public void onPositionSelected(int position) {
        // With 20 items and threshold 3, position 17 gives 20 >= 20 and loads; position 16 gives
        // 19 and does not.
        if (position + loadThreshold >= getItemCount()) {
            loadMore(false);
        }
    }

    @Override
    protected void onRefreshSuccess(
            DataObserver.PageRequest request,
            BaseApiModel response,
            List<Model> models
    ) {
        // A null result leaves items untouched and sends no notice.
        if (models == null) {
            return;
        }

        items.clear();
        items.addAll(models);
        assignIndices(models, 0);
        assignExposePositions(items);
        request.loadedCount = models.size();
        notifyLoadFinished(request);
    }

    @Override
    protected void onLoadMoreSuccess(
            DataObserver.PageRequest request,
            BaseApiModel response,
            List<Model> models
    ) {
        if (models == null) {
            return;
        }

        // Offset is read before addAll, so it is the index of the first new item: 20 items plus 10
        // gives offset 20 and loadedCount 10.
        int offset = items.size();
        items.addAll(models);
        assignIndices(models, offset);
        assignExposePositions(items);
        request.loadedCount = models.size();
        request.offset = offset;
        notifyLoadFinished(request);
    }

    @Override
    protected void onLoadError(
            DataObserver.PageRequest request,
            Throwable throwable
    ) {
        if (request != null) {
            request.error = throwable;
        }

        notifyLoadFailed(request);
    }
}
