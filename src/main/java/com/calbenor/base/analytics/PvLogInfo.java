package com.calbenor.base.analytics;

public class PvLogInfo extends BaseLogInfo {
    public PvLogInfo() {
        this.setModule("pv");
    }

    /**
     * The duration is now minus the start time stored by start(). For example, stored 1000 and now
     * 4500 gives "3500" ms. Nothing is added when no start was recorded.
     */
    private PvLogInfo computeDuration() {
        String duration = AnalyticsManager.getInstance().getValue("duration");
        if (duration != null) {
            long from = Long.valueOf(duration);
            long to = System.currentTimeMillis();
            duration = String.valueOf(to - from);

            this.params.put("duration", duration);
        }

        return this;
    }

    @Override
    public BaseLogInfo setPage(String page) {
        String recId;
        // For a page containing "rec_", nonRecordPage becomes false, otherwise true. A new rec_id is
        // generated and shared only when the page is "rec_home" and the action is "start". Other
        // rec pages reuse the stored rec_id.
        if (LogHelper.isRecordPage(page)) {
            this.setNonRecordPage(false);
            if ("rec_home".equals(page) && "start".equals(this.getAction())) {
                recId = LogHelper.generateId();
                AnalyticsManager.getInstance().putValue("rec_id", recId);
                this.setRecIdValue(recId);
            } else {
                recId = AnalyticsManager.getInstance().getValue("rec_id");
                this.setRecIdValue(recId);
            }
        } else {
            this.setNonRecordPage(true);
        }

        AnalyticsManager.getInstance().putValue("page", page);
        params.put("page", page);

        return this;
    }

    /**
     * Order matters here. Duration and page must be read before reset() removes them from the
     * context. refer_page is only updated when nonRecordPage is true, that is, when the page has no
     * "rec_".
     */
    public PvLogInfo finish() {
        computeDuration();
        this.setAction("end");
        this.setPage(AnalyticsManager.getInstance().getValue("page"));

        if (this.nonRecordPage) {
            AnalyticsManager.getInstance().putValue("refer_page", this.params.get("page"));
        }

        this.reset();
        return this;
    }

    /**
     * Stores the start time that computeDuration reads in finish().
     */
    public PvLogInfo start() {
        this.setAction("start");
        this.fillReferInfo();
        AnalyticsManager.getInstance().putValue("duration", String.valueOf(System.currentTimeMillis()));

        return this;
    }

    private void reset() {
        // The config is cleared only if setConfig was not called since the last reset. The flag is
        // then cleared for the next page.
        if (!AnalyticsManager.getInstance().configured)
        {
            AnalyticsManager.getInstance().clearConfig();
        }

        AnalyticsManager.getInstance().configured = false;
        AnalyticsManager.getInstance().removeValue("page");
        AnalyticsManager.getInstance().removeValue("duration");
    }

    /**
     * False while the page is a recording page (its name holds "rec_"); see setPage.
     */
    private boolean nonRecordPage;

    private void setNonRecordPage(boolean nonRecordPage) {
        this.nonRecordPage = nonRecordPage;
    }

    public PvLogInfo setPageName(String pageName) {
        setPage(pageName);
        return this;
    }
}
