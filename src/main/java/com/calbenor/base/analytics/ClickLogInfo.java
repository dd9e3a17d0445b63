/*
 * Builds "click" events. Each new instance takes the current page and the referral values from
 * AnalyticsManager, and setting its module or action also stores them back into AnalyticsManager
 * as refer_module and refer_action. In this way a click's module and action become the referral
 * values of the next event that calls fillReferrer, such as the next click.
 */
package com.calbenor.base.analytics;

import java.util.Map;

public class ClickLogInfo extends BaseLogInfo {

    public ClickLogInfo(){
        setPage(AnalyticsManager.getInstance().getValue("page"));
        // Runs before this click's own module or action are set, so it picks up the previous
        // click's values.
        fillReferrer();
        setEventType("click");
    }

    public ClickLogInfo applyModule(String module){
        // Example: calling setModule("banner") here gives the next ClickLogInfo built a
        // refer_module of "banner".
        AnalyticsManager.getInstance().putValue("refer_module", module);
        header.put("module", module);
        return this;
    }

    public ClickLogInfo applyAction(String action){
        AnalyticsManager.getInstance().putValue("refer_action", action);
        header.put("action", action);
        return this;
    }

    public ClickLogInfo setRequestId(String request_id){
        header.put("request_id", request_id);
        return this;
    }

    public ClickLogInfo setReason(String reason){
        header.put("reason", reason);
        return this;
    }


    public ClickLogInfo setStatus(String status){
        header.put("status", status);
        return this;
    }

    /**
     * Routing the base setters here keeps AnalyticsManager updated whichever name callers use.
     */
    @Override
    public BaseLogInfo setModule(String module) {
        return applyModule(module);
    }

    @Override
    public BaseLogInfo setAction(String action) {
        return applyAction(action);
    }

    public ClickLogInfo setClickType(String clickType) {
        header.put("click_type", clickType);
        return this;
    }

    public ClickLogInfo setClickPage(String clickPage) {
        header.put("click_page", clickPage);
        return this;
    }

    public ClickLogInfo setClickElement(String clickElement) {
        header.put("click_element", clickElement);
        return this;
    }

    public ClickLogInfo setClickTag(String clickTag) {
        header.put("click_tag", clickTag);
        return this;
    }

    public ClickLogInfo setClickItem(String clickItem) {
        header.put("click_item", clickItem);
        return this;
    }

    public ClickLogInfo setClickArea(String clickArea) {
        header.put("click_area", clickArea);
        return this;
    }

    public ClickLogInfo putClickParam(String key, String value) {
        header.put(key, value);
        return this;
    }

    public ClickLogInfo putClickParams(Map<String, String> params) {
        putHeaders(params);
        return this;
    }

    public ClickLogInfo setSessionId(String sessionId) {
        header.put("session_id", sessionId);
        return this;
    }

    public ClickLogInfo setPlatform(String platform) {
        header.put("platform", platform);
        return this;
    }

    public ClickLogInfo setEventId(String eventId) {
        header.put("event_id", eventId);
        return this;
    }
}
