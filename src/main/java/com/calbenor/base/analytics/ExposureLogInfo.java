/*
 * Builds "show" events stamped with AnalyticsManager's current page. Unlike clicks, they do not
 * fill referral values; their setters write header entries, and setExposurePage replaces the page
 * taken at construction.
 */
package com.calbenor.base.analytics;

import java.util.Map;

public class ExposureLogInfo extends BaseLogInfo {

    public ExposureLogInfo(){
        setEventType("show");
        setPage(AnalyticsManager.getInstance().getValue("page"));
    }

    public ExposureLogInfo setExposureItem(String item) {
        header.put("exposure_item", item);
        return this;
    }

    public ExposureLogInfo setExposureTag(String tag) {
        header.put("exposure_tag", tag);
        return this;
    }

    public ExposureLogInfo setExposurePage(String page) {
        setPage(page);
        return this;
    }

    public ExposureLogInfo putExposureParam(String key, String value) {
        header.put(key, value);
        return this;
    }

    public ExposureLogInfo putExposureParams(Map<String, String> params) {
        putHeaders(params);
        return this;
    }

    public ExposureLogInfo setScene(String scene) {
        header.put("scene", scene);
        return this;
    }
}
