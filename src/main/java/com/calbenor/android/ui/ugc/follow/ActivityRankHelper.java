/*
 * Scores the screens in the stack reported by ActivityMgr by matching each entry's simple class
 * name against a fixed table, and keeps the largest score; a stack with none of the listed screens
 * yields 0.
 */
package com.calbenor.android.ui.ugc.follow;

import com.calbenor.android.core.manager.ActivityMgr;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.activity.NoticeActivity;
import com.calbenor.android.ui.ugc.search.UGCSearchActivity;
import com.calbenor.android.ui.ugc.topic.TopicActivity;

public class ActivityRankHelper {

    /**
     * Returns the highest rank among the activities in the stack;
     * a NoticeActivity ends the search with the top rank.
     */
    public static int getTopActivityRank() {
        int maxRank = 0;
        for (String item : ActivityMgr.getInstance().getActivityNames()) {
            if (NoticeActivity.class.getSimpleName().equals(item)) {
                return 6;
            }
            // Scores run NoticeActivity 6, UGCMeFollowActivity 5, UGCSearchActivity 4,
            // TopicActivity 3 and MainActivity 1, while unknown names count 0; no name maps to 2.
            int rank;
            if (UGCMeFollowActivity.class.getSimpleName().equals(item)) {
                rank = 5;
            } else if (UGCSearchActivity.class.getSimpleName().equals(item)) {
                rank = 4;
            } else if (TopicActivity.class.getSimpleName().equals(item)) {
                rank = 3;
            } else if (MainActivity.class.getSimpleName().equals(item)) {
                rank = 1;
            } else {
                rank = 0;
            }
            if (rank > maxRank) {
                maxRank = rank;
            }
        }
        return maxRank;
    }
}
