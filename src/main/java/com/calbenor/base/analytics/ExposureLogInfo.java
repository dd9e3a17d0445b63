package com.calbenor.base.analytics;

public class ExposureLogInfo extends BaseLogInfo {

    /**
     * Page is taken at construction. No referrer fields are filled, unlike clicks.
     */
    public ExposureLogInfo(){
        setEventType("show");
        setPage(AnalyticsManager.getInstance().getValue("page"));
    }

}
