/*
 * Builds "launch" events that open a new session: construction generates a fresh unique id, stores
 * it in AnalyticsManager as session_id and copies it into the header.
 */
package com.calbenor.base.analytics;

public class LaunchLogInfo extends BaseLogInfo{

    public LaunchLogInfo(){
        // Must run before the header read below, or the header would get the previous session's
        // id.
        initSession();
        setEventType("launch");
        header.put("session_id", AnalyticsManager.getInstance().getValue("session_id"));
    }

    public LaunchLogInfo applyReferPage(String pageName){
        header.put("refer_page", pageName);
        return this;
    }

    @Override
    public BaseLogInfo setReferPage(String referPage) {
        return applyReferPage(referPage);
    }

    private void initSession(){
        AnalyticsManager.getInstance().putValue("session_id", LogHelper.generateUniqueId());
    }

    public LaunchLogInfo setLaunchType(String launchType) {
        header.put("launch_type", launchType);
        return this;
    }

    public LaunchLogInfo setLaunchSource(String launchSource) {
        header.put("launch_source", launchSource);
        return this;
    }
}
