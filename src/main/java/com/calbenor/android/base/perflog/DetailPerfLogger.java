/*
 * Times a detail page and logs a detail_exit event only when the page is left before rendering
 * started. markStart records the start, the mark and set methods fill in flags, the model and play
 * info, and reportExit builds a PerfLogInfo with the elapsed time, video id and URL, the load
 * flag, any error codes and the player type.
 */
package com.calbenor.android.base.perflog;

import android.os.SystemClock;

import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.player.adapter.PlayerFactory;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;

public class DetailPerfLogger {
    private long startTime;
    private boolean renderStarted;
    private boolean loadStarted;

    private static String VID_KEY = "vid";
    private static String URL_KEY = "url";
    private static String ERR_CODE_KEY = "err_code";
    private static String ERR_EXT_KEY = "err_ext";
    private static String PLAY_TYPE_KEY = "ply_typ";
    private static String LOAD_START_KEY = "ld_start";

    private MGVideoInfo videoInfo;
    /**
     * -1 marks no error; reportExit adds the error params only when setPlayInfo stored some other
     * code.
     */
    private int errCode = -1;
    private int errExt = -1;
    private Model model;
    public void setModel(Model model) {
        // Only the first non-null model is kept; later calls are ignored.
        if(this.model == null) {
            this.model = model;
        }
    }
    public void markStart() {
        this.startTime = SystemClock.elapsedRealtime();
    }

    public void reportExit() {
        if (renderStarted) {
            return;
        }
        // Example: markStart at 1000 ms and exit at 3500 ms logs "2500" in the timestamp field;
        // without markStart the start is 0, giving the time since boot.
        long cost = SystemClock.elapsedRealtime() - startTime;
        PerfLogInfo info = new PerfLogInfo();
        info.setAction("detail_exit");
        info.setTimestamp(String.valueOf(cost));

        String vid = "";
        String url = "";
        // Play info from setPlayInfo wins over the model's video detail; with neither, empty
        // strings are logged.
        if (videoInfo != null) {
            vid = videoInfo.getId();
            url = videoInfo.getPlayUrl();
        } else if (model != null && model.getVideoDetail() != null) {
            vid = model.getVideoDetail().getId();
            url = model.getVideoDetail().getPlayUrl();
        }


        info.putParam(VID_KEY, vid);
        info.putParam(URL_KEY, url);
        info.putParam(LOAD_START_KEY, loadStarted ? "1" : "0");
        if (errCode != -1) {
            info.putParam(ERR_CODE_KEY, String.valueOf(errCode));
            info.putParam(ERR_EXT_KEY, String.valueOf(errExt));
        }

        info.putParam(PLAY_TYPE_KEY, String.valueOf(PlayerFactory.getInstance().getPlayerType()));
        LogDispatcher.logAsync(1, info);
    }

    public void markLoadStarted() {
        this.loadStarted = true;
    }
    public void markRenderStarted() {
        this.renderStarted = true;
    }

    public void setPlayInfo(MGVideoInfo videoInfo, int errCode, int errExt) {
        this.videoInfo = videoInfo;
        this.errCode = errCode;
        this.errExt = errExt;
    }
}
