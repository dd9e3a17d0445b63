/*
 * Registers an install-attribution listener with the AppsFlyer SDK. The four fields media_source,
 * af_channel, campaign and agency are kept both in a static in-memory map and in shared
 * preferences. getAttributionData returns the in-memory copy when it has entries, and otherwise
 * rebuilds it from preferences, so values from an earlier run are available before the SDK reports
 * again. init reads AppHolder.getApplication, so AppHolder.init must run first.
 */
package com.calbenor.base.appflyer;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.SharedPrefsUtils;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerHelper {
    /**
     * Writes and copies are done while holding this map's own monitor.
     */
    private static final Map<String, String> conversionData = new HashMap<>();

    public static void init() {

        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                // An empty report leaves both the in-memory values and the stored values
                // unchanged.
                if (conversionData == null || conversionData.isEmpty()) {
                    return;
                }

                // Only these four fields are kept. A missing field becomes an empty string, so
                // each of the four always has an entry.
                Map<String, String> attributionData = new HashMap<>();
                attributionData.put(
                        "media_source",
                        getOrEmpty(conversionData, "media_source"));
                attributionData.put(
                        "af_channel",
                        getOrEmpty(conversionData, "af_channel"));
                attributionData.put(
                        "campaign",
                        getOrEmpty(conversionData, "campaign"));
                attributionData.put(
                        "agency",
                        getOrEmpty(conversionData, "agency"));
                // Cleared and refilled under the lock, so a concurrent copy in getAttributionData
                // never sees a half-updated map.
                synchronized (AppsFlyerHelper.conversionData) {
                    AppsFlyerHelper.conversionData.clear();
                    AppsFlyerHelper.conversionData.putAll(attributionData);
                }

                AppsFlyerHelper.saveAttribution(attributionData);
            }

            @Override
            public void onInstallConversionFailure(String s) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {

            }
        };

        Application application = AppHolder.getApplication();
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, application.getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(application);
    }

    /**
     * Each field is saved as a preference under its own name, which is the key getStoredValue
     * reads.
     */
    private static void saveAttribution(Map<String, String> attribution) {
        if (FP.empty(attribution)) {
            return;
        }

        for (String key : attribution.keySet()) {
            SharedPrefsUtils.putString(key, attribution.get(key));
        }
    }

    private static String getOrEmpty(Map<String, String> map, String key) {
        String value = map.get(key);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public static String getStoredValue(String key) {
        return SharedPrefsUtils.getString2(key, "");
    }

    public static Map<String, String> getAttributionData() {
        // Returns a copy so callers cannot change the shared map.
        if (!FP.empty(conversionData)) {
            synchronized (conversionData) {
                return new HashMap<>(conversionData);
            }
        }

        // Used when nothing is cached yet. Stored values, or "" for fields never saved, are loaded
        // and cached, so before any report this returns four empty strings.
        Map<String, String> data = new HashMap<>();
        data.put("media_source", AppsFlyerHelper.getStoredValue("media_source"));
        data.put("af_channel", AppsFlyerHelper.getStoredValue("af_channel"));
        data.put("campaign", AppsFlyerHelper.getStoredValue("campaign"));
        data.put("agency", AppsFlyerHelper.getStoredValue("agency"));
        synchronized (conversionData) {
            conversionData.clear();
            conversionData.putAll(data);
        }
        return data;
    }
}
