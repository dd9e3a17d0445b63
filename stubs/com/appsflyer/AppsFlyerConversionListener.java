// Plain stand-in for the AppsFlyer attribution SDK (com.appsflyer 4.x): the listener the app
// hands to AppsFlyerLib.init. The stand-in never calls it.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
