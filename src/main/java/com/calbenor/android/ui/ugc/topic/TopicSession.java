/*
 * Static holder for the current topic's tab index, hashtag id, title and hashtag type, shared
 * across the process; TopicModel writes the id, the title and a cleared type, and each value stays
 * until the next setter call.
 */
package com.calbenor.android.ui.ugc.topic;

public class TopicSession {

    /**
     * Zero and null until first set.
     */
    private static int tabIndex;
    private static String hashTagId;
    private static String topicTitle;
    private static String hashTagType;

    public static void setTabIndex(int tabIndex) {
        TopicSession.tabIndex = tabIndex;
    }

    public static int getTabIndex() {
        return tabIndex;
    }

    public static void setHashTagId(String hashTagId) {
        TopicSession.hashTagId = hashTagId;
    }

    public static String getHashTagId() {
        return hashTagId;
    }

    public static void setTopicTitle(String topicTitle) {
        TopicSession.topicTitle = topicTitle;
    }

    public static String getTopicTitle() {
        return topicTitle;
    }

    public static void setHashTagType(String hashTagType) {
        TopicSession.hashTagType = hashTagType;
    }

    public static String getHashTagType() {
        return hashTagType;
    }
}
