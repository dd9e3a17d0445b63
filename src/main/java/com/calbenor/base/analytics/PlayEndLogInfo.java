/*
 * Builds a play end event. The constructor sets action end and module play, and copies refer
 * action, refer page and refer module from the shared context. It takes page from the context
 * value that PvLogInfo.setPage stores. Setters write string params and return this for chaining.
 */
package com.calbenor.base.analytics;

public class PlayEndLogInfo extends BaseLogInfo {

    public PlayEndLogInfo() {
        this.setAction("end");
        this.fillReferInfo();
        this.setModule("play");
        // After a page end, PvLogInfo.reset has removed page from the context, so this yields null
        // until the next page is set.
        this.setPage(AnalyticsManager.getInstance().getValue("page"));
    }

    public PlayEndLogInfo setReplayNum(String replayNum) {
        this.params.put("replay_num", replayNum);
        return this;
    }

    private PlayEndLogInfo putPlayId(String value) {
        // The play id joins the device UTDID, the video id and the current millis, so start, first
        // frame and end of the same video each get a different playid.
        value = LogHelper.generateIdWithKey(value);
        this.params.put("playid", value);
        return this;
    }

    public PlayEndLogInfo setTimestamp(String ts) {
        // ts holds whatever string the caller passes; no format is checked.
        this.params.put("ts",ts);
        return this;
    }

    public PlayEndLogInfo setVideoId (String videoId) {
        putPlayId(videoId);
        this.params.put("video_id",videoId);
        return this;
    }

    public PlayEndLogInfo setVideoTitle(String videoTitle) {
        this.params.put("video_title",videoTitle);
        return this;
    }

    public PlayEndLogInfo setVideoTime(String videoTime)
    {
        this.params.put("video_time", videoTime);
        return this;
    }

    public PlayEndLogInfo setEndStatus(String status)
    {
        this.params.put("end_status", status);
        return this;
    }

    public PlayEndLogInfo setPrepareTime(String value)
    {
        this.params.put("prepare_time", value);
        return this;
    }

    public PlayEndLogInfo setDecodeTime(String value)
    {
        this.params.put("decode_time", value);
        return this;
    }

    public PlayEndLogInfo setReadyTime(String value)
    {
        this.params.put("ready_time", value);
        return this;
    }

    public PlayEndLogInfo setPlayCodes(String value)
    {
        this.params.put("play_codes", value);
        return this;
    }

    public PlayEndLogInfo setBufferTime(String bufferTime)
    {
        this.params.put("buffer_time", bufferTime);
        return this;
    }

    public PlayEndLogInfo setBufferNum(String bufferNum)
    {
        this.params.put("buffer_num", bufferNum);
        return this;
    }

    public PlayEndLogInfo setAvgBufferTime(String time)
    {
        this.params.put("avg_buffer_time", time);
        return this;
    }

    public PlayEndLogInfo setEndPos(String value)
    {
        this.params.put("end_pos", value);
        return this;
    }

    @Override
    protected void fillReferInfo() {

        this.setReferAction(AnalyticsManager.getInstance().getValue("refer_action"));
        // An existing non-null refer_page is kept; refer action and refer module are overwritten
        // from the context on every call.
        if (!this.params.containsKey("refer_page") || this.params.get("refer_page") == null)
        {
            this.setReferPage(AnalyticsManager.getInstance().getValue("refer_page"));
        }
        this.setReferModule(AnalyticsManager.getInstance().getValue("refer_module"));
    }
}
