/*
 * Builds the feedback page URL, choosing the page path and instance parameter by whether the app
 * language is Arabic and adding fixed, language and device-id query parameters.
 */
package com.calbenor.android.base.util;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.language.LanguageManager;
import com.calbenor.base.util.log.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class FeedbackUrls {

    public static String getFeedbackUrl() {
        final Map params = buildParams();
        String feedbackUrl = "";
        // The instance value put here replaces the one buildParams chose, with the same value for
        // the same language test.
        if (LanguageManager.getInstance().isArabic()) {
            params.put("instance", "vaka_feedback_me_sa_zd");//阿拉伯语的
            feedbackUrl = "https://feedback.vendor.example/feedback/index/index";
        } else {
            params.put("instance", "vaka_video_md_english_fb");//英语的
            feedbackUrl = "https://feedback.vendor.example/feedback/feedback/index";
        }
        String url = UrlUtils.buildUrl(feedbackUrl, params);
        DebugLog.debug("feedback url: " + url);
        return url;
    }

    private static Map buildParams() {
        Map<String, String> params = new HashMap<>();
        if (LanguageManager.getInstance().isArabic()) {
            params.put("instance", "vaka_feedback_me_sa_zd");//阿拉伯语的
        } else {
            params.put("instance", "vaka_video_md_english_fb");//英语的
        }
        params.put("pf", "145");
        params.put("uc_param_str", "einibicppfmivefrlantcunwsssvjbktchnnsnddds");
        // la comes from the user language runtime value and sn from the UTDevice device identifier
        // for the application context.
        params.put("la", RunTime.getValue("language_user"));
        params.put("sn", com.ta.utdid2.device.UTDevice.getUtdid(AppHolder.getContext()));
        return params;
    }
}
