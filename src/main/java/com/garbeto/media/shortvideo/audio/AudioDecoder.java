/*
 * Runs a MediaCodec decode loop on a worker thread, feeding it samples from the extractor and
 * passing each decoded buffer to a DecodeListener. Calls from other threads only set state under
 * lock (paused, stopped, pendingSeekUs, restartPending) and wake the worker. The worker reads that
 * state at the top of every pass, so a seek or stop takes effect within one pass. The codec is
 * started once and kept: each run ends by flushing it and rewinding the extractor. A start made
 * while an old run is still ending is handed to that run through restartPending.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Decodes the selected track of an extractor with a configured MediaCodec on its own thread and
 * hands each PCM buffer to the listener. With keepEos the track loops: at its end the extractor
 * goes back to the start and the time offset grows by the track length, so timestamps keep
 * increasing.
 */
@TargetApi(18)
public class AudioDecoder {
    private static final String TAG = "AudioDecoder";
    /**
     * Each dequeue waits at most 10 ms, which bounds how long a pass runs before the flags are
     * read again.
     */
    private static final long TIMEOUT_US = 10000;

    private final MediaExtractor extractor;
    private final MediaCodec codec;
    private DecodeListener listener;
    private boolean keepEos;

    private final Object lock = new Object();
    private Thread thread;
    private volatile boolean stopped;
    /**
     * Set by start while a stopped thread is still alive; that thread launches the next run when
     * it ends, and stop clears it.
     */
    private boolean restartPending;
    private boolean paused;
    /**
     * -1 means no seek is waiting.
     */
    private long pendingSeekUs = -1;
    private volatile long sampleTimeUs;
    private volatile long timeOffsetUs;
    /**
     * Touched only by the worker. It ensures codec.start runs once for the object's life, since
     * runs end with flush and not with stop.
     */
    private boolean codecStarted;

    public AudioDecoder(MediaExtractor extractor, MediaCodec codec) {
        this.extractor = extractor;
        this.codec = codec;
    }

    public void setDecodeListener(DecodeListener listener) {
        this.listener = listener;
    }

    public void setKeepEos(boolean keepEos) {
        this.keepEos = keepEos;
    }

    /**
     * Presentation time of the last decoded buffer within the track, in microseconds.
     */
    public long getSampleTimeUs() {
        return sampleTimeUs;
    }

    /**
     * Length of the loops already played, in microseconds; 0 without keepEos.
     */
    public long getTimeOffsetUs() {
        return timeOffsetUs;
    }

    /**
     * Starts decoding, or starts over from the current extractor position after stop.
     */
    public void start() {
        synchronized (lock) {
            // A live run that wasn't told to stop is left alone, so calling start twice does
            // nothing.
            if (thread != null && thread.isAlive() && !stopped) {
                return;
            }
            paused = false;
            // Each start begins the looped timeline again from zero.
            timeOffsetUs = 0;
            if (thread != null && thread.isAlive()) {
                // A stopped thread still ending starts the new run itself when done, so the caller
                // never waits for it (its finished callback may need the caller's own lock).
                restartPending = true;
                return;
            }
            startThread();
        }
    }

    private void startThread() {
        stopped = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                decodeLoop();
            }
        }, "AudioDecoder");
        thread.start();
    }

    public void pause() {
        synchronized (lock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    /**
     * Applied by the decoding thread before its next buffer; works while paused too.
     */
    public void seekTo(long timeUs) {
        synchronized (lock) {
            // Negative times become 0. sampleTimeUs is set now so that getSampleTimeUs reports the
            // target before the worker decodes anything. The offset is cleared because the new
            // position lies within the track.
            pendingSeekUs = Math.max(0, timeUs);
            timeOffsetUs = 0;
            sampleTimeUs = pendingSeekUs;
            lock.notifyAll();
        }
    }

    /**
     * Asks the thread to end without reporting finished. The codec stays configured and the
     * track is rewound, so start plays it again from the beginning.
     */
    public void stop() {
        synchronized (lock) {
            stopped = true;
            // Cancels a restart queued by start, so stop after a start made during wind-down still
            // ends everything.
            restartPending = false;
            lock.notifyAll();
        }
    }

    private void decodeLoop() {
        boolean endOfStream = false;
        try {
            if (!codecStarted) {
                codec.start();
                codecStarted = true;
            }
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            long trackDurationUs = 0;
            while (!stopped) {
                synchronized (lock) {
                    // Waits only while paused with no seek and no stop; resume, seekTo and stop
                    // all call notifyAll.
                    while (paused && !stopped && pendingSeekUs < 0) {
                        lock.wait();
                    }
                    if (stopped) {
                        break;
                    }
                    if (pendingSeekUs >= 0) {
                        // Seeking and flushing drop every buffer from the old position. inputDone
                        // is cleared so that input is fed again even after end of stream was
                        // queued.
                        extractor.seekTo(pendingSeekUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        codec.flush();
                        inputDone = false;
                        pendingSeekUs = -1;
                        if (paused) {
                            // While paused, the seek is applied and the thread goes back to
                            // waiting, so nothing is decoded until resume.
                            continue;
                        }
                    }
                }
                if (!inputDone) {
                    int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inputIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inputIndex];
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means the extractor has run out. An empty buffer flagged
                        // end of stream makes the codec drain and mark its last output with the
                        // same flag.
                        if (size < 0) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long time = extractor.getSampleTime();
                            // The loop length is taken as the largest sample start time seen.
                            // Example: if the last sample starts at 9,977,000 µs, each loop adds
                            // 9,977,000 to timeOffsetUs, while sampleTimeUs restarts near 0.
                            trackDurationUs = Math.max(trackDurationUs, time);
                            codec.queueInputBuffer(inputIndex, 0, size, time, 0);
                            extractor.advance();
                        }
                    }
                }
                int outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex >= 0) {
                    boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // Empty buffers and codec config data are not passed on, but they are still
                    // released below.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        sampleTimeUs = info.presentationTimeUs;
                        if (listener != null) {
                            listener.onAudioDecode(outputBuffers[outputIndex], info);
                        }
                    }
                    // Every output buffer has to go back to the codec, or it stops producing
                    // output; false because audio is not rendered to a surface.
                    codec.releaseOutputBuffer(outputIndex, false);
                    if (last) {
                        // With keepEos the track restarts without telling the listener. Otherwise
                        // end of stream ends the run and is reported.
                        if (keepEos && !stopped) {
                            // Loops: the next pass continues the timeline after this one.
                            timeOffsetUs += trackDurationUs;
                            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            codec.flush();
                            inputDone = false;
                        } else {
                            endOfStream = true;
                            break;
                        }
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached array has to be fetched again, or later indices would point into
                    // the old one.
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    if (listener != null) {
                        listener.onAudioFormatChanged(format);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            // However the loop ended, including by an exception, the codec is flushed and the
            // extractor rewound, so the next start begins at the track's start with empty buffers.
            // The codec itself is not stopped.
            try {
                if (codecStarted) {
                    codec.flush();
                }
                extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        // Only a natural end is reported; a stop or an exception ends the run without a callback.
        if (endOfStream && listener != null) {
            listener.onDecodeFinished(true);
        }
        // Under the same lock as start, so either this thread launches the pending run or it
        // clears thread and the next start launches one.
        synchronized (lock) {
            if (restartPending) {
                restartPending = false;
                startThread();
            } else {
                thread = null;
            }
        }
    }
}
