/*
 * Sets up the app process. In attachBaseContext it marks launch start, wraps the base context with
 * the locale, records launch time and installs MultiDex, all before onCreate runs AppSetup and
 * LaunchManager UI setup. Locale is reapplied on configuration changes, and the network receiver
 * is unregistered on termination only in the main process.
 */
package com.calbenor.android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.base.task.launch.LaunchManager;
import com.calbenor.android.core.receiver.NetStateChangeReceiver;
import com.calbenor.android.helper.LaunchTimeHelper;
import com.calbenor.android.ui.ugc.feed.LaunchPerfTracker;
import com.calbenor.base.util.LocaleUtils;
import com.calbenor.base.util.ProcessUtils;

public class MageApp extends Application {

    public static final String TAG = "MageApp";

    @Override
    public void onCreate() {
        super.onCreate();


        AppSetup.initialize(this);
        LaunchManager.getInstance().initUi();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Marked first so launch timing covers context wrapping and MultiDex installation.
        LaunchPerfTracker.getInstance().markAppStart();
        super.attachBaseContext(LocaleUtils.wrapContext(base));
        LaunchTimeHelper.recordLaunchTime();
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded once AppSetup starts.
        MultiDex.install(this);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateLocale(this);
    }

    @Override
    public void onTerminate() {
        if (ProcessUtils.isMainProcess()) {
            NetStateChangeReceiver.unregister();
        }


        super.onTerminate();
    }
}
