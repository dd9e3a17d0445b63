/*
 * Per-style topic page behaviour: adapt binds a model to activity views, then the callbacks react
 * to scrolling and record taps.
 */
package com.calbenor.android.ui.ugc.topic.template;

import android.app.Activity;

import com.calbenor.android.ui.ugc.topic.TopicModel;

public interface ITopicTemplate {
    void adapt(Activity activity, TopicModel model);

    void onVideoContentScroll(Activity activity, int scrollY, int scrollRange);

    void onRecordViewClick(Activity activity);
}
