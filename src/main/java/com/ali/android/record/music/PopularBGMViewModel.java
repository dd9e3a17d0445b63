/*
 * Loads the popular background music list page by page and passes each page's items, numbered from
 * 0, to the PageViewModel paging methods. Each request is timed from send to callback, and the
 * elapsed time is logged only when a response with data arrives. A null response or null data goes
 * to onFailure2 for the first page and to notifyFailure for later pages. No category id is needed
 * here.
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

public class PopularBGMViewModel extends PageViewModel<MusicInfo> {

    public PopularBGMViewModel(Application application) {
        super(application);
    }

    /**
     * Each item is prepared and given its index within this page, so positions restart at 0 on
     * every page, e.g. 0 to 19 for a page of twenty.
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
        final long startTime = SystemClock.elapsedRealtime();
        RecordBridge.getInstance().getBgMusic().getPopularMusicList(pageNumber, pageSize, new OnlineMusicCallback() {
            @Override
            public void onSuccess(OnlineMusicResponse response) {
                if (response != null && response.data != null) {
                    long useTime = SystemClock.elapsedRealtime() - startTime;
                    RecordBridge.getInstance().getLog().musicLoad(useTime);
                    // More pages exist only when next is positive, so a next of 0 or below ends
                    // paging; next is also passed on as the value for the following page.
                    replaceItems(assignPositions(response.data), response.next > 0, response.next);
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
        RecordBridge.getInstance().getBgMusic().getPopularMusicList(pageNumber, pageSize, new OnlineMusicCallback() {
            @Override
            public void onSuccess(OnlineMusicResponse response) {
                if (response != null && response.data != null) {
                    long useTime = SystemClock.elapsedRealtime() - startTime;
                    RecordBridge.getInstance().getLog().musicLoad(useTime);
                    appendItems(assignPositions(response.data), response.next > 0, response.next);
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
