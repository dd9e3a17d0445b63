/*
 * Builds a produce event with module produce. rec_id and page are copied from the shared context
 * before the inherited refer info is filled. Setters add string params and chain.
 */
package com.calbenor.base.analytics;

public class ProduceLogInfo extends BaseLogInfo {
    @Override
    protected BaseLogInfo setRecIdValue(String value) {
        return this.setRecId(value);
    }

    public ProduceLogInfo() {
        this.setModule("produce");

        // rec_id is stored in the context by PvLogInfo.setPage when rec_home starts; it may be
        // null.
        this.setRecId(AnalyticsManager.getInstance().getValue("rec_id"));
        this.setPage(AnalyticsManager.getInstance().getValue("page"));
        this.fillReferInfo();
    }

    protected ProduceLogInfo setRecId( String value) {
        this.params.put("rec_id", value);
        return this;
    }

    public ProduceLogInfo setSubType(String subType) {
        this.params.put("sub_type", subType);
        return this;
    }

    public ProduceLogInfo setTab(String tab) {
        this.params.put("tab", tab);
        return this;
    }

    public ProduceLogInfo setEntry(String entry) {
        this.params.put("entry", entry);
        return this;
    }

    public ProduceLogInfo setObject(String object) {
        this.params.put("object", object);
        return this;
    }

    public ProduceLogInfo setFromType(String fromType) {
        this.params.put("from_type", fromType);
        return this;
    }

    public ProduceLogInfo setFromPage(String fromPage) {
        this.params.put("from_page", fromPage);
        return this;
    }
}
