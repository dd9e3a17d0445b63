/*
 * Decodes a video forward on a dedicated thread, feeding extractor samples into a MediaCodec one
 * buffer at a time and releasing decoded frames for rendering while reporting each to a listener.
 * Callers drive it with start, pause, resume, seekTo, seekAndPause, requestSeek and stop. These
 * share the volatile flags and one ReentrantLock, whose single condition both parks the decode
 * thread while paused and parks a seekTo caller until the decode thread has done the seek. start
 * must come before the other calls, and stop joins the thread, which then stops the codec and
 * releases the codec and the extractor.
 */
package com.garbeto.media.shortvideo.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;

import com.garbeto.media.codec.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 正放解码器
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MagicVideoNormalDecoder {
    private MediaExtractor mediaExtractor;
    private MediaCodec mediaCodec;
    /**
     * Created once in the constructor and started by start; a Java thread can be started only
     * once.
     */
    private NormalDecodeThread decodeThread;
    private volatile boolean running;
    private VideoDecodeListener listener;
    private volatile boolean inputEnded;
    private ByteBuffer[] inputBuffers;
    private volatile boolean paused = false;
    private volatile boolean seeking;
    /**
     * While true, handleSeek does not park on pause, and drainOutput withholds from the listener
     * every frame earlier than seekTimeUs.
     */
    private volatile boolean seekPending = false;
    /**
     * Target of the pending seek, read by handleSeek and by drainOutput's seekPending filter.
     */
    private long seekTimeUs;

    /**
     * Guards seek state and codec access between caller threads and the decode thread; the one
     * condition serves both pause waits and seek completion.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    /**
     * A single BufferInfo is reused by every dequeueOutputBuffer, so the instance passed to the
     * listener is overwritten on the next drain.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    MagicVideoNormalDecoder(MediaExtractor mediaExtractor, MediaCodec mediaCodec) {
        this.mediaExtractor = mediaExtractor;
        this.mediaCodec = mediaCodec;
        decodeThread = new NormalDecodeThread();
    }

    public void setVideoDecodeListener(VideoDecodeListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (running) {
            return;
        }
        // Rewinds to the first sync sample so playback starts from the beginning of the stream.
        mediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        running = true;
        inputEnded = false;
        mediaCodec.start();
        // feedInput indexes this array by the index that dequeueInputBuffer returns.
        inputBuffers = mediaCodec.getInputBuffers();
        decodeThread.start();
    }

    /**
     * Only sets the flag; the decode thread finishes its current feed and drain step and parks at
     * its next handleSeek.
     */
    public synchronized void pause() {
        if (!running) {
            return;
        }
        if (paused) {
            return;
        }
        pauseInternal();
    }

    public synchronized void resume() {
        if (!running) {
            return;
        }
        if (!paused) {
            return;
        }
        // Gives an additional signal on the shared condition before resumeInternal signals again,
        // so a second waiter can also wake.
        if (seeking) {
            lock.lock();
            condition.signal();
            lock.unlock();
        }
        resumeInternal();
    }

    public synchronized void stop() {
        Logger.log("MagicVideoNormalDecoder", "Stop");
        if (!running) {
            return;
        }
        // resume comes first so a thread parked in handleSeek wakes and sees running false; join
        // then waits for it to release the codec and extractor.
        resume();
        running = false;
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * When paused, the seek runs here on the caller's thread; the flush discards queued input and
     * output so decoding restarts from the sync sample before timeUs.
     */
    public void seekTo(long timeUs) {
        lock.lock();
        if (paused) {
            inputEnded = false;
            mediaExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mediaCodec.flush();
        } else {
            // Hand the seek to the decode thread and, while it runs, wait until it is done
            seeking = true;
            seekTimeUs = timeUs;
            try {
                // Without running, no thread would ever signal, so the wait is skipped; the
                // signalAll at thread exit also frees a waiter.
                if (running) condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        lock.unlock();
    }

    /**
     * Reports exactly one frame: the decode thread performs the seek even though paused, hands the
     * listener only the first frame at or after timeUs, then parks at its next handleSeek once
     * seekPending is cleared.
     */
    public void seekAndPause(long timeUs) {
        lock.lock();
        inputEnded = false;
        seekTimeUs = timeUs;
        seeking = true;
        paused = true;
        seekPending = true;
        // Wakes a decode thread parked in handleSeek so it runs the seek.
        condition.signal();
        lock.unlock();
    }

    /**
     * Queues a seek without waiting; the decode thread applies it at its next handleSeek, which
     * while paused is only after a signal such as resume.
     */
    public void requestSeek(long timeUs) {
        lock.lock();
        inputEnded = false;
        seekTimeUs = timeUs;
        seeking = true;
        lock.unlock();
    }

    private void pauseInternal() {
        lock.lock();
        paused = true;
        lock.unlock();
    }

    private void handleSeek() {
        lock.lock();
        // With a seekAndPause pending, the thread must keep decoding past the pause; otherwise a
        // paused thread parks here until resume, seekAndPause or stop signals.
        if (!seekPending) {
            if (paused) {
                try {
                    condition.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (seeking) {
            inputEnded = false;
            mediaExtractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            mediaCodec.flush();
            seeking = false;
            // Releases a seekTo caller waiting for this seek to finish.
            condition.signal();
        }
        lock.unlock();
    }

    private void resumeInternal() {
        lock.lock();
        paused = false;
        condition.signal();
        lock.unlock();
    }

    private void feedInput() {
        if (inputEnded) {
            return;
        }
        // A 12 ms wait for a free buffer keeps the loop cycling back to handleSeek and the running
        // check.
        final int TIMEOUT_US = 12000;
        int inputBufIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = inputBuffers[inputBufIndex];
            int chunkSize = mediaExtractor.readSampleData(inputBuf, 0);
            long presentationTimeUs = mediaExtractor.getSampleTime();
            // A negative size means the extractor has no more samples; one empty end-of-stream
            // buffer is queued, and inputEnded stops further feeding until a seek clears it.
            if (chunkSize < 0) {
                mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEnded = true;
                Logger.log("LfMedia", "Input video complete.");
            } else {
                int flag;
                // Zero or negative flags become 0, so only positive sample flags reach the codec.
                if (mediaExtractor.getSampleFlags() > 0) {
                    flag = mediaExtractor.getSampleFlags();
                } else {
                    flag = 0;
                }
                mediaCodec.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, flag);
                mediaExtractor.advance();
            }
        }
    }

    private void drainOutput() {
        final int TIMEOUT_US = 12000;
        int outputBufIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
        if (outputBufIndex >= 0) {
            // Codec-config buffers carry no picture, so they are returned without rendering or
            // reporting.
            boolean configFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (configFrame) {
                mediaCodec.releaseOutputBuffer(outputBufIndex, false);
            } else {
                // Rendering sends the frame to the configured output surface; empty buffers are
                // released unrendered.
                boolean doRender = (bufferInfo.size != 0);
                mediaCodec.releaseOutputBuffer(outputBufIndex, doRender);
                if (doRender) {
                    if (seekPending) {
                        // Example: with seekTimeUs 2,000,000 and frames at 1,960,000 and
                        // 2,000,000, the first is skipped and the second is reported, which ends
                        // the filter.
                        if (bufferInfo.presentationTimeUs >= seekTimeUs) {
                            seekPending = false;
                            if (listener != null) {
                                listener.onVideoDecode(bufferInfo);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onVideoDecode(bufferInfo);
                        }
                    }
                }

                // Reports completion when the end-of-stream frame comes out; the thread itself
                // keeps looping until stop.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Logger.log("MagicVideoNormalDecoder", "Decode finish.");
                    if (listener != null) {
                        listener.onVideoDecodeFinished(false);
                    }
                }
            }
        }
    }

    private class NormalDecodeThread extends Thread {
        @Override
        public void run() {
            // Each pass handles any seek or pause first, then one feed and one drain under the
            // lock, so a seekTo on another thread cannot flush the codec mid-step.
            while (running) {
                handleSeek();
                lock.lock();
                try {
                    feedInput();
                    drainOutput();
                } finally {
                    lock.unlock();
                }
            }
            lock.lock();
            // Wakes every seekTo caller still waiting, since no further seek will be handled.
            condition.signalAll();
            lock.unlock();
            releaseResources();
        }
    }

    private void releaseResources() {
        Logger.log("MagicVideoNormalDecoder", "Release mediacodec.");
        mediaCodec.stop();
        mediaCodec.release();
        Logger.log("MagicVideoNormalDecoder", "Release MediaExtractor.");
        mediaExtractor.release();
    }

    public interface VideoDecodeListener {
        void onVideoDecode(MediaCodec.BufferInfo bufferInfo);
        void onVideoDecodeFinished(boolean isReversal);
    }

    public interface OnSeekFinishListener{
        void onComplete();
    }

}
