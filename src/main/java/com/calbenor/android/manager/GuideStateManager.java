/*
 * Remembers whether each one-time guide has been shown, persisting a flag in RunTime under a
 * per-guide key and caching it in a static int. Empty stored text means not yet shown, and "OK"
 * means shown. The home record guide instead combines a click flag with a count of home visits and
 * is not cached.
 */
package com.calbenor.android.manager;

import android.text.TextUtils;

import com.calbenor.base.app.RunTime;

public class GuideStateManager {

    /**
     * Cached states use -1 for not yet read, 0 for should show and 1 for already shown.
     */
    private static int playerGuideState = -1;
    private static int likeGuideState = -1;
    private static int guideFlagC = -1;
    private static int guideFlagD = -1;
    private static int guideFlagE = -1;
    private static int guideFlagF = -1;
    private static int guideFlagG = -1;
    private static int guideFlagH = -1;
    private static int commentGuideState = -1;
    private static int followGuideState = -1;
    private static int followAgainGuideState = -1;

    /**
     * The first call reads RunTime and caches the result; later calls answer from the cache, so
     * changes written to the key elsewhere are not seen until the process restarts.
     */
    public static boolean shouldShowCommentGuide() {
        if (commentGuideState != -1) {
            return commentGuideState == 0;
        }
        String value = RunTime.getValue("guide_ugc_video_comment");
        commentGuideState = TextUtils.isEmpty(value) ? 0 : 1;
        return commentGuideState == 0;
    }

    /**
     * Writes storage and cache together so both agree; passing false clears the stored value and
     * makes the guide show again.
     */
    public static void setCommentGuideShown(boolean hasShown) {
        if (hasShown) {
            RunTime.setValue("guide_ugc_video_comment", "OK");
            commentGuideState = 1;
        } else {
            RunTime.setValue("guide_ugc_video_comment", "");
            commentGuideState = 0;
        }
    }

    /**
     * Same lazy read and cache as the comment guide, for the follow key.
     */
    public static boolean shouldShowFollowGuide() {
        if (followGuideState != -1) {
            return followGuideState == 0;
        }
        String value = RunTime.getValue("guide_ugc_video_follow");
        followGuideState = TextUtils.isEmpty(value) ? 0 : 1;
        return followGuideState == 0;
    }

    public static void setFollowGuideShown(boolean hasShown) {
        if (hasShown) {
            RunTime.setValue("guide_ugc_video_follow", "OK");
            followGuideState = 1;
        } else {
            RunTime.setValue("guide_ugc_video_follow", "");
            followGuideState = 0;
        }
    }

    /**
     * Same cached pattern as the other guides, with its own key and state.
     */
    public static boolean shouldShowFollowAgainGuide() {
        if (followAgainGuideState != -1) {
            return followAgainGuideState == 0;
        }
        String value = RunTime.getValue("guide_ugc_video_follow_again");
        followAgainGuideState = TextUtils.isEmpty(value) ? 0 : 1;
        return followAgainGuideState == 0;
    }

    public static void setFollowAgainGuideShown(boolean hasShown) {
        if (hasShown) {
            RunTime.setValue("guide_ugc_video_follow_again", "OK");
            followAgainGuideState = 1;
        } else {
            RunTime.setValue("guide_ugc_video_follow_again", "");
            followAgainGuideState = 0;
        }
    }

    public static boolean shouldShowPlayerGuide() {
        if (playerGuideState != -1) {
            return playerGuideState == 0;
        }
        String value = RunTime.getValue("guide_ugc_video_player");
        playerGuideState = TextUtils.isEmpty(value) ? 0 : 1;
        return playerGuideState == 0;
    }

    public static void setPlayerGuideShown(boolean hasShown) {
        if (hasShown) {
            RunTime.setValue("guide_ugc_video_player", "OK");
            playerGuideState = 1;
        } else {
            RunTime.setValue("guide_ugc_video_player", "");
            playerGuideState = 0;
        }
    }

    public static boolean shouldShowLikeGuide() {
        if (likeGuideState != -1) {
            return likeGuideState == 0;
        }
        String value = RunTime.getValue("guide_ugc_video_like");
        likeGuideState = TextUtils.isEmpty(value) ? 0 : 1;
        return likeGuideState == 0;
    }

    public static void setLikeGuideShown(boolean hasShown) {
        if (hasShown) {
            RunTime.setValue("guide_ugc_video_like", "OK");
            likeGuideState = 1;
        } else {
            RunTime.setValue("guide_ugc_video_like", "");
            likeGuideState = 0;
        }
    }

    /**
     * Read fresh each time; shows only while the click flag is empty and home has been entered
     * fewer than 3 times, so 2 visits give true and 3 give false.
     */
    public static boolean shouldShowHomeRecordGuide() {
        String hasClicked = RunTime.getValue("guide_ugc_home_record_click");
        int enterHomeTimes = RunTime.getInt("guide_ugc_enter_home_times");
        return TextUtils.isEmpty(hasClicked) && enterHomeTimes < 3;
    }
}
