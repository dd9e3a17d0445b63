/*
 * Static helpers for the user video feed: a codec-support flag fixed once at class load, video
 * preloading through PreloadTaskManager, relative-time labels and cycling default cover colors.
 * preloadFirstN drives preloadVideo across a model list. preloadVideo may resolve a preload URL
 * and store it on the VideoDetail it receives, so the detail carries that URL afterwards.
 */
package com.calbenor.android.ui.ugc;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.vaka.video.R;
import com.calbenor.android.analytics.VideoDensityLog;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.util.StringUtils;
import com.calbenor.android.player.preload.PreloadTaskManager;
import com.calbenor.android.tools.DensityChoice;
import com.calbenor.android.tools.DensitySelector;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;

import java.util.List;

public class UgcUtils {


    /**
     * Twelve color resource ids; getCoverColor returns one of these ids rather than a resolved
     * color value.
     */
    private static final int[] COVER_COLORS = {
            R.color.ugc_default_video_cover_color1,
            R.color.ugc_default_video_cover_color2,
            R.color.ugc_default_video_cover_color3,
            R.color.ugc_default_video_cover_color4,
            R.color.ugc_default_video_cover_color5,
            R.color.ugc_default_video_cover_color6,
            R.color.ugc_default_video_cover_color7,
            R.color.ugc_default_video_cover_color8,
            R.color.ugc_default_video_cover_color9,
            R.color.ugc_default_video_cover_color10,
            R.color.ugc_default_video_cover_color11,
            R.color.ugc_default_video_cover_color12
    };

    /**
     * Set once by the static block below and read through isCodecSupported; stays false on API
     * levels before 18 (JELLY_BEAN_MR2).
     */
    private static boolean codecSupported = false;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            try {
                codecSupported = true;

            } catch (Throwable throwable) {
                throwable.toString();
                codecSupported = false;

                // On failure the persisted isSupportCodec preference is set to false, written only
                // while its stored value (default true) is still true.
                if (SharedPrefsUtils.getBoolean2("isSupportCodec", true)) {
                    SharedPrefsUtils.putBoolean("isSupportCodec", false);
                }
            }
        }
    }

    public static String getStringById(int id) {
        return StringUtils.formatCount(id);
    }

    public static boolean isCodecSupported() {
        return codecSupported;
    }

    public static void preloadModel(Model model) {
        if (model == null) {
            return;
        }

        preloadVideo(model.getVideoDetail());
    }

    /**
     * Queues a video-only preload and returns whether PreloadTaskManager accepted it. A stored
     * preload URL wins; otherwise DensitySelector picks one, which is written back to the detail's
     * preloadUrl and reported. Returns false for a null detail or when neither path yields a URL.
     */
    public static boolean preloadVideo(VideoDetail videoDetail) {
        if (videoDetail == null) {
            return false;
        }

        PreloadTaskManager.PreloadTask preloadTask = new PreloadTaskManager.PreloadTask();
        preloadTask.needPreloadSource = false;
        preloadTask.needPreloadVideo = true;

        String videoUrl = videoDetail.getPreLoadUrl();
        if (TextUtils.isEmpty(videoUrl)) {
            DensityChoice choice = DensitySelector.getInstance().selectForPreload(videoDetail);
            if (choice == null || TextUtils.isEmpty(choice.url)) {
                return false;
            }

            videoUrl = videoDetail.preloadUrl = choice.url;
            // An existing strategy is kept; the density choice's reason fills it only when it is
            // empty.
            if (TextUtils.isEmpty(videoDetail.preloadStrategy)) {
                videoDetail.preloadStrategy = choice.reason;
            }
            VideoDensityLog.reportVideoDensity(choice);
        }

        preloadTask.videoUrl = videoUrl;

        boolean success = PreloadTaskManager.getInstance().addTask(preloadTask);
        if (success) {
            DebugLog.info("Video-Preload", "视频预加载地址:" + videoUrl);
        }

        return success;
    }

    /**
     * Walks forward from start until count preloads have been accepted; models without a video
     * detail and rejected preloads do not count. Example: with start 2 and count 2, index 2 is
     * accepted, index 3 is rejected and index 4 is accepted, so the loop returns after index 4.
     */
    public static void preloadFirstN(int start, List<Model> models, int count) {
        if (models == null || models.isEmpty()) {
            return;
        }

        // A config_preload value of 0 turns list preloading off entirely.
        int preload = RunTime.getInt("config_preload");
        if (preload == 0) {
            return;
        }

        if (start < 0 || start >= models.size()) {
            return;
        }

        int loaded = 0;
        for (int i = start; i < models.size(); i++) {
            Model model = models.get(i);

            if (model == null || model.getVideoDetail() == null) {
                continue;
            }

            if (preloadVideo(model.getVideoDetail())) {
                loaded++;
            }

            // The check follows the preload attempt, so a count of 0 or less still tries one model
            // before returning.
            if (loaded >= count) {
                return;
            }
        }

    }

    /**
     * Turns a timestamp string in epoch seconds into a localized age label. Buckets: up to 60 s is
     * just now, under an hour is minutes, under a day is hours, under two days is one day, under a
     * week is days, under two weeks is one week, else whole weeks. Example: 90000 s is 25 hours
     * and lands in the one-day bucket; 200000 s gives 2 days.
     */
    public static String formatRelativeTime(Context mContext, String timeStr) {
        if (TextUtils.isEmpty(timeStr) || "null".equals(timeStr))
            return "";

        String relativeTime;

        try {
            long current = System.currentTimeMillis() / 1000;
            long secs = current - Long.valueOf(timeStr);

            // A timestamp in the future gives a negative difference and also lands here as just
            // now.
            if (secs <= 60) {
                relativeTime = mContext.getResources().getString(com.ali.android.R.string.ugc_time_just_now);
            } else if (secs < 60 * 60) {
                relativeTime = mContext.getResources().getString(com.ali.android.R.string.ugc_time_mins, String.valueOf(secs / 60));
            } else if (secs < 60 * 60 * 24) {
                relativeTime = mContext.getResources().getString(com.ali.android.R.string.ugc_time_hours, String.valueOf(secs / 3600));
            } else if (secs < 60 * 60 * 24 * 2) {
                relativeTime =  mContext.getResources().getString(com.ali.android.R.string.ugc_time_day, "1");
            } else if (secs < 60 * 60 * 24 * 7) {
                relativeTime = mContext.getResources().getString(com.ali.android.R.string.ugc_time_days, String.valueOf(secs / (60 * 60 * 24)));
            } else if (secs < 60 * 60 * 24 * 7 * 2) {
                relativeTime = mContext.getResources().getString(com.ali.android.R.string.ugc_time_week,"1");
            } else {
                relativeTime = mContext.getResources().getString(com.ali.android.R.string.ugc_time_weeks, String.valueOf(secs / (60 * 60 * 24 * 7)));
            }
        } catch (Exception e) {
            // A non-numeric string makes Long.valueOf throw, which yields an empty label.
            e.printStackTrace();
            relativeTime = "";
        }

        return relativeTime;
    }

    /**
     * Cycles through the twelve colors by index, so 13 maps to slot 1. A negative index gives a
     * negative remainder, which throws and falls back to the first color.
     */
    public static int getCoverColor(int index) {
        try {
            return COVER_COLORS[index % COVER_COLORS.length];
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return COVER_COLORS[0];
        }
    }

}
