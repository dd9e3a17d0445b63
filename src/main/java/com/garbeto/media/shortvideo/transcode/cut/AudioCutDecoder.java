/*
 * Decodes one compressed audio track with a shared MediaCodec on two threads. The input thread
 * reads each cut segment from the extractor, rewrites its sample times so the segments play back
 * to back from zero, and queues them. The output thread hands decoded buffers to a DecodeListener.
 * cutRange or setSegments must come before start, because the input thread reads the list when it
 * runs. When end of stream reaches the output thread, that thread stops and releases the codec;
 * the input thread releases the extractor when it queues end of stream.
 */
package com.garbeto.media.shortvideo.transcode.cut;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.shortvideo.audio.DecodeListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Audio decoder.
 */
@TargetApi(18)
public class AudioCutDecoder {

    private AudioInputThread inputThread;
    private AudioOutputThread outputThread;
    /**
     * Shared by both threads; the output thread owns its teardown once end of stream arrives.
     */
    private MediaCodec codec;

    /**
     * The codec must be configured but not started, since start() starts it; both threads get this
     * same codec instance.
     */
    public AudioCutDecoder(MediaCodec mediaCodec, MediaExtractor extractor) {
        codec = mediaCodec;
        inputThread = new AudioInputThread(codec, extractor);
        outputThread = new AudioOutputThread(codec);
    }

    /**
     * Wraps a single range as a one-element segment list.
     */
    public void cutRange(long startTimeUS, long endTimeUs) {
        ArrayList<CutSegment> list = new ArrayList<>();
        list.add(new CutSegment(startTimeUS, endTimeUs));
        setSegments(list);
    }

    /**
     * The input thread keeps this list by reference and reads it only once its run begins.
     */
    public void setSegments(ArrayList<CutSegment> segments) {
        inputThread.setSegments(segments);
    }

    public void setLoop(boolean loop) {
        inputThread.setLoop(loop);
    }

    public void setListener(DecodeListener listener) {
        outputThread.setListener(listener);
    }

    /**
     * The codec is started before the threads because both dequeue buffers at once; like any
     * Thread, each may be started only once, so start is called at most once.
     */
    public void start() {
        codec.start();
        inputThread.start();
        outputThread.start();
    }

    /**
     * The output loop has no stop check of its own and ends only on an end-of-stream buffer, so a
     * stop reaches it through the input thread, which queues end of stream when it sees its flag.
     * The input thread is joined first for that reason.
     */
    public void stopAndJoin() {
        inputThread.setStopRequested(true);
        outputThread.setStopRequested(true);
        try {
            inputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.debug("AudioCutDecoder", "InputThread joined.");
        try {
            outputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.debug("AudioCutDecoder", "OutputThread joined.");
    }

    /**
     * Joins both threads without requesting a stop, so it returns only after decoding runs to its
     * natural end.
     */
    public void waitUntilFinished() {
        if (inputThread != null) {
            try {
                inputThread.join();
            } catch (InterruptedException e) {
                Logger.error("AudioCutDecoder", "waitUnitFinish error:" + Log.getStackTraceString(e));
            }
        }
        if (outputThread != null) {
            try {
                outputThread.join();
            } catch (InterruptedException e) {
                Logger.error("AudioCutDecoder", "waitUnitFinish error:" + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Drains decoded buffers until one carries the end-of-stream flag.
     */
    private static class AudioOutputThread extends Thread {
        private MediaCodec codec;
        private MediaCodec.BufferInfo bufferInfo;
        private volatile boolean stopRequested;
        private DecodeListener listener;

        AudioOutputThread(MediaCodec mediaCodec) {
            codec = mediaCodec;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        void setStopRequested(boolean requested) {
            stopRequested = requested;
        }

        void setListener(DecodeListener l) {
            listener = l;
        }

        @Override
        public void run() {
            // Buffer array used to map output indices to ByteBuffers; it is refreshed below when
            // the codec reports that its output buffers changed.
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            // A 12 ms wait lets the loop retry; negative codes other than the two handled below,
            // such as a timeout, simply loop again.
            long timeoutUs = 12000;
            while (true) {
                int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                if (outputBufIndex >= 0) {
                    // Codec-config buffers carry setup data, not samples, so they are returned to
                    // the codec without reaching the listener.
                    boolean isCodecConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (isCodecConfig) {
                        codec.releaseOutputBuffer(outputBufIndex, false);
                        continue;
                    }
                    ByteBuffer outBuf = outputBuffers[outputBufIndex];
                    if (listener != null) {
                        // The listener gets the codec's own buffer and the shared bufferInfo; both
                        // are reused once this returns, so it must finish with them before
                        // returning.
                        listener.onAudioDecode(outBuf, bufferInfo);
                    }
                    codec.releaseOutputBuffer(outputBufIndex, false);
                    // End of stream is checked after delivery, so the data in the final buffer
                    // still reaches the listener.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (listener != null) {
                            // Passing stopRequested lets the listener tell a requested stop from a
                            // stream that ran out.
                            listener.onDecodeFinished(stopRequested);
                        }
                        Logger.debug("AudioCutDecoder", "Decode finish");
                        codec.stop();
                        codec.release();
                        return;
                    }
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = codec.getOutputFormat();
                    if (listener != null) {
                        listener.onAudioFormatChanged(newFormat);
                    }
                }
            }
        }
    }

    /**
     * Feeds compressed samples of each segment to the codec and queues end of stream after the
     * last one.
     */
    private static class AudioInputThread extends Thread {
        private MediaCodec codec;
        private MediaExtractor extractor;
        /**
         * Rewritten time is segmentOffset + loopOffset + sampleTime - startUs. For example, start
         * 3,000,000 and a sample at 3,500,000 on the first pass of the first segment give 500,000.
         */
        private long presentationTime;
        private volatile boolean stopRequested;
        private volatile boolean loop;
        /**
         * Time added each time loop mode replays the source, so rewritten times keep rising.
         */
        private long loopOffset;
        /**
         * Summed duration of the segments already queued, so each segment's times follow on from
         * the one before.
         */
        private long segmentOffset;
        private ArrayList<CutSegment> segments;
        /**
         * An input buffer taken from the codec but not yet filled; it is reused on the next
         * attempt, even across segments, instead of dequeuing another.
         */
        private int pendingInputIndex = -1;

        AudioInputThread(MediaCodec c, MediaExtractor ext) {
            codec = c;
            extractor = ext;
        }

        void setStopRequested(boolean requested) {
            stopRequested = requested;
        }

        void setSegments(ArrayList<CutSegment> list) {
            segments = list;
        }

        public void setLoop(boolean requested) {
            loop = requested;
        }

        @Override
        public void run() {
            // Segments are queued in order; queueSegment returns true once end of stream is
            // queued. Otherwise segmentOffset grows by the duration, so with [1 s, 3 s] then [5 s,
            // 6 s] a sample at 5.2 s gets 2,000,000 + 5,200,000 - 5,000,000 = 2,200,000.
            for (int i = 0; i < segments.size(); i++) {
                CutSegment segment = segments.get(i);
                long startUs = segment.startUs;
                long endUs = segment.endUs;
                long targetTime = segment.durationUs;
                boolean isLast = i == segments.size() - 1;
                if (queueSegment(startUs, endUs, targetTime, isLast)) break;
                segmentOffset += targetTime;
            }
        }

        private boolean queueSegment(long startUs, long endUs, long targetTime, boolean isLast) {
            long timeoutUs = 12000;
            long inputTime;
            long lastValidTime = 0;
            long audioTime = 0;
            // Seeking to the previous sync sample may start reading before startUs; such samples
            // are skipped further down.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            while (true) {
                // Uses the held buffer when there is one; the index is cleared at once, so it is
                // used only once.
                int inputBufIndex = pendingInputIndex >= 0 ? pendingInputIndex
                        : codec.dequeueInputBuffer(timeoutUs);
                pendingInputIndex = -1;
                // A negative index means no free input buffer within the timeout; the loop just
                // tries again.
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
                    inputBuf.clear();
                    int sampleSize = extractor.readSampleData(inputBuf, 0);
                    inputTime = extractor.getSampleTime();
                    audioTime = inputTime;
                    // getSampleTime returns -1 once samples run out, and lastValidTime keeps the last
                    // valid time for the loop offsets.
                    if (inputTime > 0) {
                        lastValidTime = inputTime;
                    }
                    presentationTime = segmentOffset + loopOffset + audioTime - startUs;
                    boolean inRange = false;
                    // inRange marks a sample to queue: its rewritten time within this segment is
                    // still below the segment duration and its source time lies inside
                    // [startUs, endUs).
                    if (presentationTime - segmentOffset < targetTime) {
                        if (inputTime < endUs && inputTime >= 0) {
                            inRange = true;
                        } else if(loop) {
                            //seek to start if loop
                            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            loopOffset += lastValidTime - startUs;
                            Logger.debug("AudioCutDecoder", "Input audio going to loop");
                            continue;
                        }
                    }
                    boolean isEndOfStream = false;
                    // The sample is already in the buffer, so advance only moves the extractor; a
                    // false result means the source has no more samples.
                    if (!extractor.advance() || stopRequested) {
                        isEndOfStream = true;
                    }
                    if (isEndOfStream) {
                        // In loop mode the whole source restarts at 0, and later times shift by
                        // lastValidTime, so they follow on from the last pass.
                        if (loop && !stopRequested) {
                            //loop from start
                            extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                            loopOffset += lastValidTime;
                            continue;
                        }
                        // Queues an empty buffer flagged end of stream; the output thread turns it
                        // into the finish callback and the codec teardown.
                        codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTime,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        if (isEndOfStream) {
                            Logger.debug("AudioCutDecoder", "Input audio finish");
                        } else {
                            Logger.debug("AudioCutDecoder", "Input audio interrupted");
                        }
                        // The extractor is released here, and the true result makes run skip any
                        // remaining segments.
                        extractor.release();
                        return true;
                    }
                    if (inRange) {
                        // A sample read before startUs, or a failed read, is not queued; its
                        // buffer is held for the next sample.
                        if (sampleSize >= 0 && inputTime >= startUs) {
                            int flags = 0;
                            // Only a positive extractor flag value is passed on; otherwise the
                            // sample is queued with no flags.
                            if (extractor.getSampleFlags() > 0) {
                                flags = extractor.getSampleFlags();
                            }
                            codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTime,
                                    flags);
                        } else {
                            pendingInputIndex = inputBufIndex;
                        }
                        continue;
                    }
                    // Past the range of the last segment, decoding ends with an empty
                    // end-of-stream buffer.
                    if (isLast) {
                        codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTime,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        extractor.release();
                        return true;
                    }
                    // The unused buffer moves on to the next segment, and false makes run advance
                    // segmentOffset.
                    pendingInputIndex = inputBufIndex;
                    return false;
                }
            }
        }
    }
}
