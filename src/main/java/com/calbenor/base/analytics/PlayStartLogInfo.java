/*
 * Builds a play start event with module play and action start, with refer values and page taken
 * from the shared context. setVideoId also makes a time-stamped playid.
 */
package com.calbenor.base.analytics;

public class PlayStartLogInfo extends BaseLogInfo {
    public PlayStartLogInfo() {
        // Refer info is filled before the action is set here, unlike the end and first-frame
        // events.
        this.fillReferInfo();
        this.setAction("start");
        this.setModule("play");
        this.setPage(AnalyticsManager.getInstance().getValue("page"));
    }

    public PlayStartLogInfo setReplayNum(String replayNum) {
        this.params.put("replay_num", replayNum);
        return this;
    }

    private PlayStartLogInfo putPlayId(String value) {
        value = LogHelper.generateIdWithKey(value);
        this.params.put("playid", value);
        return this;
    }

    public PlayStartLogInfo setVideoId(String value) {
        putPlayId(value);
        this.params.put("video_id",value);
        return this;
    }

    public PlayStartLogInfo setVideoTitle(String value) {
        this.params.put("video_title", value);
        return this;
    }

    @Override
    protected void fillReferInfo() {

        this.setReferAction(AnalyticsManager.getInstance().getValue("refer_action"));
        // A non-null refer_page already in the params is kept; refer action and refer module are
        // always replaced.
        if (!this.params.containsKey("refer_page") || this.params.get("refer_page") == null)
        {
            this.setReferPage(AnalyticsManager.getInstance().getValue("refer_page"));
        }
        this.setReferModule(AnalyticsManager.getInstance().getValue("refer_module"));
    }
}
