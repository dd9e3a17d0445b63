/*
 * Turns recording, local-album, editing, cut, cover and upload events from the recording module
 * into analytics records, through one shared instance. Most methods build a ProduceLogInfo from an
 * object name, a source type (fromType) and an action, then pass it to LogDispatcher.logProduce.
 * Each page has a show/hide pair: show calls logPageView with the page name, and hide sends
 * logPageEnd with a PvLogInfo for the same name. Editing events get their source type from
 * toLogSource, and the restore-dialog choices go out as click logs. Load times and upload timings
 * are handed straight to LaunchTimeLog and UploadPerfLog, and the only outside state written is
 * the "rec_id" value set in recStatusReady.
 */
package com.calbenor.android.record.impl;

import android.support.annotation.Nullable;

import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bridge.inter.IRecordLog;
import com.calbenor.android.analytics.LaunchTimeLog;
import com.calbenor.android.analytics.UploadPerfLog;
import com.calbenor.base.analytics.AnalyticsManager;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.LogHelper;
import com.calbenor.base.analytics.ProduceLogInfo;
import com.calbenor.base.analytics.PvLogInfo;

import java.util.Map;

/**
 * desc: 录制日志记录
 */
public class RecordLogReporter implements IRecordLog {
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final RecordLogReporter INSTANCE = new RecordLogReporter();

    public static RecordLogReporter getInstance() {
        return INSTANCE;
    }

    private RecordLogReporter() {

    }

    /**
     * General produce event where the caller supplies every field: topage becomes the object, type
     * the action and ftype the fromType, used as given and not passed through toLogSource. Extras
     * from values are added, and then the page context from basePageInfo is copied in last.
     */
    @Override
    public void produce(String topage, String type, String ftype, Map<String, String> values, BaseLogInfo basePageInfo) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject(topage);
        log.setFromType(ftype);
        log.setAction(type);
        log.putExtras(values);
        log.copyFrom(basePageInfo);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recordPageShow() {
        //log事件-录制首页展示
        LogDispatcher.logPageView("rec_home");
    }

    /**
     * Uses the same "rec_home" name as recordPageShow so the end event pairs with that page's view
     * event.
     */
    @Override
    public void recordPageHide() {
        //log事件-录制首页隐藏
        PvLogInfo log = new PvLogInfo();
        log.setPage("rec_home");
        LogDispatcher.logPageEnd(log);
    }

    /**
     * The camera, light, speed, time, filter and music switches all share one pattern. The object
     * names the control, the action carries the caller's string unchanged, and fromType is always
     * "video" whatever screen calls it.
     */
    @Override
    public void switchCamera(String camerda) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("camera");
        log.setFromType("video");
        log.setAction(camerda);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void switchLight(String light) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("light");
        log.setFromType("video");
        log.setAction(light);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void switchSpeed(String speed) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("speed");
        log.setFromType("video");
        log.setAction(speed);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void switchTime(String totalled) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("time");
        log.setFromType("video");
        log.setAction(totalled);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void switchFilter(String filter) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("filter");
        log.setFromType("video");
        log.setAction(filter);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void switchMusic(String music) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("music");
        log.setFromType("video");
        log.setAction(music);
        LogDispatcher.logProduce(log);
    }

    /**
     * Tap on the recording screen: object "tap", fromType "video", the caller's type as the
     * action, then extras and the copied page context, in the same order as produce.
     */
    @Override
    public void recordAction(String type, Map<String, String> values, BaseLogInfo basePageInfo) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("tap");
        log.setFromType("video");
        log.setAction(type);
        log.putExtras(values);
        log.copyFrom(basePageInfo);
        LogDispatcher.logProduce(log);
    }

    /**
     * Opening the "three" menu on the recording screen; the same object is logged from the edit
     * screen by recEditOpenMore, with a derived source.
     */
    @Override
    public void clickMore() {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("three");
        log.setFromType("video");
        log.setAction("open");
        LogDispatcher.logProduce(log);
    }

    @Override
    public void localPageShow() {
        LogDispatcher.logPageView("rec_local");
    }

    @Override
    public void localPageHide() {
        PvLogInfo log = new PvLogInfo();
        log.setPage("rec_local");
        LogDispatcher.logPageEnd(log);
    }

    /**
     * Local-album events set both object and fromType to "local"; select and crop differ only in
     * the action.
     */
    @Override
    public void localAlbumSelect() {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("local");
        log.setFromType("local");
        log.setAction("select");
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recLocalCropPageShow() {
        LogDispatcher.logPageView("rec_local_crop");
    }

    @Override
    public void recLocalCropPageHide() {
        PvLogInfo log = new PvLogInfo();
        log.setPage("rec_local_crop");
        LogDispatcher.logPageEnd(log);
    }

    @Override
    public void localAlbumCrop() {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("local");
        log.setFromType("local");
        log.setAction("crop");
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recEditPageShow() {
        LogDispatcher.logPageView("rec_edit");
    }

    @Override
    public void recEditPageHide() {
        PvLogInfo log = new PvLogInfo();
        log.setPage("rec_edit");
        LogDispatcher.logPageEnd(log);
    }

    /**
     * The source comes from toLogSource, so a call with "album" is logged with fromType "local",
     * "draft" stays "draft", and anything else becomes "video".
     */
    @Override
    public void recEditOpenMusic(String ftype) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("music");
        log.setFromType(toLogSource(ftype));
        log.setAction("open");
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recEditOpenEffect(String ftype) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("duang");
        log.setFromType(toLogSource(ftype));
        log.setAction("open");
        LogDispatcher.logProduce(log);
    }

    /**
     * Unlike the other edit events, this one takes no ftype and always logs fromType "local", with
     * the filter id as the action.
     */
    @Override
    public void recEditSelectFilter(String filterId) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("filter");
        log.setFromType("local");
        log.setAction(filterId);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recEditEffectPageShow() {
        LogDispatcher.logPageView("rec_edit_duang");
    }

    @Override
    public void recEditEffectPageHide() {
        PvLogInfo log = new PvLogInfo();
        log.setPage("rec_edit_duang");
        LogDispatcher.logPageEnd(log);
    }

    /**
     * Effects are logged under the object "duang", the same object used when the effect panel is
     * opened; the effect name is the action.
     */
    @Override
    public void recEditSelectEffect(String effectName, String ftype) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("duang");
        log.setFromType(toLogSource(ftype));
        log.setAction(effectName);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recEditEmotionAction(String state, String ftype) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("emotion");
        log.setFromType(toLogSource(ftype));
        log.setAction(state);
        LogDispatcher.logProduce(log);
    }

    /**
     * The volume arrives as a string and is logged as the action without parsing.
     */
    @Override
    public void recEditChangeVolume(String musicvolume, String ftype) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("volume");
        log.setFromType(toLogSource(ftype));
        log.setAction(musicvolume);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recEditOpenMore(String ftype) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("three");
        log.setFromType(toLogSource(ftype));
        log.setAction("open");
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recEditOpenCut(String ftype) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("cut");
        log.setFromType(toLogSource(ftype));
        log.setAction("open");
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recEditOpenCover(String ftype) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("cover");
        log.setFromType(toLogSource(ftype));
        log.setAction("open");
        LogDispatcher.logProduce(log);
    }

    /**
     * Theme actions are logged under the object "hashtag", and the state string is the action.
     */
    @Override
    public void recEditThemeAction(String state, String ftype) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("hashtag");
        log.setFromType(toLogSource(ftype));
        log.setAction(state);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recEditCutPageShow() {
        LogDispatcher.logPageView("rec_edit_cut");
    }

    @Override
    public void recEditCutPageHide() {
        PvLogInfo log = new PvLogInfo();
        log.setPage("rec_edit_cut");
        LogDispatcher.logPageEnd(log);
    }

    /**
     * Cut result: state is the action, and the lengths and positions are passed through as string
     * extras "local_prelen", "local_postlen", "start" and "end", with no number checks.
     */
    @Override
    public void recCutAction(String state, String ftype, String precutLength, String directcutlength, String startpos, String endpos) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("cut");
        log.setFromType(toLogSource(ftype));
        log.setAction(state);
        log.putExtra("local_prelen", precutLength);
        log.putExtra("local_postlen", directcutlength);
        log.putExtra("start", startpos);
        log.putExtra("end", endpos);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recEditCoverPageShow() {
        LogDispatcher.logPageView("rec_edit_cover");
    }

    @Override
    public void recEditCoverPageHide() {
        PvLogInfo log = new PvLogInfo();
        log.setPage("rec_edit_cover");
        LogDispatcher.logPageEnd(log);
    }

    @Override
    public void recSelectCoverAction(String state, String ftype) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("cover");
        log.setFromType(toLogSource(ftype));
        log.setAction(state);
        LogDispatcher.logProduce(log);
    }

    /**
     * Makes a fresh id with LogHelper.generateId and stores it as "rec_id" in AnalyticsManager
     * before logging. This is the only status event that sets its page ("rec_home") and leaves
     * fromType unset.
     */
    @Override
    public void recStatusReady() {
        AnalyticsManager.getInstance().putValue("rec_id", LogHelper.generateId());
        ProduceLogInfo log = new ProduceLogInfo();
        log.setPage("rec_home");
        log.setObject("status");
        log.setAction("ready");
        LogDispatcher.logProduce(log);
    }

    /**
     * Recording start: object "status", action "begin", fromType "video", plus the caller's
     * extras.
     */
    @Override
    public void recStatusBegin(Map<String, String> values) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("status");
        log.setAction("begin");
        log.setFromType("video");
        log.putExtras(values);
        LogDispatcher.logProduce(log);
    }

    @Override
    public void recExitAction(String toast, Map<String, String> values) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("exit");
        log.setFromType("video");
        log.setAction(toast);
        log.putExtras(values);
        LogDispatcher.logProduce(log);
    }

    /**
     * Crop start for a local clip: the original and cropped lengths and sizes go in as string
     * extras next to fromType "local".
     */
    @Override
    public void recLocalCropStatusBegin(String origlen, String croplen, String origsize, String cropsize) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("status");
        log.setAction("begin");
        log.setFromType("local");
        log.putExtra("local_prelen", origlen);
        log.putExtra("local_postlen", croplen);
        log.putExtra("local_presize", origsize);
        log.putExtra("local_postsize", cropsize);
        LogDispatcher.logProduce(log);
    }

    /**
     * Generic edit status where the caller chooses the action (suc); the extras and the copied
     * page context are added in the same order as produce.
     */
    @Override
    public void recEditStatusPost(String suc, String ftype, Map<String, String> values, BaseLogInfo basePageInfo) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("status");
        log.setAction(suc);
        log.setFromType(toLogSource(ftype));
        log.putExtras(values);
        log.copyFrom(basePageInfo);
        LogDispatcher.logProduce(log);
    }

    /**
     * ugcDraft is dereferenced at once, so it must not be null. The source is derived from
     * draftName, and each draft field is copied into the extra key written beside it. Numeric
     * fields go through String.valueOf, and the two boolean flags become "1" or "0". The three
     * topic arguments are added last as hashtag extras.
     */
    @Override
    public void recEditExit(RecordInfo ugcDraft, String topicName, String topicId, String topicPos) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("exit");
        log.setAction("quit");
        log.setFromType(toLogSource(ugcDraft.draftName));
        log.putExtra("tap", ugcDraft.state);
        log.putExtra("camera", ugcDraft.fontPath);
        log.putExtra("light", ugcDraft.fontName);
        log.putExtra("fair", ugcDraft.watermarkPath);
        log.putExtra("speed", ugcDraft.watermarkName);
        log.putExtra("time", ugcDraft.topicTitle);
        log.putExtra("filter_name", ugcDraft.topicId);
        log.putExtra("filter_pos", String.valueOf(ugcDraft.filterId));
        log.putExtra("music_class", ugcDraft.filterName);
        log.putExtra("music_name", ugcDraft.stickerPath);
        log.putExtra("music_cate", ugcDraft.beautyPreset);
        log.putExtra("music_pos", ugcDraft.stickerTitle);
        log.putExtra("music_start", ugcDraft.locationName);
        log.putExtra("music_end", ugcDraft.latitude);
        log.putExtra("local_prelen", ugcDraft.longitude);
        log.putExtra("local_postlen", ugcDraft.cityName);
        log.putExtra("local_presize", ugcDraft.shareUrl);
        log.putExtra("local_postsize", ugcDraft.shareTitle);
        log.putExtra("local_process", ugcDraft.shareText);
        log.putExtra("duang_name", ugcDraft.shareImagePath);
        log.putExtra("duang_pos", ugcDraft.uploadToken);
        log.putExtra("vol_sound", String.valueOf(ugcDraft.speed));
        log.putExtra("vol_music", String.valueOf(ugcDraft.musicVolume));
        log.putExtra("emotion_name", ugcDraft.draftPath);
        log.putExtra("emotion_pos", ugcDraft.uploadToken);
        log.putExtra("cut", ugcDraft.stabilized ? "1" : "0");
        log.putExtra("cover_class", ugcDraft.uploadUrl);
        log.putExtra("cover_name", ugcDraft.uploadMd5);
        log.putExtra("cover_pos", ugcDraft.coverMd5);
        log.putExtra("cover_picture", ugcDraft.muted ? "1" : "0");
        log.putExtra("title", ugcDraft.title);
        log.putExtra("hashtag_name", topicName);
        log.putExtra("hashtag_class", topicId);
        log.putExtra("hashtag_pos", topicPos);
        LogDispatcher.logProduce(log);
    }

    /**
     * Same shape as recEditStatusPost with the action fixed to "suc", but it also sets fromPage
     * "rec_edit".
     */
    @Override
    public void recEditStatusSuc(String ftype, Map<String, String> values, BaseLogInfo basePageInfo) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setFromPage("rec_edit");
        log.setObject("status");
        log.setAction("suc");
        log.setFromType(toLogSource(ftype));
        log.putExtras(values);
        log.copyFrom(basePageInfo);
        LogDispatcher.logProduce(log);
    }

    /**
     * Failure is logged with the error code and message as string extras, with no page context
     * copied.
     */
    @Override
    public void recEditStatusFail(String ftype, String errorcode, String errmessage) {
        ProduceLogInfo log = new ProduceLogInfo();
        log.setObject("status");
        log.setAction("fail");
        log.setFromType(toLogSource(ftype));
        log.putExtra("error_code", errorcode);
        log.putExtra("error_message", errmessage);
        LogDispatcher.logProduce(log);
    }

    /**
     * The restore-draft dialog sends click logs on page "home", element "window"; confirm and
     * cancel differ only in the target ("re_edit" or "re_cancel").
     */
    @Override
    public void restoreRecordConfirm() {
        ClickLogInfo log = new ClickLogInfo();
        log.setPage("home");
        log.setElement("window");
        log.setTarget("re_edit");
        LogDispatcher.logClick(log);
    }

    @Override
    public void restoreRecordCancel() {
        ClickLogInfo log = new ClickLogInfo();
        log.setPage("home");
        log.setElement("window");
        log.setTarget("re_cancel");
        LogDispatcher.logClick(log);
    }

    /**
     * Load-time reports skip LogDispatcher and forward the measured cost straight to
     * LaunchTimeLog.
     */
    @Override
    public void albumLoad(long costTime) {
        LaunchTimeLog.reportAlbumLaunch(costTime);
    }

    @Override
    public void musicLoad(long costTime) {
        LaunchTimeLog.reportMusicLaunch(costTime);
    }

    /**
     * The effect* callbacks pass the video info (which may be null) and the timestamps unchanged
     * to the matching UploadPerfLog upload start, finish, interrupt and error reports.
     */
    @Override
    public void effectStart(@Nullable UgcVideoInfo videoInfo, long startTime) {
        UploadPerfLog.reportUploadStart(videoInfo, startTime);
    }

    @Override
    public void effectFinish(@Nullable UgcVideoInfo videoInfo, long startTime, long finishTime) {
        UploadPerfLog.reportUploadFinish(videoInfo, startTime, finishTime);
    }

    @Override
    public void effectInterupt(@Nullable UgcVideoInfo videoInfo, long startTime, long interruptTime) {
        UploadPerfLog.reportUploadInterrupt(videoInfo, startTime, interruptTime);
    }

    @Override
    public void effectError(@Nullable UgcVideoInfo videoInfo, long startTime, long errorTime) {
        UploadPerfLog.reportUploadError(videoInfo, startTime, errorTime);
    }

    /**
     * Generic page pair: the caller must pass the same pageName to pageShow and pageHide so the
     * view and end events name one page.
     */
    @Override
    public void pageShow(String pageName) {
        LogDispatcher.logPageView(pageName);
    }

    @Override
    public void pageHide(String pageName) {
        PvLogInfo pvLogInfo=new PvLogInfo();
        pvLogInfo.setPage(pageName);
        LogDispatcher.logPageEnd(pvLogInfo);
    }

    /**
     * Maps a caller's source tag to a log source type: "album" gives "local" and "draft" gives
     * "draft". Any other value, null included, gives "video", because the literal-first equals
     * calls return false on null.
     */
    private String toLogSource(String from) {
        if ("album".equals(from)) {
            return "local";
        }
        if ("draft".equals(from)) {
            return "draft";
        }
        return "video";
    }
}
