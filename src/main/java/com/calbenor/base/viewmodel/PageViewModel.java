/*
 * Runs a paged list load: getPages creates the list LiveData and starts the first request, and
 * refresh and loadMore mark loadState as loading before handing off to the subclass's
 * requestFirstPage or requestNextPage. The subclass reports back through replaceItems, appendItems
 * or notifyFailure. One mutable list is reused for every page and set again so observers see each
 * change. loadState is the only guard against overlapping requests.
 */
package com.calbenor.base.viewmodel;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.SharedViewModel;
import android.arch.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must end every request with replaceItems, appendItems or notifyFailure; until one of
 * them runs the state stays STATE_LOADING and every later refresh or loadMore is blocked.
 */
public abstract class PageViewModel<T> extends SharedViewModel {
    
    /**
     * These codes are stored in loadState for observers. The guards below compare only against
     * STATE_LOADING.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 10;
    private static final int STATE_LOADING_SUCCESS = 11;
    private static final int STATE_LOADING_FAILED = 12;
    
    protected final MutableLiveData<Integer> loadState = new MutableLiveData<>();
    protected MutableLiveData<List<T>> pages;
    
    /**
     * pageSize is only read through getPageSize here. pageNumber is overwritten by whatever page
     * number the subclass passes to appendItems.
     */
    protected int pageSize = 20;
    protected int pageNumber = 1;
    
    /**
     * Set only by a successful response. When it is false, loadMore does nothing, but refresh
     * still runs.
     */
    private boolean hasMore = true;
    
    public PageViewModel(Application application) {
        super(application);
        loadState.setValue(STATE_IDLE);
    }
    
    public void setPageNumber(int number) {
        // Zero is accepted and negatives are ignored, so the first page number can be 0 or 1.
        if (number >= 0) {
            pageNumber = number;
        }
    }
    
    public void setPageSize(int size) {
        // Zero or negative sizes keep the previous value, which defaults to 20.
        if (size > 0) {
            pageSize = size;
        }
    }
    
    public int getPageSize() {
        return pageSize;
    }
    
    /**
     * 获取pages对象，如果第一次调用则开始加载第一页
     */
    public LiveData<List<T>> getPages(Map<String, String> params) {
        // pages must exist before refresh runs, because refresh refuses while pages is null. Later
        // calls return the same object and ignore params.
        if (pages == null) {
            pages = new MutableLiveData<>();
            pages.setValue(new ArrayList<T>());
            refresh(params);
        }
        return pages;
    }
    
    public LiveData<Integer> getLoadState() {
        return loadState;
    }
    
    public boolean isHasMore() {
        return hasMore;
    }
    
    private boolean canLoad() {
        if (!hasMore) {
            return false;
        }
        if (pages == null) {
            return false;
        }
        Integer value = loadState.getValue();
        // loadState is set in the constructor, so the unboxed value is never null here.
        return value != STATE_LOADING;
    }
    
    public final void refresh(Map<String, String> params) {
        // hasMore is not checked here, so a reload is still possible after the last page.
        if (pages == null || loadState.getValue() == STATE_LOADING) {
            return;
        }
        loadState.setValue(STATE_LOADING);
        requestFirstPage(params);
    }
    
    public final void loadMore(Map<String, String> params) {
        if (!canLoad()) {
            return;
        }
        loadState.setValue(STATE_LOADING);
        requestNextPage(params);
    }
    
    protected abstract void requestFirstPage(Map<String, String> params);
    
    protected abstract void requestNextPage(Map<String, String> params);
    
    /**
     * 调用此处表示数据获取成功！
     */
    protected void replaceItems(List<T> items, boolean hasMore, int pageNo) {
        // Clears the list in place, so observers get the same list object back holding only the
        // new items.
        pages.getValue().clear();
        appendItems(items, hasMore, pageNo);
    }
    
    /**
     * Only forwards to notifyFailure.
     */
    protected void onFailure2() {
        notifyFailure();
    }
    
    protected void appendItems(List<T> items, boolean hasMore, int pageNo) {
        // The page number is taken as given; this class never increments it.
        pageNumber = pageNo;
        this.hasMore = hasMore;
        List<T> value = pages.getValue();
        value.addAll(items);
        // Sets the same list again so observers are notified of the in-place addAll.
        pages.setValue(value);
        loadState.setValue(STATE_LOADING_SUCCESS);
    }
    
    protected void notifyFailure() {
        loadState.setValue(STATE_LOADING_FAILED);
    }
}
