// Plain stand-in for the AppsFlyer attribution SDK (com.appsflyer 4.x), which no registry serves:
// the calls run and do nothing else, so no attribution data ever arrives.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        return this;
    }

    public void startTracking(Application application) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
