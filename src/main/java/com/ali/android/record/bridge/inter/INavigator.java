/*
 * Leads from a Context to the music topic for a music id, carrying analytics log info.
 */
package com.ali.android.record.bridge.inter;

import android.content.Context;

import com.calbenor.base.analytics.BaseLogInfo;

public interface INavigator {
    void toMusicTopic(Context context, String musicId, BaseLogInfo logInfo);
}
