package com.calbenor.base.analytics;

public class ClickLogInfo extends BaseLogInfo {

    /**
     * Page and referrer are taken at construction, so build the event after the stored page is
     * current.
     */
    public ClickLogInfo(){
        setPage(AnalyticsManager.getInstance().getValue("page"));
        fillReferrer();
        setEventType("click");
    }

    public ClickLogInfo applyModule(String module){
        // Also stores the module as the next refer_module, which the next fillReferrer picks up.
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
     * Base setters are routed through apply*, so chained calls also update the stored refer
     * values.
     */
    @Override
    public BaseLogInfo setModule(String module) {
        return applyModule(module);
    }

    @Override
    public BaseLogInfo setAction(String action) {
        return applyAction(action);
    }
}
