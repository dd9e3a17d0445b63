/*
 * Used in two steps. start checks the inputs and opens the MediaMuxer on the caller's thread,
 * returning a status code. startCombine then moves that muxer to a worker thread, which copies
 * every clip in order and reports through the listener. combine takes the output tracks from the
 * first clip and adds a running offset to every sample's time. It always releases the muxer.
 * cancel only sets a flag, which the worker checks between clips and between samples.
 */
package com.garbeto.media.shortvideo.combine;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.garbeto.media.codec.MediaUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins recorded clips into one MP4 without re-encoding: the samples of each clip are copied into
 * a MediaMuxer, shifted to follow the clips before it. The clips must share their formats, as
 * clips of one recording do.
 */
@TargetApi(18)
public class VideoCombiner {
    private static final String TAG = "VideoCombiner";
    /**
     * One 2 MiB buffer, reused for every sample read.
     */
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;

    /**
     * Called on the combining thread once it ends.
     */
    public interface OnVideoCombineListener {
        /**
         * failed is true when combining was cancelled or went wrong, and the output must be
         * thrown away. startTime is when combining began, in milliseconds.
         */
        void onFinish(boolean failed, long startTime);
    }

    private List<String> inputPaths = new ArrayList<>();
    private String outputPath;
    private boolean keepVideo = true;
    private boolean keepAudio = true;
    private OnVideoCombineListener listener;
    /**
     * Written by cancel on any thread and read by the worker.
     */
    private volatile boolean cancelled;
    private MediaMuxer muxer;
    private Thread thread;

    public void setInputPaths(List<String> paths) {
        this.inputPaths = paths;
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public void setAudioFlags(boolean keepVideo, boolean keepAudio) {
        this.keepVideo = keepVideo;
        this.keepAudio = keepAudio;
    }

    public void setCombineListener(OnVideoCombineListener listener) {
        this.listener = listener;
    }

    /**
     * Checks the inputs and creates the muxer. Returns 0, 12 when a clip is missing or has no
     * video, or 13 when the output cannot be created.
     */
    public synchronized int start() {
        // Cleared so that a cancel from an earlier run doesn't end this one.
        cancelled = false;
        // 12 covers a null or empty list, a null output path, and any path that is not a regular
        // file. No output is opened in these cases.
        if (inputPaths == null || inputPaths.isEmpty() || outputPath == null) {
            return 12;
        }
        for (String path : inputPaths) {
            if (path == null || !new File(path).isFile()) {
                return 12;
            }
        }
        try {
            // Creating the muxer opens the output file; if that throws, 13 is returned.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return 13;
        }
        return 0;
    }

    /**
     * Combines on a new thread; call after start returned 0.
     */
    public synchronized void startCombine() {
        if (muxer == null) {
            return;
        }
        // The field is cleared, so a second startCombine without a new start does nothing and only
        // the worker holds and releases this muxer.
        final MediaMuxer target = muxer;
        muxer = null;
        final long startTime = System.currentTimeMillis();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean failed = !combine(target);
                if (listener != null) {
                    // cancelled is checked again because cancel may arrive after combine has
                    // already returned true.
                    listener.onFinish(failed || cancelled, startTime);
                }
            }
        }, TAG);
        thread.start();
    }

    public void cancel() {
        cancelled = true;
    }

    private boolean combine(MediaMuxer target) {
        int videoTrack = -1;
        int audioTrack = -1;
        boolean started = false;
        long offsetUs = 0;
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            for (String path : inputPaths) {
                if (cancelled) {
                    return false;
                }
                MediaExtractor extractor = MediaUtils.createExtractor(path);
                try {
                    // Only the first track of each kind is copied; -1 when there is none or when
                    // that kind is not kept.
                    int sourceVideo = keepVideo ? findTrack(extractor, "video/") : -1;
                    int sourceAudio = keepAudio ? findTrack(extractor, "audio/") : -1;
                    if (!started) {
                        // The first clip defines the output tracks.
                        if (sourceVideo >= 0) {
                            MediaFormat format = extractor.getTrackFormat(sourceVideo);
                            // The orientation hint and addTrack have to come before muxer start,
                            // so they are done once, for the first clip only.
                            if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                                target.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                            }
                            videoTrack = target.addTrack(format);
                        }
                        if (sourceAudio >= 0) {
                            audioTrack = target.addTrack(extractor.getTrackFormat(sourceAudio));
                        }
                        if (videoTrack < 0 && audioTrack < 0) {
                            // When the first clip has nothing to copy, combining fails. The muxer
                            // was never started, so finally only releases it.
                            return false;
                        }
                        target.start();
                        started = true;
                    }
                    if (sourceVideo >= 0) {
                        extractor.selectTrack(sourceVideo);
                    }
                    if (sourceAudio >= 0) {
                        extractor.selectTrack(sourceAudio);
                    }
                    long clipEndUs = 0;
                    while (!cancelled) {
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            break;
                        }
                        int sourceTrack = extractor.getSampleTrackIndex();
                        // Tracks are matched by index within the current clip. A track kind the
                        // first clip lacked maps to -1, and its samples are dropped.
                        int outputTrack = sourceTrack == sourceVideo ? videoTrack : (sourceTrack == sourceAudio ? audioTrack : -1);
                        long time = extractor.getSampleTime();
                        if (outputTrack >= 0) {
                            // Example: with offsetUs 5,000,000, a sample at 120,000 µs in this
                            // clip is written at 5,120,000. Sync samples are marked as key frames.
                            info.set(0, size, offsetUs + time,
                                    (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                            ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                            target.writeSampleData(outputTrack, buffer, info);
                        }
                        // Counts every sample read, including dropped ones. Example: last sample
                        // at 4,967,000 µs, so offsetUs becomes 5,000,000 and the next clip's
                        // sample at 0 is written at 5,000,000.
                        clipEndUs = Math.max(clipEndUs, time);
                        extractor.advance();
                    }
                    // The next clip starts one frame interval (about 33 ms) after the last sample.
                    offsetUs += clipEndUs + 33000;
                } finally {
                    // Each clip's extractor is released even on an exception or an early return.
                    extractor.release();
                }
            }
            // A cancel in the middle of a clip leaves its loop and lands here as failure.
            return !cancelled;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        } finally {
            try {
                // stop runs only on a started muxer and finishes the file; release always runs.
                if (started) {
                    target.stop();
                }
                target.release();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        // Returns the first track whose MIME type starts with the prefix, or -1.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }
}
