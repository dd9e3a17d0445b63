/*
 * Keeps a persisted list of pending video downloads and retries one when the app stays in the
 * background. addDownloadVideo and removeDownloadVideo read the JSON list from shared preferences
 * under "download_video_list", edit it and write it back. The singleton registers a foreground
 * listener that posts a recovery task 10 s after the app goes to the background and cancels it
 * when the app returns. Recovery drops entries that are finished, in a known state or over three
 * days old, then enqueues the first remaining one with the download service. logDownloadComplete
 * separately sends a completion click log.
 */
package com.calbenor.android.ui.ugc.videodetail.Interaction;

import android.app.Activity;
import android.text.TextUtils;

import com.ali.android.record.manager.DownloadHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calbenor.android.core.manager.ActivityMgr;
import com.calbenor.android.ui.ugc.videodetail.download.DownloadVideoInfo;
import com.calbenor.android.ui.ugc.videodetail.download.DownloadVideoIntentService;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DownloadRecordManager {
    private static DownloadRecordManager instance;

    /**
     * Background watching begins with the first getInstance call, because the listener is
     * registered here.
     */
    private DownloadRecordManager() {
        ActivityMgr.getInstance().addForegroundListener(foregroundListener);
    }

    /**
     * Double-checked lazy creation under the class lock.
     */
    public static DownloadRecordManager getInstance() {
        if (instance == null) {
            synchronized (DownloadRecordManager.class) {
                if (instance == null) {
                    instance = new DownloadRecordManager();
                }
            }
        }
        return instance;
    }

    /**
     * Written by the foreground listener; recovery only proceeds while it is true.
     */
    private boolean inBackground;
    private ActivityMgr.ForegroundListener foregroundListener = new ActivityMgr.ForegroundListener() {
        @Override
        public void onForeground(Activity activity) {
            inBackground = false;
            AppHolder.getHandler().removeCallbacks(delayedRecoverTask);
        }

        @Override
        public void onFirstActivityCreated(Activity activity) {

        }

        @Override
        public void onBackground(Activity activity) {
            inBackground = true;
            // Removing before posting means repeated background callbacks leave one pending task,
            // which fires 10000 ms after the latest one.
            AppHolder.getHandler().removeCallbacks(delayedRecoverTask);
            AppHolder.getHandler().postDelayed(delayedRecoverTask, 10000);
        }
    };

    private Runnable delayedRecoverTask = this::onDelayedRecover;

    private void onDelayedRecover() {
        recoverDownloadVideo();
    }

    /**
     * The key must split on dots into exactly two parts: "123.mp4" logs video id "123", while
     * "a.b.mp4" or a key with no dot logs nothing. The download time is added only when positive.
     */
    public void logDownloadComplete(String key, long downloadTIme) {
        if (FP.isEmpty(key)) {
            return;
        }
        String[] strings = key.split("\\.");
        if (strings.length == 2) {
            String videoId = strings[0];

            DebugLog.debug("Download-Video", String.format(Locale.ENGLISH, "%s,addDownloadCompleteLog", videoId));

            ClickLogInfo clickLogInfo = new ClickLogInfo();
            clickLogInfo.setAction("play");
            clickLogInfo.setModule("save_suc");
            clickLogInfo.addParam("video_id", videoId);
            clickLogInfo.addParam("app_on_f", ActivityMgr.getInstance().isAppForeground() ? "1" : "0");
            if (downloadTIme > 0) {
                clickLogInfo.addParam("dw_v_ts", String.valueOf(downloadTIme));
            }
            LogDispatcher.logClick(clickLogInfo);
        }
    }

    private void recoverDownloadVideo() {
        // Stops if the app came back to the foreground before the task ran.
        if (!inBackground) {
            return;
        }
        List<DownloadVideoInfo> infoList = filterExpiredDownloads();
        if (FP.isEmpty(infoList)) {
            return;
        }
        // Only the first remaining entry is retried per background period; the number of remaining
        // entries is reported alongside it.
        DownloadVideoInfo downloadVideoInfo = infoList.get(0);
        DownloadVideoIntentService.enqueueDownload(AppHolder.getContext(), downloadVideoInfo);

        DebugLog.debug("Download-Video", "recoverDownloadVideo:" + downloadVideoInfo.id);
        PerfLogInfo perfLogInfo = new PerfLogInfo();
        perfLogInfo.setEventName("re_download_video");
        perfLogInfo.addParam("download_url", downloadVideoInfo.downloadUrl);
        perfLogInfo.addParam("video_id", downloadVideoInfo.id);
        perfLogInfo.addParam("recover_down_v_num", String.valueOf(infoList.size()));
        LogDispatcher.logAsync(1, perfLogInfo);
    }

    /**
     * Works on a freshly loaded copy and does not write it back, so the stored list keeps pruned
     * entries until removeDownloadVideo removes them. An entry survives only if its file is
     * missing, its status is unknown and it is younger than 3*24*60*60*1000 = 259,200,000 ms.
     */
    private List<DownloadVideoInfo> filterExpiredDownloads() {
        List<DownloadVideoInfo> infoList = loadDownloadList();
        Iterator<DownloadVideoInfo> it = infoList.iterator();
        while (it.hasNext()) {
            DownloadVideoInfo next = it.next();
            String filePath = next.filePath;
            if (FileUtil.exists(filePath)) {
                DebugLog.debug("Download-Video", next.id + " exist");
                it.remove();
            } else {
                boolean unknownStatus = DownloadHelper.isUnknownStatus(filePath);
                if (unknownStatus) {
                    // createdTime is compared with System.currentTimeMillis, so it is treated as
                    // epoch milliseconds.
                    if (System.currentTimeMillis() - next.createdTime < 3 * 24 * 60 * 60 * 1000L) {
                        continue;
                    } else {
                        DebugLog.debug("Download-Video", next.id + "  beyond 3 days");
                    }
                } else {
                    DebugLog.debug("Download-Video", next.id + " download status");
                }
                it.remove();
            }
        }
        return infoList;
    }

    /**
     * Null is ignored, and an entry already present by DownloadVideoInfo equality is not added
     * twice; otherwise the list with the new entry is saved.
     */
    public void addDownloadVideo(DownloadVideoInfo downloadVideoInfo) {
        if (downloadVideoInfo == null) {
            return;
        }
        List<DownloadVideoInfo> infoList = loadDownloadList();
        if (FP.isEmpty(infoList)) {
            infoList = new ArrayList<>();
            infoList.add(downloadVideoInfo);
            saveDownloadList("download_video_list", infoList);
        } else {
            if (infoList.contains(downloadVideoInfo)) {
                return;
            }
            infoList.add(downloadVideoInfo);
            saveDownloadList("download_video_list", infoList);
        }

    }

    /**
     * Saves only when an equal entry was found; the first equal entry is removed.
     */
    public void removeDownloadVideo(DownloadVideoInfo downloadVideoInfo) {
        if (downloadVideoInfo == null) {
            return;
        }
        List<DownloadVideoInfo> infoList = loadDownloadList();
        if (FP.isEmpty(infoList)) {
            return;
        }
        if (infoList.contains(downloadVideoInfo)) {
            infoList.remove(downloadVideoInfo);
            saveDownloadList("download_video_list", infoList);
        }
    }

    private void saveDownloadList(String key, List<DownloadVideoInfo> list) {
        SharedPrefsUtils.putString(key, new Gson().toJson(list));
    }

    /**
     * Returns a new empty list when nothing is stored, otherwise the list Gson parses from the
     * stored JSON.
     */
    private List<DownloadVideoInfo> loadDownloadList() {
        List<DownloadVideoInfo> list = new ArrayList<>();

        String value = SharedPrefsUtils.getString2("download_video_list", (String) null);
        if (TextUtils.isEmpty(value)) {
            return list;
        }
        Type type = new TypeToken<List<DownloadVideoInfo>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(value, type);
    }
}
