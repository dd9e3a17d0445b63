/*
 * The job is set up with input and output paths, a cut range, size and bitrate limits and a
 * callback, then started. start reports setup errors at once as a code.
 */
package com.garbeto.media.facade.transcode;

/**
 * Cuts and re-encodes a video file. Configure, then start.
 */
public interface ITranscoder {
    void setPath(String inputPath, String outputPath);

    /**
     * In microseconds. With singleRange the range is kept; otherwise it is the part cut out.
     */
    void setTime(long startUs, long endUs, boolean singleRange);

    /**
     * The output fits inside width x height, keeping the aspect.
     */
    void setMaxSize(int width, int height);

    /**
     * In kbps.
     */
    void setMaxBitrate(int bitrate);

    /**
     * Receives the progress and end events of the job once it has started.
     */
    void setTranscodeCallback(ITranscodeCallback callback);

    /**
     * 10000 when transcoding started, otherwise the error code: 10001 path, 10002 time range,
     * 10003 size, 10004 no track, 10005 decoder, 10006 encoder, 10007 muxer, 10008 no video.
     */
    int start();

    void stop();
}
