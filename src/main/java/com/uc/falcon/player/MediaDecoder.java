/*
 * Runs a MediaCodec decode loop on its own thread, feeding samples from the extractor and handing
 * each decoded buffer to a FrameListener. start rewinds the extractor, starts the codec and
 * launches the thread. stop clears started and waits for the thread to end, after which the thread
 * releases the codec and extractor, so one instance serves one session. seekTo passes the target
 * to the decode thread through lock and resumeCondition and waits until handlePendingSeek has
 * applied it or the thread has ended. Listener callbacks run on the decode thread.
 */
package com.uc.falcon.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(18)
public class MediaDecoder {

    public interface FrameListener {
        void onFormatChanged(MediaFormat newFormat);

        void onBufferDecoded(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onEndOfStream(boolean playLooping);
    }

    /**
     * Written by seekTo under lock and read by the decode thread in handlePendingSeek.
     */
    private long seekTargetUs;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;

    private FrameListener listener;
    private DecodeThread decodeThread;
    private MediaCodec codec;
    private MediaExtractor extractor;

    private ReentrantLock lock = new ReentrantLock();
    private Condition resumeCondition = lock.newCondition();

    /**
     * These flags are volatile because the decode thread reads them each loop without holding
     * lock.
     */
    private volatile boolean seekRequested;
    private volatile boolean endOfInput;
    private volatile boolean paused;
    private volatile boolean started;
    /**
     * Changed only under lock, so seekTo sees it together with seekRequested.
     */
    private boolean decodeExited;

    public MediaDecoder(MediaExtractor extractor, MediaCodec codec) {
        this.extractor = extractor;
        this.codec = codec;
        this.decodeThread = new DecodeThread();
    }

    public synchronized void start() {
        if (started) {
            return;
        }

        // Rewinds to the sync sample at or before time 0.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        started = true;
        endOfInput = false;
        // The codec must be started before its buffer arrays can be fetched.
        codec.start();
        bufferInfo = new MediaCodec.BufferInfo();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        decodeThread.start();
    }

    public synchronized void resume() {
        if (!started) {
            return;
        }
        if (!paused) {
            return;
        }
        unpause();
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        // Wakes a paused thread so it can see started turn false.
        resume();
        started = false;
        try {
            // Called from the decode thread itself, for example inside a listener callback, join
            // would never return, so it is skipped.
            if (Thread.currentThread() != decodeThread) {
                decodeThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // Seeks directly while paused, otherwise hands the seek to the running decode thread and
    // waits; with no decode thread running it does nothing.
    public void seekTo(long seekTimeUs) {
        // await releases the lock until handlePendingSeek signals after seeking, or the exiting
        // thread signals all waiters.
        lock.lock();
        if (paused) {
            endOfInput = false;
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
        } else if (started && !decodeExited) {
            seekRequested = true;
            seekTargetUs = seekTimeUs;
            try {
                resumeCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        lock.unlock();
    }

    /**
     * No handshake: this works directly on the extractor and codec, so it is meant for the decode
     * thread itself, such as inside onEndOfStream. flush discards data still queued from the old
     * position.
     */
    public void seekImmediate(long seekTimeUs) {
        endOfInput = false;
        extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
    }

    /**
     * Runs at the top of each loop pass, so seeks happen between feed and drain and never during
     * them.
     */
    private void handlePendingSeek() {
        lock.lock();
        if (paused) {
            try {
                resumeCondition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (seekRequested) {
            endOfInput = false;
            extractor.seekTo(seekTargetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            seekRequested = false;
            resumeCondition.signal();
        }
        lock.unlock();
    }

    private void unpause() {
        lock.lock();
        paused = false;
        resumeCondition.signal();
        lock.unlock();
    }

    public void setListener(FrameListener frameListener) {
        this.listener = frameListener;
    }

    private void feedInput() {
        // After the end-of-stream buffer is queued, no more input is fed until a seek clears the
        // flag.
        if (endOfInput) {
            return;
        }
        // Waits up to 12 ms for a free input buffer; a negative index means none was free, and the
        // next loop tries again.
        int inputIndex = codec.dequeueInputBuffer(12000);
        if (inputIndex >= 0) {
            ByteBuffer buffer = inputBuffers[inputIndex];
            buffer.clear();
            int sampleSize = extractor.readSampleData(buffer, 0);
            long sampleTimeUs = extractor.getSampleTime();
            // readSampleData returns a negative size at the end of the track, which leads to
            // queuing a single empty end-of-stream buffer.
            endOfInput = sampleSize < 0;
            if (!endOfInput) {
                int flags = 0;
                if (extractor.getSampleFlags() > 0) {
                    flags = extractor.getSampleFlags();
                }
                codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTimeUs, flags);
                extractor.advance();
            } else {
                codec.queueInputBuffer(inputIndex, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
    }

    private void drainOutput() {
        int res = codec.dequeueOutputBuffer(bufferInfo, 12000);
        if (res >= 0) {
            // Codec configuration buffers are released without reaching the listener.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codec.releaseOutputBuffer(res, false);
                return;
            }
            ByteBuffer buffer = outputBuffers[res];
            // The listener reads the buffer before it is released back to the codec. End of stream
            // is reported after the release.
            if (listener != null) {
                listener.onBufferDecoded(buffer, bufferInfo);
            }
            codec.releaseOutputBuffer(res, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                if (listener != null) {
                    listener.onEndOfStream(false);
                }
            }
        } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            outputBuffers = codec.getOutputBuffers();
        } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = codec.getOutputFormat();
            if (listener != null) {
                listener.onFormatChanged(newFormat);
            }
        }
    }

    private class DecodeThread extends Thread {
        @Override
        public void run() {
            try {
                // started is checked once per pass, so after stop the current pass, including up
                // to two 12 ms dequeue waits, finishes first.
                while (started) {
                    handlePendingSeek();
                    feedInput();
                    drainOutput();
                }
            } finally {
                // Runs even if the loop throws, so seekTo callers waiting on resumeCondition are
                // released and later seekTo calls skip the handshake.
                lock.lock();
                decodeExited = true;
                seekRequested = false;
                resumeCondition.signalAll();
                lock.unlock();
            }
            // Sits outside the finally block, so the codec and extractor are released only when
            // the loop ends without an exception.
            releaseCodec();
        }
    }

    private void releaseCodec() {
        codec.stop();
        codec.release();
        extractor.release();
    }
}
