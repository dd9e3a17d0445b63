/*
 * Holds the search screen's request state and runs two kinds of list request: a paged user search
 * by query, and a cursor-paged hashtag recommendation list. Each request sets loading, cancels
 * older work and, on success, records the request type and paging state before posting to
 * resultLiveData; failures post to errorLiveData. searchMode records which kind ran last (1 for
 * recommendations, 2 for search). The LiveData objects are created lazily by their getters, and
 * the result callbacks write to the fields directly, so an observer must fetch them before the
 * first request completes.
 */
package com.calbenor.android.ui.ugc.search;

import android.app.Application;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.util.Log;

import com.ali.android.record.bean.activity.BannerPos;
import com.calbenor.android.banner.BannerPosModel;
import com.calbenor.android.base.vm.BaseViewModel;
import com.calbenor.android.entity.follow.UGCFollowModel;
import com.calbenor.android.entity.hashtag.HashTagItem;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.apimodel.base.BaseListDataApiModel;
import com.calbenor.base.network.apimodel.base.Header;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.log.DebugLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchViewModel extends BaseViewModel {
    /**
     * Next user-search page to ask for, starting at 1.
     */
    private int page = 1;
    private boolean hasMore = false;
    /**
     * requestType starts at 0, so before any success it reads as a first load.
     */
    private int requestType, searchMode = 1;
    /**
     * Opaque paging cursor from the hashtag list header; an empty string means start from the top.
     */
    private String nextParams;
    private MutableLiveData<List<SearchItem>> resultLiveData;
    private MutableLiveData<Throwable> errorLiveData;
    private Disposable listDisposable;
    private Disposable searchDisposable;
    private boolean loading;
    /**
     * Set in onCleared so callbacks that arrive after the view model is gone post nothing.
     */
    private boolean disposed;

    public SearchViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<SearchItem>> getResultLiveData() {
        if (resultLiveData == null) {
            resultLiveData = new MutableLiveData<>();
        }
        return resultLiveData;
    }

    public MutableLiveData<Throwable> getErrorLiveData() {
        if (errorLiveData == null) {
            errorLiveData = new MutableLiveData<>();
        }
        return errorLiveData;
    }

    public int getRequestType() {
        return requestType;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isSearchMode() {
        return searchMode == 2;
    }

    public void enableSearchMode() {
        searchMode = 2;
    }

    public void search(int requestType, String query) {
        // An empty query returns before loading is set, so the caller's loading UI gets no
        // callback.
        if (FP.isEmptyText(query)) return;
        searchMode = 2;
        loading = true;
        // First loads and refreshes restart at page 1; a load-more uses the page stored from the
        // last response.
        if (isRefreshRequest(requestType)) {
            page = 1;
        }
        // Both earlier requests are cancelled, so only the newest search can post a result.
        if (listDisposable != null && !listDisposable.isDisposed()) {
            listDisposable.dispose();
        }
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        // Asks for 20 users per page.
        searchDisposable = MGHttpManager.getInstance().searchUsers(query, page, 20).subscribe(response -> {
            onFollowResult(requestType, response);
        }, error -> onSearchError(error));
    }

    private void onFollowResult(int requestType, UGCFollowModel response) throws Exception {
        // loading is cleared before the disposed check, so it never stays true after a late
        // response.
        loading = false;
        if (disposed) return;
        this.requestType = requestType;
        // The next page is derived from the server's page: a response for page 2 makes the next
        // load-more ask for page 3.
        page = response.getPage() + 1;
        hasMore = response.isHasMore();
        List<SearchItem> items = SearchItem.wrapFollowList(response.getData().followList);
        resultLiveData.setValue(items) ;
    }

    private void onSearchError(Throwable error) throws Exception {
        loading = false;
        if (disposed) return;
        errorLiveData.setValue(error);
    }

    public void loadRecommend(int requestType) {
        searchMode = 1;
        loading = true;
        if (isRefreshRequest(requestType)) {
            // A refresh clears the cursor so the list starts from its first page.
            nextParams = "";
        }
        Map<String, String> params = Header.parseParams(nextParams);
        // A null parse falls back to an empty map, which requests the first page.
        if (params == null) {
            params = new HashMap<>();
        }
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        listDisposable = MGHttpManager.getInstance()
                .fetchHashTagList(params)
                .doOnNext((Consumer<BaseListDataApiModel>) response -> onHeaderLoaded(response))
                .map(response -> mapHashTagResponse(requestType, response))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> onListLoaded(requestType, items),
                        error -> onLoadError(error));
    }

    private void onHeaderLoaded(BaseListDataApiModel response) throws Exception {
        if (response.getHeader() != null) {
            hasMore = response.getHeader().isHasMore();
            nextParams = response.getHeader().getNextParams();
        }
    }

    private List mapHashTagResponse(int requestType, BaseListDataApiModel response) throws Exception {
        List<HashTagItem> list = response.getData();
        if (list == null)
            throw new NullPointerException("response data is null");
        Iterator<HashTagItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            HashTagItem item = iterator.next();
            // Drops hashtags with fewer than 3 entities; e.g. entity counts 5, 2 and 0 leave only
            // the first item.
            if (FP.isEmpty(item.entities) || item.entities.size() < 3) {
                iterator.remove();
            }
        }
        List<SearchItem> listReal = SearchItem.wrapHashTagList(list);
        // The banner slot is prepended only on first loads and refreshes, so it appears once at
        // the top and never inside a page.
        if (isRefreshRequest(requestType)) {
            BannerPos bannerPos = BannerPosModel.getInstance().getBannerPos(6);
            if (bannerPos != null && !FP.isEmpty(bannerPos.getBannerList())) {
                listReal.add(0, SearchItem.wrapBanner(bannerPos));
            }
        }
        return listReal;
    }

    private void onListLoaded(int requestType, List listReal) throws Exception {
        loading = false;
        if (disposed) return;
        this.requestType = requestType;
        resultLiveData.setValue(listReal);
    }

    private void onLoadError(Throwable error) throws Exception {
        loading = false;
        // The error is logged even after onCleared, but is posted only while the view model is
        // alive.
        DebugLog.error("SearchViewModel", Log.getStackTraceString(error));
        if (disposed) return;
        errorLiveData.setValue(error);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Cancels both requests so no network result arrives after the owner is gone.
        if (listDisposable != null && !listDisposable.isDisposed()) {
            listDisposable.dispose();
        }
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        disposed = true;
    }

    // 0 = first load, 1 = pull to refresh
    private boolean isRefreshRequest(int requestType) {
        return requestType == 0 || requestType == 1;
    }
}
