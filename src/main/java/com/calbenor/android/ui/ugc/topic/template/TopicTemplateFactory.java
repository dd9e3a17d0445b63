/*
 * Maps a topic style to its template: only 2 yields the festival template, and any other value
 * returns null, so callers must null-check.
 */
package com.calbenor.android.ui.ugc.topic.template;

public class TopicTemplateFactory {

    public static ITopicTemplate create(int topicStyle) {
        switch (topicStyle) {
            case 2:
                return new TopicFestivalTemplate();
            case 1:
            default:
                return null;
        }
    }

}
