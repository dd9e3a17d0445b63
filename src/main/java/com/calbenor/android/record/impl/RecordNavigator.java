/*
 * Opens the music topic screen. It puts the log info under "log_info" and the music id under "id"
 * in a Bundle, and falls back to the application context when the caller's context is null.
 */
package com.calbenor.android.record.impl;

import android.content.Context;
import android.os.Bundle;

import com.ali.android.record.bridge.inter.INavigator;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.app.AppHolder;

public class RecordNavigator implements INavigator {

    @Override
    public void toMusicTopic(Context from, String musicId, BaseLogInfo baseLogInfo) {
        Bundle data = new Bundle();
        data.putParcelable("log_info", baseLogInfo);
        data.putString("id", musicId);
        Navigation.openMusicTopic(from == null ? AppHolder.getContext() : from, data);
    }
}
