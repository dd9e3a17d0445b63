/*
 * Keeps the current music-flow source in one static string and builds the page-view, click and
 * exposure events of the music picker, sending each to LogDispatcher. Page names are derived from
 * the picker's tab type. Page views and clicks carry the source as "from", while show, hide and
 * exposure events carry only the session's args. The source must be set, directly or through
 * logFollowRecord, before the events that should carry it.
 */
package com.ali.android.record.analytics;

import android.text.TextUtils;

import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.ExposureLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;

/**
 * Logs of the background music flow. The source is the entry that opened a music page (a banner,
 * a push, a detail page); it is kept until the main screen resumes and clears it, and the
 * recorder reads it back as the music source of a clip.
 */
public class MusicLogInfo {

    /**
     * Never null, because every write goes through setSource; an empty string means no tracked
     * entry.
     */
    private static String source = "";

    public static void setSource(String from) {
        // Null is stored as empty, so isEnabled() and the "from" args never see null.
        source = from == null ? "" : from;
    }

    /**
     * Another name for setSource; both write the same field.
     */
    public static void setFrom(String from) {
        setSource(from);
    }

    /**
     * Also writes the same field; a page name passed here becomes the source.
     */
    public static void setFromPage(String page) {
        setSource(page);
    }

    /**
     * Returns the stored source, empty when none was set or it was cleared.
     */
    public static String getMusicFrom() {
        return source;
    }

    /**
     * Music pages are logged only while they were reached from a tracked entry.
     */
    public static boolean isEnabled() {
        return !TextUtils.isEmpty(source);
    }

    /**
     * Page of a music picker tab: -1 popular, -2 local, -3 search, -4 a category, -5 favorites.
     * The local tab's name, "bgm_loc", is also what the post screen checks as music_from.
     */
    public static String getPageName(int fragmentType, int tabId) {
        // tabId plays no part in the name. Unknown types fall through to a numbered name, so a
        // type of 7 gives "bgm_7".
        switch (fragmentType) {
            case -1:
                return "bgm_hot";
            case -2:
                return "bgm_loc";
            case -3:
                return "bgm_search";
            case -4:
                return "bgm_cate";
            case -5:
                return "bgm_fav";
            default:
                return "bgm_" + fragmentType;
        }
    }

    /**
     * Like the page name, but a category page also names its category.
     */
    public static String getPageId(int fragmentType, int tabId) {
        String page = getPageName(fragmentType, tabId);
        // For example, type -4 with tab 12 gives "bgm_cate_12"; every other type returns the page
        // name unchanged.
        return fragmentType == -4 ? page + "_" + tabId : page;
    }

    public static String getMusicFrom(int fragmentType, int tabId) {
        // Returns the page name of the tab, so picking from the local tab (-2) yields "bgm_loc".
        return getPageName(fragmentType, tabId);
    }

    public static void logPageView(String page) {
        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage(page);
        // Reads the source at call time, so it must be set before the page opens.
        logInfo.putArg("from", source);
        LogDispatcher.logPageStart(logInfo);
    }

    public static void logShow(String page, BaseLogInfo sessionLogInfo) {
        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage(page);
        // Unlike logPageView, no "from" arg is added here; only the session's args go with the
        // event.
        putSession(logInfo, sessionLogInfo);
        LogDispatcher.logPageStart(logInfo);
    }

    public static void logHide(String page, BaseLogInfo sessionLogInfo) {
        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage(page);
        putSession(logInfo, sessionLogInfo);
        // Pairs with logShow's start event for the same page name.
        LogDispatcher.logPageEnd(logInfo);
    }

    public static void logClickToPlay(String page, String musicId, int position, BaseLogInfo sessionLogInfo) {
        logMusicClick(page, "play", musicId, position, sessionLogInfo);
    }

    public static void logSelectBGM(String page, String musicId, int position, BaseLogInfo sessionLogInfo) {
        logMusicClick(page, "select", musicId, position, sessionLogInfo);
    }

    /**
     * The detail page's follow-record button starts a music flow of its own.
     */
    public static void logFollowRecord(String from) {
        // Sets the source before logging, so the click and every later music event carry the new
        // entry.
        setSource(from);
        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setModule("bgm");
        logInfo.setAction("follow_record");
        logInfo.putArg("from", from);
        LogDispatcher.logClick(logInfo);
    }

    public static void logMusicExpose(String pageId, String musicId, int position, BaseLogInfo sessionLogInfo) {
        ExposureLogInfo logInfo = new ExposureLogInfo();
        logInfo.setModule("bgm");
        logInfo.putArg("page_id", pageId);
        logInfo.putArg("music_id", musicId);
        logInfo.putArg("position", String.valueOf(position));
        // Exposure events take no "from" arg; the session args are their only context.
        putSession(logInfo, sessionLogInfo);
        LogDispatcher.logExposure(logInfo);
    }

    private static void logMusicClick(String page, String action, String musicId, int position, BaseLogInfo sessionLogInfo) {
        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setPage(page);
        logInfo.setModule("bgm");
        logInfo.setAction(action);
        logInfo.putArg("music_id", musicId);
        logInfo.putArg("position", String.valueOf(position));
        // Every click carries the source as it stands at the moment of the click.
        logInfo.putArg("from", source);
        putSession(logInfo, sessionLogInfo);
        LogDispatcher.logClick(logInfo);
    }

    /**
     * Only the session's args are taken, so its header cannot overwrite this event's page or
     * action.
     */
    private static void putSession(BaseLogInfo logInfo, BaseLogInfo sessionLogInfo) {
        // A null session leaves the event with its own args only.
        if (sessionLogInfo != null) {
            logInfo.putArgs(sessionLogInfo.getArgs());
        }
    }
}
