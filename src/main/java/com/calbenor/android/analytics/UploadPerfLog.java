/*
 * Logs publishing steps under three actions: "upload_action" for each upload request,
 * "upload_effect" for effect rendering, and "upload_process" for uploads dropped before sending.
 * The constructor adds the video's id, duration, size and source when a video is given, so every
 * report shares those fields.
 */
package com.calbenor.android.analytics;

import com.ali.android.record.bean.UgcVideoInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PerfLogInfo;

import java.util.Map;

/**
 * The steps of publishing a video: rendering its effects, each upload request, and uploads
 * dropped because their files were lost. Times are in milliseconds.
 */
public class UploadPerfLog extends PerfLogInfo {

    public UploadPerfLog(UgcVideoInfo videoInfo, String action) {
        setAction(action);
        // A null video yields a log with only the fields the report method adds.
        if (videoInfo != null) {
            putArg("video_id", String.valueOf(videoInfo.id));
            putArg("duration", String.valueOf(videoInfo.duration));
            putArg("video_size", String.valueOf(videoInfo.videoLength));
            putArg("from", videoInfo.from);
        }
    }

    /**
     * state is "start", "finish", "skip" or "error"; extras name the upload step and its result.
     */
    public static void reportUploadActionWithExtras(UgcVideoInfo videoInfo, String state, Map<String, String> extras) {
        UploadPerfLog log = new UploadPerfLog(videoInfo, "upload_action");
        log.putArg("state", state);
        log.putArgs(extras);
        LogDispatcher.logAsync(1, log);
    }

    public static void reportUploadStart(UgcVideoInfo videoInfo, long startTime) {
        // A start always carries a cost of 0.
        reportEffect(videoInfo, "start", 0);
    }

    public static void reportUploadFinish(UgcVideoInfo videoInfo, long startTime, long finishTime) {
        // The cost is the elapsed time, e.g. a start of 1000 and a finish of 4500 give 3500.
        reportEffect(videoInfo, "finish", finishTime - startTime);
    }

    public static void reportUploadInterrupt(UgcVideoInfo videoInfo, long startTime, long interruptTime) {
        reportEffect(videoInfo, "interrupt", interruptTime - startTime);
    }

    public static void reportUploadError(UgcVideoInfo videoInfo, long startTime, long errorTime) {
        reportEffect(videoInfo, "error", errorTime - startTime);
    }

    /**
     * All effect reports share this shape: the state plus one cost value.
     */
    private static void reportEffect(UgcVideoInfo videoInfo, String state, long cost) {
        UploadPerfLog log = new UploadPerfLog(videoInfo, "upload_effect");
        log.putArg("state", state);
        log.putArg("cost", String.valueOf(cost));
        LogDispatcher.logAsync(1, log);
    }

    /**
     * process names why an upload stopped before it was sent, e.g. "loss_video_lost".
     */
    public static void reportUploadProcess(UgcVideoInfo videoInfo, String process, String message, Map<String, String> extras) {
        UploadPerfLog log = new UploadPerfLog(videoInfo, "upload_process");
        log.putArg("process", process);
        log.putArg("msg", message);
        log.putArgs(extras);
        LogDispatcher.logAsync(1, log);
    }
}
