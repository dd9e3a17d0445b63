/*
 * Drives a magic-board picker: it fetches the board list from the server, puts an empty entry in
 * front, keeps the current selection, and reports selection, visibility, guide and face-detection
 * changes to an OnMagicListener. The MagicView is created lazily in show(), added to the container
 * and torn down again in onHidden. magicList outlives the view, so a reopened board is filled at
 * once. Two loading paths share requestMagicList: scheduleLoad fetches silently and picks an
 * initial board, downloading it first if needed, while loadData drives the view's loading, success
 * and failure states. The posted runnables, the view callbacks and the network callback each
 * return early once the context's activity is no longer alive.
 */
package com.ali.android.record.magic;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ali.android.record.bean.EmptyMagicInfo;
import com.ali.android.record.bean.MagicInfo;
import com.ali.android.record.bean.MagicResponse;
import com.ali.android.record.helper.MagicFiles;
import com.ali.android.record.ui.widget.MagicView;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.common.LoadingStatus;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.base.HttpRequester;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.DateUtil;
import com.calbenor.base.util.FP;
import com.uc.falcon.base.OnDetectListener;
import com.uc.falcon.base.model.DetectResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MagicBoardPresenter implements OnDetectListener {
    private ViewGroup container;
    private MagicInfo selectedInfo;
    private OnMagicListener listener;
    /**
     * Latest face presence from onDetect; faceRunnable reads it when it runs, not when it is
     * posted.
     */
    private boolean faceDetected;
    private MagicView magicView;
    /**
     * Prepared list with the empty entry at index 0; null until a load returns data.
     */
    private List<MagicInfo> magicList;
    private Context context;

    public MagicBoardPresenter(Context context, ViewGroup container, MagicInfo selectedInfo, OnMagicListener listener) {
        this.context = context;
        this.container = container;
        this.selectedInfo = selectedInfo;
        this.listener = listener;
    }

    /**
     * Silent load: on success it only stores the list and picks an initial magic; failures are
     * ignored and no view state changes.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if(!ActivityUtils.isAlive(context)){
                return;
            }

            requestMagicList(new MGHttpCallback<MagicResponse>() {
                @Override
                public void handleResponse(MagicResponse response) {
                    if (response != null && response.status == 0) {
                        magicList = prepareList(response.data);
                        selectInitialMagic();
                    }
                }

                @Override
                public void onResponseFail(Throwable e) {}
            });
        }
    };

    public void scheduleLoad() {
        // Removing before posting merges repeated calls into one pending load.
        AppHolder.removeCallbacks(loadRunnable);
        AppHolder.post(loadRunnable);
    }

    private Runnable faceRunnable = new Runnable() {
        @Override
        public void run() {
            if(!ActivityUtils.isAlive(context)){
                return;
            }

            if (listener != null) listener.onFaceDetected(faceDetected);
        }
    };

    @Override
    public void onDetect(DetectResult result) {
        boolean newFaceDetected = (result != null && result.faceCount > 0);
        // Only a change in face presence reschedules the notification, and the 100 ms delay
        // debounces it. For example, true at 0 ms and false at 50 ms remove and repost the
        // runnable, so the listener gets a single onFaceDetected(false) at about 150 ms.
        if (newFaceDetected != faceDetected) {
            faceDetected = newFaceDetected;
            AppHolder.removeCallbacks(faceRunnable);
            AppHolder.postDelayed(faceRunnable, 100);
        }
    }

    @Override
    public boolean isNeedOriginImage() {
        return false;
    }

    /**
     * Both loading paths use this request, and either outcome reaches callback only while the
     * activity is alive.
     */
    private void requestMagicList(final MGHttpCallback<MagicResponse> callback) {
        String url = ServerUrls.getUrl("/interact/v1/gifBgimgList");
        HttpRequester.getInstance().request(2,
                url, null, new MGHttpCallback<MagicResponse>() {
                    @Override
                    public void handleResponse(MagicResponse response) {
                        if(!ActivityUtils.isAlive(context)){
                            return;
                        }

                        if (callback != null)
                            callback.handleResponse(response);
                    }

                    @Override
                    public void onResponseFail(Throwable e) {
                        if(!ActivityUtils.isAlive(context)){
                            return;
                        }

                        if (callback != null)
                            callback.onResponseFail(e);
                    }
                });
    }

    private MagicView.MagicViewCallback viewCallback = new MagicView.MagicViewCallback() {
        @Override
        public void onShown() {
            if(!ActivityUtils.isAlive(context)){
                return;
            }

            // Loads only when the view holds no data, for example when show() found magicList
            // empty.
            if (magicView.isDataEmpty()) loadData();
            if (listener != null) listener.onMagicBoardShown();
        }

        @Override
        public void onHidden() {
            if(!ActivityUtils.isAlive(context)){
                return;
            }

            if (listener != null) listener.onMagicBoardHidden();
            // Removing and nulling the view makes the next show() build a new one; magicList and
            // selectedInfo remain, so the new view gets the cached list and last selection.
            if (magicView != null) {
                ViewGroup parent = (ViewGroup) magicView.getParent();
                if (parent != null) parent.removeView(magicView);
                magicView = null;
            }
        }

        @Override
        public void onSelected(MagicInfo info) {
            if(!ActivityUtils.isAlive(context)){
                return;
            }

            // Keeps at most one entry flagged selected: the previous one is cleared before the new
            // one is marked.
            if (selectedInfo != null) selectedInfo.selected = false;
            selectedInfo = info;
            selectedInfo.selected = true;
            if (magicView != null && isShowing()) magicView.hideMagicView();
            if (listener != null) listener.onMagicSelected(info);

            // Any selection, guided or by hand, uses up the pending guide so show() won't apply it
            // again.
            guideInfo = null;
        }
    };

    public void show() {
        // shouldShowGuide runs first and stamps today's time whenever it returns true, even if no
        // guideInfo is pending, so the guide is applied at most once per calendar day.
        if (shouldShowGuide() && viewCallback != null && guideInfo != null) {
            viewCallback.onSelected(guideInfo);
        }

        if (magicView == null) {
            magicView = new MagicView(context);
            magicView.setMagicViewCallback(viewCallback);
            magicView.setLastMagicInfo(selectedInfo);
            // Lets the view's retry action re-run the visible load.
            magicView.setRequestLoader(() -> retryLoad());
            container.addView(magicView);
            if (!FP.isEmpty(magicList)) {
                magicView.showView(LoadingStatus.SUCCESS);
                magicView.showData(magicList);
            }
        }
        magicView.showMagicView();
        // Once the board has been opened, later auto-selection no longer offers a guide.
        guideShown = true;
    }

    private void retryLoad() {
        loadData();
    }

    public void hide() {
        if (magicView != null) magicView.hideMagicView();
    }

    public boolean isShowing() {
        return magicView != null && magicView.getVisibility() == View.VISIBLE;
    }

    /**
     * Drops the listener, context and container; listener-based callbacks then skip notifying.
     */
    public void release() {
        AppHolder.removeCallbacks(faceRunnable);
        listener = null;
        context = null;
        container = null;
    }

    public void loadData() {
        if(!ActivityUtils.isAlive(context)){
            return;
        }

        // The view shows LOADING only if it exists; without a view the result is just cached in
        // magicList.
        showLoading();
        requestMagicList(new MGHttpCallback<MagicResponse>() {
            @Override
            public void handleResponse(MagicResponse response) {
                if (response != null && response.status == 0) {
                    magicList = prepareList(response.data);
                    showLoadedData();
                } else {
                    showLoadFailed();
                }
            }

            @Override
            public void onResponseFail(Throwable e) {
                showLoadFailed();
            }
        });
    }

    private void selectInitialMagic() {
        // Needs the empty entry plus at least one real board; for example, a list of just the
        // empty entry has size 1 and nothing is picked.
        if (magicList == null || magicList.size() < 2) return;

        final MagicInfo info = findMatchingInfo(magicList, selectedInfo);
        if (info == null) return;
        // A board not yet on disk is downloaded first. A ready board is selected when a previous
        // selection existed; otherwise it is offered as a guide, unless the board has already been
        // opened.
        if (info.status == MagicInfo.Status.NONE) {
            MagicFileDownloader.download(info, (status, result) -> onDownloadResult(info, status, result));
        } else if (info.status == MagicInfo.Status.DOWNLOADED && listener != null) {
            if (selectedInfo != null) viewCallback.onSelected(info);
            else if (!guideShown) {
                guideInfo = info;
                listener.onMagicShowGuide(info);
            }
        }
    }

    private MagicInfo guideInfo;
    private boolean guideShown;

    /**
     * Called for every state the downloader posts, including DOWNLOADING on start and NONE on
     * failure; only a DOWNLOADED result leads to a selection or a guide, as in the ready branch of
     * selectInitialMagic.
     */
    private void onDownloadResult(MagicInfo target, MagicInfo.Status status, MagicInfo result) {
        if (result != null && result.status == MagicInfo.Status.DOWNLOADED && listener != null) {
            if (selectedInfo != null) viewCallback.onSelected(target);
            else if (!guideShown) {
                guideInfo = target;
                listener.onMagicShowGuide(target);
            }
        }
    }

    /**
     * Matches by id. With no target or no match it falls back to index 1, the first server entry,
     * because index 0 is the empty entry; selectInitialMagic ensures size is at least 2.
     */
    private MagicInfo findMatchingInfo(List<MagicInfo> list, MagicInfo matchTarget) {
        if (matchTarget != null) {
            for (MagicInfo info : list) {
                if (TextUtils.equals(info.id, matchTarget.id)) return info;
            }
        }

        return list.get(1);
    }

    private void showLoadedData() {
        if (magicView == null)
            return;
        if (magicList == null || magicList.isEmpty()) {
            magicView.showView(LoadingStatus.NO_CONTENT);
        } else {
            magicView.showView(LoadingStatus.SUCCESS);
            magicView.showData(magicList);
        }
    }

    private void showLoadFailed() {
        if (magicView == null)
            return;
        magicView.showView(LoadingStatus.FAILED);
    }

    private void showLoading() {
        if (magicView == null)
            return;
        magicView.showView(LoadingStatus.LOADING);
    }

    /**
     * Numbers server entries from 1, marks entries whose files MagicFiles.isReady reports as
     * DOWNLOADED, and inserts an EmptyMagicInfo at index 0 with position 0. For example, 3 server
     * entries become 4 items with positions 0 to 3. A null or empty input gives null, which
     * showLoadedData shows as NO_CONTENT.
     */
    private ArrayList<MagicInfo> prepareList(ArrayList<MagicInfo> list) {
        if (list == null || list.isEmpty()) return null;

        if(list != null && !list.isEmpty()){
            ArrayList<MagicInfo> result = new ArrayList<>();
            int pos = 1;
            for (MagicInfo info : list) {
                info.position = pos++;
                if (MagicFiles.isReady(info)) info.status = MagicInfo.Status.DOWNLOADED;
                result.add(info);
            }

            EmptyMagicInfo emptyInfo = new EmptyMagicInfo();
            result.add(0, emptyInfo);
            emptyInfo.position = 0;

            return result;
        }

        return null;
    }

    /**
     * Returns false when the stored time is non-negative and falls on today; otherwise it stores
     * the current time and returns true, so the guide check passes at most once per day.
     */
    private boolean shouldShowGuide() {
        long prevTime = RunTime.getLong("magic_guide_time");
        long currTime = Calendar.getInstance().getTimeInMillis();
        if (prevTime >= 0 && DateUtil.isSameDay(prevTime, currTime)) return false;
        RunTime.setLong("magic_guide_time", currTime);
        return true;
    }
}
