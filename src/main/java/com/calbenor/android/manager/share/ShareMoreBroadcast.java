/*
 * Reports a system-chooser share only after the user picks a target. The chooser built in
 * ShareHelper.shareViaSystem fires a broadcast whose extras carry the video id and share type, and
 * onReceive passes them to ShareHelper.notifyUgcShared. Receivers are registered per activity
 * through ShareMoreBroadcastComponent.
 */
package com.calbenor.android.manager.share;

import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

/**
 * Receives the component picked in the system share chooser.
 */
public class ShareMoreBroadcast extends BroadcastReceiver {

    /**
     * Static, so the 100 ms check spans every registered instance, and only one of several
     * receivers reports the same broadcast.
     */
    private static long lastClickTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        ComponentName object = (ComponentName) intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (object == null || TextUtils.isEmpty(object.getPackageName())) {
            return;
        }
        // ignore repeated callbacks within 100ms
        if (System.currentTimeMillis() - lastClickTime < 100) {
            return;
        } else {
            lastClickTime = System.currentTimeMillis();
        }
        String vid = intent.getStringExtra("vid");
        String shareType = intent.getStringExtra("share_type");
        if (TextUtils.isEmpty(shareType)
                || TextUtils.isEmpty(vid)) {
            return;
        }
        // share_type holds an enum name written by shareViaSystem; valueOf rebuilds it.
        ShareHelper.notifyUgcShared(vid, ShareHelper.ShareType.valueOf(shareType));
    }

    public static void registerLifecycleReceiver(Context context, String action) {
        if (context instanceof FragmentActivity) {
            Lifecycle lifecycle = ((FragmentActivity) context).getLifecycle();
            ShareMoreBroadcastComponent lifecycleComponent = new ShareMoreBroadcastComponent(context, action);
            lifecycle.addObserver(lifecycleComponent);
        }
    }
}
