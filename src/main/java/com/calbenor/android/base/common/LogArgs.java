/*
 * Builds the parameter maps that AppSetup hands to the base layer for logging. One is for
 * registration-style logs, with identity, network, time and attribution fields. The other is for
 * regular logs, with the configured parameters plus the user type. Each call creates a new
 * HashMap, so callers can modify the result without affecting later calls.
 */
package com.calbenor.android.base.common;

import com.calbenor.android.core.manager.UserManager;
import com.calbenor.base.analytics.AnalyticsManager;
import com.calbenor.base.analytics.LogHelper;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.appflyer.AppsFlyerHelper;
import com.calbenor.base.util.AdvertisingIdClient;
import com.calbenor.base.util.DateUtil;
import com.calbenor.base.util.crypto.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class LogArgs {

    public static Map<String, String> buildRegLogArgs() {
        Map<String, String> logArgs = new HashMap<>();
        logArgs.put("user_id", UserManager.getCurrentUid());
        logArgs.put("access", NetworkUtil.getAccessType(AppHolder.getContext()));
        logArgs.put("local_time", DateUtil.now());
        logArgs.put("log_id", LogHelper.generateId());
        logArgs.put("gaid", AdvertisingIdClient.getAdvertisingId());
        logArgs.put("session_id",
                AnalyticsManager.getInstance().getValue("session_id"));
        String af_prod_id = "AF_PROD_ID_PLACEHOLDER";
        logArgs.put("af_prod_id", af_prod_id);
        logArgs.put("referrer", RunTime.getValue("gp_referrer"));

        // Attribution entries are added last with putAll, so any key they share with an earlier
        // field, such as referrer, overwrites that field.
        Map<String, String> afInfo = AppsFlyerHelper.getAttributionData();
        if (afInfo != null && !afInfo.isEmpty()) {
            logArgs.putAll(afInfo);
        }

        return logArgs;
    }

    public static Map<String, String> buildLogArgs() {
        Map<String, String> logArgs = new HashMap<>();
        Map<String, String> configArgs = com.calbenor.base.badge.LogParamsProvider.getInstance().getLogParams();
        if (configArgs != null && !configArgs.isEmpty()) {
            logArgs.putAll(configArgs);
        }

        // user_type is put after the configured parameters, so it overrides a user_type key that
        // comes from config.
        logArgs.put("user_type", UserManager.getIdentityType());

        return logArgs;
    }

}
