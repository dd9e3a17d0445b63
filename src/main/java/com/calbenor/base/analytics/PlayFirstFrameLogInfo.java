/*
 * Builds a first-frame play event with action first_frame and module play. Refer values and page
 * are copied from the shared context, and the setters chain.
 */
package com.calbenor.base.analytics;

public class PlayFirstFrameLogInfo extends BaseLogInfo {
    public  PlayFirstFrameLogInfo() {
        this.setAction("first_frame");
        this.fillReferInfo();
        this.setModule("play");
        // Page comes from the context and is null between a page end and the next page set.
        this.setPage(AnalyticsManager.getInstance().getValue("page"));
    }

    public PlayFirstFrameLogInfo setReplayNum(String replayNum) {
        this.params.put("replay_num", replayNum);
        return this;
    }

    private PlayFirstFrameLogInfo putPlayId(String value) {
        value = LogHelper.generateIdWithKey(value);
        this.params.put("playid", value);
        return this;
    }

    public PlayFirstFrameLogInfo setVideoId(String value) {
        // Writes playid before video_id; the playid mixes the UTDID, this value and the current
        // millis.
        putPlayId(value);
        this.params.put("video_id",value);
        return this;
    }

    public PlayFirstFrameLogInfo setVideoTitle(String value) {
        this.params.put("video_title",value);
        return this;
    }

    public PlayFirstFrameLogInfo setTimestamp( String ts) {
        this.params.put("ts", ts);
        return this;
    }

    @Override
    protected void fillReferInfo() {

        this.setReferAction(AnalyticsManager.getInstance().getValue("refer_action"));
        // refer_page is filled from the context only when the params have no non-null refer_page
        // yet.
        if (!this.params.containsKey("refer_page") || this.params.get("refer_page") == null)
        {
            this.setReferPage(AnalyticsManager.getInstance().getValue("refer_page"));
        }
        this.setReferModule(AnalyticsManager.getInstance().getValue("refer_module"));
    }
}
