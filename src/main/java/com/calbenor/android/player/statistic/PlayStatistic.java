/*
 * Builds play-start, first-frame, play-end and play-error analytics records for the detail-page
 * player and hands them to LogDispatcher on the BackgroundScheduler. Each public report method
 * only posts work. The matching private send method runs later on that scheduler and reads the
 * video id, title, session info, extra parameters and strategy from a weakly held
 * StatisticCompeletor, falling back to cached values once it is gone. The videoId and videoTitle
 * fields cache the last non-empty values the completor gave, and replayNum tags each record with
 * the number of finished plays. setCompletor has to run before the first report, since every send
 * method dereferences completorRef.
 */
package com.calbenor.android.player.statistic;

import android.text.TextUtils;
import android.util.Log;

import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PlayEndLogInfo;
import com.calbenor.base.analytics.PlayFirstFrameLogInfo;
import com.calbenor.base.analytics.PlayStartLogInfo;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.BackgroundScheduler;

import java.lang.ref.WeakReference;
import java.util.Map;

public class PlayStatistic {

    /**
     * Held weakly so this object does not keep the completor alive; once the reference is cleared,
     * records are built from the cached id and title.
     */
    private WeakReference<StatisticCompeletor> completorRef;
    /**
     * Counts play-end records sent since construction or the last resetReplayNum. The first play
     * reports 0, and a replay after one end reports 1.
     */
    private int replayNum;

    /**
     * Stays empty until fillVideoInfo copies a non-empty id; while it is empty, records built
     * without a completor carry the literal string "null".
     */
    private String videoId;
    private String videoTitle;

    public PlayStatistic() {
        replayNum  = 0;
        videoId = "";
        videoTitle = "";
    }

    public void resetReplayNum(){
        replayNum = 0;
    }

    public void reportPlayStart(){
        // Posts rather than sends, so completor state and replayNum are read when the task runs,
        // not when this is called.
        BackgroundScheduler.getInstance().post(this::sendPlayStart);
    }

    private void sendPlayStart(){
        StatisticCompeletor competor = completorRef.get();
        PlayStartLogInfo playStart = new PlayStartLogInfo();
        playStart.setPage("detailplay");
        if(competor == null) {
            playStart.setVideoId(TextUtils.isEmpty(this.videoId) ? "null" : videoId);
            playStart.setVideoTitle(TextUtils.isEmpty(this.videoTitle) ? "null" :videoTitle);
        }else{
            // Refreshes the cache first, so a later record built without a completor still carries
            // this video's id and title.
            fillVideoInfo(competor);
            playStart.setVideoId(this.videoId);
            playStart.setVideoTitle(this.videoTitle);
            playStart.putParams(competor.onCompleteStatistic());
            playStart.setSessionLogInfo(competor.getSessionLogInfo());
            VideoDetail videoDetail = competor.getVideoDetail();
            if(videoDetail != null && videoDetail.getStrategy() != null) {
                playStart.putParam("video_strgy", videoDetail.getStrategy());
            }
        }
        playStart.setReplayNum(String.valueOf(replayNum));
        DebugLog.debug("PlayStatistic","playStart: " + videoId + " replayNum:" + replayNum + " eventType:" + playStart.getEventType()
        +" type:" + playStart.getType() + " refer_page:"+playStart.getReferPage());
        LogDispatcher.logPlayStart(playStart);
        // a replay has no separate first frame callback, so report it here
        if(replayNum > 0) {
            // Zero arguments give a first-frame record with ts "0" and no clk_ts or switch_ts.
            reportFirstFrame(0,0,0);
        }
    }

    /**
     * 点击和切换时间只在大于0时上报
     */
    public void reportFirstFrame(long timestamp ,long clickTimestamp, long switchTimestamp){
        BackgroundScheduler.getInstance().post(() -> sendFirstFrame(timestamp,clickTimestamp,switchTimestamp));
    }

    private void sendFirstFrame(long timestamp, long clickTimestamp, long switchTimestamp) {
        StatisticCompeletor competor = completorRef.get();
        PlayFirstFrameLogInfo playFF = new PlayFirstFrameLogInfo();
        playFF.setPage("detailplay");
        playFF.setTimestamp(String.valueOf(timestamp));
        // A value of 0 or below leaves the key out entirely, while the plain timestamp is set even
        // when it is 0.
        if(clickTimestamp > 0) {
            playFF.putParam("clk_ts", String.valueOf(clickTimestamp));
        }
        if(switchTimestamp > 0) {
            playFF.putParam("switch_ts", String.valueOf(switchTimestamp));
        }
        if(competor == null) {
            playFF.setVideoId(TextUtils.isEmpty(videoId) ? "null" : videoId);
            playFF.setVideoTitle(TextUtils.isEmpty(this.videoTitle) ? "null" :videoTitle);
        }else{
            fillVideoInfo(competor);
            playFF.setVideoId(this.videoId);
            playFF.setVideoTitle(this.videoTitle);
            playFF.putParams(competor.onCompleteStatistic());
            playFF.setSessionLogInfo(competor.getSessionLogInfo());
            VideoDetail videoDetail = competor.getVideoDetail();
            if(videoDetail != null && videoDetail.getStrategy() != null) {
                playFF.putParam("video_strgy", videoDetail.getStrategy());
            }
        }
        playFF.setReplayNum(String.valueOf(replayNum));
        LogDispatcher.logFirstFrame(playFF);
        DebugLog.debug("PlayStatistic","playFirstFrame: " + videoId + " ts:"+playFF.getTimestamp()+" replayNum:"+replayNum + " eventType:" + playFF.getEventType()
                +" type:" + playFF.getType() + " refer_page:"+playFF.getReferPage());
    }

    /**
     * Only non-empty values overwrite the cache, so an empty id or title from the completor keeps
     * the previously cached one instead of erasing it.
     */
    private void fillVideoInfo(StatisticCompeletor competor){
        String id = competor.getVideoId();
        String videoTitle = competor.getVideoTitle();
        if(!TextUtils.isEmpty(id)) {
            this.videoId = id;
        }
        if(!TextUtils.isEmpty(videoTitle)) {
            this.videoTitle = videoTitle;
        }
    }

    public void reportPlayEnd(final Map<String,String> vPlayEnd){
        BackgroundScheduler.getInstance().post(()-> sendPlayEnd(vPlayEnd));
    }

    /**
     * Reads the player's end-of-play map by key; a missing key hands null to the matching setter.
     */
    private void sendPlayEnd(Map<String,String> vPlayEnd) {
        PlayEndLogInfo playEnd = new PlayEndLogInfo();
        playEnd.setPage("detailplay");
        StatisticCompeletor competor = completorRef.get();
        if( competor == null){
            playEnd.setVideoId(TextUtils.isEmpty(videoId) ? "null" : this.videoId);
            playEnd.setVideoTitle(TextUtils.isEmpty(videoTitle) ? "null" : videoTitle);
        }else{
            fillVideoInfo(competor);
            // Unlike the start and first-frame records, this takes id and title straight from the
            // completor, so an empty completor value is sent as is rather than replaced by the
            // cache.
            playEnd.setVideoId(competor.getVideoId());
            playEnd.setVideoTitle(competor.getVideoTitle());
            playEnd.setSessionLogInfo(competor.getSessionLogInfo());
            VideoDetail videoDetail = competor.getVideoDetail();
            if(videoDetail != null && videoDetail.getStrategy() != null) {
                playEnd.putParam("video_strgy", videoDetail.getStrategy());
            }
        }
        playEnd.setReplayNum(String.valueOf(replayNum));
        try{
            long duration = Long.parseLong(vPlayEnd.get("a_duration"));
            long playDur = Long.parseLong(vPlayEnd.get("a_playdur"));
            // Play time is sent only when it lies within 0..duration: with duration 30000, playdur
            // 12000 sends "12000", while playdur 31000 or -1 sends "0".
            if(playDur >=0 && playDur <= duration) {
                playEnd.setTimestamp(vPlayEnd.get("a_playdur"));
            }else{
                playEnd.setTimestamp("0");
            }
        }catch (NumberFormatException e){
            e.printStackTrace();
            playEnd.setTimestamp(vPlayEnd.get("a_playdur"));
        }
        playEnd.setVideoTime(vPlayEnd.get("a_duration"));
        playEnd.setEndStatus(vPlayEnd.get("a_endstatus"));
        playEnd.setPrepareTime(vPlayEnd.get("a_playnewt1"));
        playEnd.setDecodeTime(vPlayEnd.get("a_playt2"));
        playEnd.setReadyTime(vPlayEnd.get("a_playt3"));
        playEnd.setPlayCodes(vPlayEnd.get("a_result"));
        playEnd.setBufferNum(vPlayEnd.get("a_buffer_count"));
        playEnd.setBufferTime(vPlayEnd.get("a_buf_time"));
        playEnd.setAvgBufferTime(vPlayEnd.get("a_2nd_avg_buftime"));
        playEnd.setEndPos(vPlayEnd.get("a_endpos"));
        playEnd.putParam("download_speed",vPlayEnd.get("a_ave_net"));
        playEnd.putParam("upload_speed",vPlayEnd.get("a_ave_wir"));
        playEnd.putParam("video_width",vPlayEnd.get("a_width"));
        // Completor parameters are added after all the player fields above.
        if(competor != null) {
            playEnd.putParams(competor.onCompleteStatistic());
        }
        LogDispatcher.logPlayEnd(playEnd);
        DebugLog.debug("PlayStatistic","playEnd: " + videoId + " ts:"+playEnd.getTimestamp()+" video_time:"+vPlayEnd.get("a_duration")
        +" replayNum:"+replayNum + " eventType:" + playEnd.getEventType()+" type:" + playEnd.getType() + " refer_page:"+playEnd.getReferPage());
        // Incremented last, after dispatch, so the next play start is reported as a replay and
        // fires its own first-frame record.
        replayNum++;
    }

    public synchronized void reportPlayError(final int ercode , final int spcode){
        BackgroundScheduler.getInstance().post(()->sendPlayError(ercode,spcode));
    }

    /**
     * Reports a failure as a play-end record with status "fail". It carries no play timing and
     * leaves replayNum unchanged, so an error does not count toward replays.
     */
    private void sendPlayError(int ercode, int spcode) {
        Log.d("PlayStatistic", "playError: ");
        PlayEndLogInfo playError = new PlayEndLogInfo();
        StatisticCompeletor competor = completorRef.get();
        if( competor == null){
            playError.setVideoId(TextUtils.isEmpty(videoId) ? "null" : this.videoId);
            playError.setVideoTitle(TextUtils.isEmpty(videoTitle) ? "null" : this.videoTitle);
        }else{
            fillVideoInfo(competor);
            playError.setVideoId(competor.getVideoId());
            playError.setVideoTitle(competor.getVideoTitle());
            playError.setSessionLogInfo(competor.getSessionLogInfo());
            VideoDetail videoDetail = competor.getVideoDetail();
            if(videoDetail != null && videoDetail.getStrategy() != null) {
                playError.putParam("video_strgy", videoDetail.getStrategy());
            }
        }
        playError.setPage("detailplay");
        playError.setStatus("fail");
        playError.putParam("error_code",String.valueOf(ercode));
        // The second code goes out under error_message as its decimal string.
        playError.putParam("error_message",String.valueOf(spcode));
        LogDispatcher.logPlayEnd(playError);
    }

    public void setCompletor(StatisticCompeletor competor) {
        this.completorRef = new WeakReference<>(competor);
    }

    /**
     * Supplies the per-video data that the send methods attach: extra parameters, session info,
     * id, title, and the detail whose strategy becomes video_strgy.
     */
    public interface StatisticCompeletor {
        Map<String,String> onCompleteStatistic();
        BaseLogInfo getSessionLogInfo();
        String getVideoId();
        String getVideoTitle();
        VideoDetail getVideoDetail();
    }
}
