package com.calbenor.base.analytics;

public class ProduceLogInfo extends BaseLogInfo {
    @Override
    protected BaseLogInfo setRecIdValue(String value) {
        return this.setRecId(value);
    }

    public ProduceLogInfo() {
        this.setModule("produce");

        // rec_id comes from the context, written by PvLogInfo.setPage on rec pages, and may be
        // null.
        this.setRecId((String)AnalyticsManager.getInstance().getValue("rec_id"));
        this.setPage((String) AnalyticsManager.getInstance().getValue("page"));
        this.fillReferInfo();
    }

    protected ProduceLogInfo setRecId( String value) {
        this.params.put("rec_id", value);
        return this;
    }
}
