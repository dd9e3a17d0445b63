/*
 * Loads the background music of one category page by page through the record bridge and feeds each
 * result into the PageViewModel paging methods. setCategoryId must run before the first page is
 * requested, because requestFirstPage returns without a request while the id is still -1. Both
 * request methods time the call from send to callback and log the elapsed time only when a
 * response with data arrives. They then number the items from 0 and replace or append them, while
 * a missing response or missing data takes the failure path.
 */
package com.ali.android.record.music;

import android.app.Application;
import android.os.SystemClock;

import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bean.OnlineMusicResponse;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.bridge.callback.OnlineMusicCallback;
import com.calbenor.base.util.CollectionUtils;
import com.calbenor.base.viewmodel.PageViewModel;

import java.util.List;
import java.util.Map;

public class CategoryBGMViewModel extends PageViewModel<MusicInfo> {
    /**
     * -1 means no category has been set yet.
     */
    private int categoryId = -1;

    public CategoryBGMViewModel(Application application) {
        super(application);
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Prepares every item and numbers it by its index within this page, so a page of three gets
     * positions 0, 1 and 2. Numbering starts over at 0 for every page, not across pages.
     */
    private List<MusicInfo> assignPositions(List<MusicInfo> list) {
        if (CollectionUtils.isEmpty(list)) {
            return list;
        }

        int position = 0;

        for (MusicInfo music : list) {
            MusicInfoHelper.prepare(music).position = position;
            position++;
        }

        return list;
    }

    @Override
    protected void requestFirstPage(Map<String, String> params) {
        if (categoryId == -1) {
            return;
        }
        final long startTime = SystemClock.elapsedRealtime();
        RecordBridge.getInstance().getBgMusic().getCategoryMusicList(categoryId, pageNumber, pageSize, new OnlineMusicCallback() {
            @Override
            public void onSuccess(OnlineMusicResponse response) {

                if (response != null && response.data != null) {
                    long useTime = SystemClock.elapsedRealtime() - startTime;
                    RecordBridge.getInstance().getLog().musicLoad(useTime);
                    // More pages are reported only when a header exists and says so; a null header
                    // counts as no more pages.
                    replaceItems(assignPositions(response.data), response.header != null && response.header.isHasMore(), response.next);
                } else {
                    onFailure2();
                }
            }

            @Override
            public void onFailure() {
                onFailure2();
            }
        });
    }

    @Override
    protected void requestNextPage(Map<String, String> params) {
        final long startTime = SystemClock.elapsedRealtime();
        RecordBridge.getInstance().getBgMusic().getCategoryMusicList(categoryId, pageNumber, pageSize, new OnlineMusicCallback() {
            @Override
            public void onSuccess(OnlineMusicResponse response) {
                if (response != null && response.data != null) {
                    long useTime = SystemClock.elapsedRealtime() - startTime;
                    RecordBridge.getInstance().getLog().musicLoad(useTime);
                    appendItems(assignPositions(response.data), response.header != null && response.header.isHasMore(), response.next);
                } else {
                    notifyFailure();
                }
            }

            @Override
            public void onFailure() {
                notifyFailure();
            }
        });
    }
}
