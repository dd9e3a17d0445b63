/*
 * Tracks whether the user is still new by counting distinct watched videos, and keeps a one-time
 * play-guide flag in shared preferences. Both use lazily loaded Boolean caches where null means
 * not yet read, and their writes persist on BackgroundScheduler.
 */
package com.calbenor.android.manager;

import android.text.TextUtils;

import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.BackgroundScheduler;

/**
 * Keeps distinct watched video ids in RunTime as one "%"-joined string. Reaching 10 ids sets
 * pastNewbie to true.
 */
public class NewbieManager {

    private static NewbieManager instance;

    private Boolean pastNewbie;

    private Boolean playGuideFlag;

    public static NewbieManager getInstance() {
        synchronized (NewbieManager.class) {
            if (instance == null) {
                synchronized (NewbieManager.class) {
                    instance = new NewbieManager();
                }
            }
        }
        return instance;
    }

    public void recordWatchedVideo(String id) {
        // Once the threshold is known to be reached, nothing more is stored.
        if (pastNewbie != null && pastNewbie) {
            return;
        }
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Storage and pastNewbie are updated on the background thread.
        BackgroundScheduler.getInstance().post(() -> saveWatchedVideo(id));
    }

    private void saveWatchedVideo(String id) {
        String ids = RunTime.getValue("gVidCount");
        String newIds;
        if (!TextUtils.isEmpty(ids)) {
            String[] idSplit = ids.split("%");
            for (String watchedVideoId : idSplit) {
                // A repeat id returns without changing storage or pastNewbie.
                if (id.equals(watchedVideoId)) {
                    return;
                }
            }
            // Counts the new id too: with 9 stored ids the new one makes 10 and sets pastNewbie.
            if (idSplit.length + 1 >= 10) {
                pastNewbie = true;
            } else {
                pastNewbie = false;
            }
            newIds = ids + "%" + id;
        } else {
            newIds = id;
            pastNewbie = false;
        }
        DebugLog.debug("NewbieState", "new user watch video:" + id);
        RunTime.setValue("gVidCount", newIds);
    }

    /**
     * Counts stored ids; these hold no duplicates, because saveWatchedVideo never appends a
     * repeat.
     */
    public int getWatchedVideoCount() {
        String ids = RunTime.getValue("gVidCount");
        if (TextUtils.isEmpty(ids)) {
            return 0;
        }
        String[] idSplit = ids.split("%");
        if (idSplit != null) {
            return idSplit.length;
        }
        return 0;
    }

    /**
     * Loads from storage only when nothing is cached; no stored ids means still a newbie, and 10
     * or more means not.
     */
    public boolean isNewbie() {
        if (pastNewbie == null) {
            String ids = RunTime.getValue("gVidCount");
            if (TextUtils.isEmpty(ids)) {
                pastNewbie = false;
            } else {
                String[] idSplit = ids.split("%");
                if (idSplit.length >= 10) {
                    pastNewbie = true;
                } else {
                    pastNewbie = false;
                }
            }
        }
        return !pastNewbie;
    }

    public boolean shouldShowPlayGuide() {
        if (playGuideFlag == null) {
            // Defaults to true, so the guide shows until it is marked shown.
            playGuideFlag = SharedPrefsUtils.getBoolean2("key_video_play_guide", true);
        }
        return playGuideFlag;
    }

    public void markPlayGuideShown() {
        // The cache turns false at once, so shouldShowPlayGuide returns false right away; the
        // preference write happens later on the background thread.
        if (playGuideFlag == null || playGuideFlag) {
            playGuideFlag = false;
            BackgroundScheduler.getInstance().post(NewbieManager::clearPlayGuideFlag);
        }
    }

    private static void clearPlayGuideFlag() {
        SharedPrefsUtils.putBoolean("key_video_play_guide", false);
    }
}
