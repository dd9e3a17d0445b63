/*
 * Completion, cancellation and progress events for one ITranscoder job, so implementations must
 * handle calls that are not on the main thread.
 */
package com.garbeto.media.facade.transcode;

/**
 * Transcode events, from the transcoder's threads.
 */
public interface ITranscodeCallback {
    void onFinish();

    /**
     * The transcode was stopped or failed; its output is incomplete.
     */
    void onCancel();

    void onProgress(int progress);
}
