/*
 * Keeps a paged list of Model items for a screen and drives its loading through a PageLoader.
 * refresh, loadFromSource and loadMore build a PageRequest, set the loading flag and hand the
 * request to the loader. The loader answers through the DataReceiver built in the constructor,
 * which clears the flag, tracks the page and calls the subclass success or error hook. Observers
 * hear about load start, failure, refresh state and item inserts or removals through notify
 * methods meant for the UI thread.
 */
package com.calbenor.android.base.basefragment.page;

import android.support.annotation.UiThread;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.base.expose.ExposeInfo;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.util.crypto.NetworkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BasePageController {
    /**
     * Last page loaded successfully: set to 1 by a refresh success and raised by one per load-more
     * success, so the next load-more asks for pageNumber + 1.
     */
    private int pageNumber = 0;

    protected List<Model> items = new ArrayList<>();
    /**
     * Copy-on-write, so an observer may add or remove observers during a notify loop without a
     * ConcurrentModificationException.
     */
    protected List<DataObserver> observers = new CopyOnWriteArrayList<>();
    protected PageLoader loader;
    protected DataReceiver receiver;

    public PageLoader getLoader() {
        return loader;
    }

    public PageLoader createLoader() {
        return new NetworkPageLoader();
    }

    /**
     * createLoader, getCacheKey and getUrl are called here, before subclass field initializers
     * run, so overrides must not rely on subclass instance fields.
     */
    public BasePageController() {
        loader = createLoader();
        loader.setCacheKey(getCacheKey());
        loader.setUrl(getUrl());

        receiver = new DataReceiver() {
            @Override
            public void onSuccess(DataObserver.PageRequest request, BaseApiModel header, List<Model> result) {
                // Cleared before the hook runs, so a hook that starts the next load is not
                // rejected as busy.
                loading = false;
                switch (request.operate) {
                    case REFRESH:
                        pageNumber = 1;
                        onRefreshSuccess(request, header, result);
                        break;
                    case ADD:
                        // Example: after a refresh pageNumber is 1, loadMore asks for page 2, and
                        // this success makes it 2.
                        pageNumber++;
                        onLoadMoreSuccess(request, header, result);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailed(DataObserver.PageRequest request, Throwable error) {
                loading = false;
                onLoadError(request, error);
            }
        };

        bindReceiver();
    }

    private void bindReceiver() {
        loader.setReceiver(receiver);
    }

    protected abstract void onRefreshSuccess(DataObserver.PageRequest request, BaseApiModel header, List<Model> result);
    protected abstract void onLoadError(DataObserver.PageRequest request, Throwable error);
    protected abstract void onLoadMoreSuccess(DataObserver.PageRequest request, BaseApiModel header, List<Model> result);
    public abstract boolean canLoadMore();
    public abstract boolean canRefresh();


    private boolean loading = false;

    protected String getCacheKey() {
        return null;
    }

    public String getUrl() {
        return null;
    }

    public final void addObserver(DataObserver observer) {
        // Null and duplicate observers are ignored, so each observer is notified once per event.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public final void removeObserver(DataObserver observer) {
        if (observers.contains(observer)) {
            observers.remove(observer);
        }
    }

    /**
     * 请求发出
     */
    @UiThread
    private void notifyLoadStarted(DataObserver.PageRequest pageRequest) {
        for (DataObserver observer : observers) {
            observer.onLoadStarted(pageRequest);
        }
    }

    /**
     * 请求结束
     */
    @UiThread
    protected final void notifyLoadFinished(DataObserver.PageRequest pageRequest) {
        for (DataObserver observer : observers) {
            observer.onLoadFinished(pageRequest);
        }
    }

    @UiThread
    protected void notifyItemChanged(int position) {
        for (DataObserver observer : observers) {
            observer.onItemChanged(position);
        }
    }

    @UiThread
    protected void notifyItemInserted(int position) {
        for (DataObserver observer : observers) {
            observer.onItemInserted(position);
        }
    }

    @UiThread
    protected final void notifyItemRemoved(int position) {
        for (DataObserver observer : observers) {
            observer.onItemRemoved(position);
        }
    }

    /**
     * 请求失败
     */
    @UiThread
    protected void notifyLoadFailed(DataObserver.PageRequest pageRequest) {
        for (DataObserver observer : observers) {
            observer.onLoadFailed(pageRequest);
        }
    }

    @UiThread
    private void notifyRefreshingChanged(boolean refreshing) {
        for (DataObserver observer : observers) {
            observer.onRefreshingChanged(refreshing);
        }
    }

    public abstract void onPositionSelected(int index);

    public int getItemCount() {
        return items.size();
    }

    public Model getItem(int index) {
        // An out-of-range index gives null instead of throwing.
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    public int indexOf(Model model) {
        return items.indexOf(model);
    }

    public List<Model> getItems() {
        // Returns the live list, so outside changes bypass observer notifications.
        return items;
    }

    public void addItem(int position, Model item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void removeItem(int position) {
        // Only an empty list is skipped; position must still be a valid index, since
        // ArrayList.remove throws otherwise.
        if (!CollectionUtils.isEmpty(items)) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * 加载下一页
     */
    public final void loadMore(boolean isUserAction) {
        // Any load in progress blocks load-more, whether or not it is a user action.
        if (loading) {
            return;
        }

        // A user action bypasses canLoadMore; automatic calls need it to be true.
        if (!isUserAction && !canLoadMore()) {
            return;
        }

        DataObserver.PageRequest pageRequest = DataObserver.PageRequest.create(DataObserver.DataSource.NETWORK, DataObserver.Operate.ADD, isUserAction).withPage(pageNumber + 1);
        // The offline check comes before dispatch, so observers get a failure without loading
        // being set or the loader being called.
        if (!NetworkUtil.isNetworkAvailable()) {
            notifyLoadFailed(pageRequest);
            return;
        }

        dispatchLoad(pageRequest);
    }

    public final void refresh(boolean isUserAction) {
        loadFromSource(DataObserver.DataSource.NETWORK, isUserAction);
    }

    public final void loadFromSource(DataObserver.DataSource source, boolean isUserAction) {
        // Only non-user refreshes are dropped while loading; a user refresh is dispatched on top
        // of the running load.
        if (loading && !isUserAction) {
            return;
        }

        DataObserver.PageRequest pageRequest = DataObserver.PageRequest.create(source, DataObserver.Operate.REFRESH, isUserAction);
        pageRequest.withPage(1);
        dispatchLoad(pageRequest);
        // Observers hear refreshing=true only for user refreshes; automatic ones report false.
        notifyRefreshingChanged(isUserAction);
    }

    /**
     * Numbers models consecutively from startIndex; for example, start 20 with three models gives
     * 20, 21, 22.
     */
    protected static void assignIndices(List<Model> models, int startIndex) {
        for (Model item : models) {
            item.setPosition(startIndex++);
        }
    }

    /**
     * Expose positions are 1-based per list.
     */
    protected static void assignExposePositions(List<Model> models) {
        int index = 1;
        for (Model item : models) {
            // Each model must already have ExposeInfo, because the result is dereferenced
            // directly.
            ExposeInfo exposeInfo = item.getExposeInfo();
            exposeInfo.position = index++;
        }
    }

    private void dispatchLoad(DataObserver.PageRequest pageRequest) {
        // With no loader nothing is dispatched and loading stays false.
        if (loader != null) {
            // Set before notifying, so a load-more started from an observer's onLoadStarted is
            // rejected.
            loading = true;
            notifyLoadStarted(pageRequest);
            loader.load(pageRequest);
        }
    }
}
