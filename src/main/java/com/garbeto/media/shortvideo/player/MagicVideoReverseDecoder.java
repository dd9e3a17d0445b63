/*
 * Plays a video backwards by decoding it forward in windows: each window starts at a sync sample
 * found before a target time and is decoded up to that target, and each frame is reported with its
 * time mirrored as durationUs minus its presentation time. When a window ends, its key frame
 * becomes the next target, so the windows step back through the file until one begins at or before
 * the first sync sample. The decode thread owns the codec from start to release, while pause,
 * resume and stop come from other threads and meet it through volatile flags and one ReentrantLock
 * and condition. The listener hears each frame, each window end, and a final finish after
 * resources are released.
 */
package com.garbeto.media.shortvideo.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;

import com.garbeto.media.codec.Logger;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 倒放解码器
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MagicVideoReverseDecoder {
    private MediaExtractor mediaExtractor;
    private MediaCodec mediaCodec;
    private ReverseDecodeThread decodeThread;
    private volatile boolean running;
    private VideoDecodeListener listener;
    private volatile boolean inputEnded;
    private ByteBuffer[] inputBuffers;
    /**
     * Set by findLastSyncSample to the first sync sample at or after time 0; a window whose key
     * frame is not later than this is the last one.
     */
    private long lastSyncTimeUs;//最后一个I帧
    private volatile boolean pauseRequested = false;
    private volatile boolean seekRequested;
    /**
     * Upper end of the current window; decoding of the window stops at the first frame at or after
     * it.
     */
    private long targetTimeUs;
    /**
     * Sync sample where the current window starts; it becomes the next window's target.
     */
    private long keyFrameTimeUs;
    /**
     * Stream duration from the constructor, used as the first target and to mirror frame times.
     */
    private long durationUs;
    private long startTimeUs;

    private ReentrantLock lock = new ReentrantLock();
    private Condition condition = lock.newCondition();
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    MagicVideoReverseDecoder(MediaExtractor mediaExtractor, MediaCodec mediaCodec,long durationUs) {
        this.mediaExtractor = mediaExtractor;
        this.mediaCodec = mediaCodec;
        this.durationUs=durationUs;
        decodeThread = new ReverseDecodeThread();
    }

    public void setVideoDecodeListener(VideoDecodeListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (running) {
            return;
        }
        decodeThread.start();
    }

    /**
     * Only raises the flag; the decode thread parks at its next performSeek, after its current
     * drain loop returns.
     */
    public synchronized void pause() {
        if (!running) {
            return;
        }
        if (pauseRequested) {
            return;
        }
        requestPause();
    }

    public synchronized void resume() {
        if (!running) {
            return;
        }
        if (!pauseRequested) {
            return;
        }
        requestResume();
    }

    public synchronized void stop() {
        Logger.log("MagicVideoNormalDecoder", "Stop");
        if (!running) {
            return;
        }
        resume();
        running = false;
        try {
            // Interrupting breaks a wait in performSeek that the signal from resume did not reach;
            // join then waits for release and the finish callback.
            decodeThread.interrupt();
            decodeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the window ending at targetTimeUs: findKeyFrameTime leaves the extractor on the
     * window's key frame, and the flush drops frames of the previous window still in the codec. A
     * target of 0 only stops further input.
     */
    public void seekTo(long targetTimeUs) {
        if (targetTimeUs == 0) {
            inputEnded = true;
            return;
        }
        inputEnded = false;
        this.targetTimeUs = targetTimeUs;
        keyFrameTimeUs=findKeyFrameTime(targetTimeUs);
        mediaCodec.flush();
    }

    // Steps back in 0.5 s increments until a sync sample before the target is found
    private long findKeyFrameTime(long targetTimeUs) {
        // Example: target 3,000,000 with sync samples at 0 and 2,000,000; the search starts at
        // 2,500,000 and lands on 2,000,000, which is before the target, so 2,000,000 is returned.
        long keyFrameTime=targetTimeUs-500000;
        if (keyFrameTime <=0) {
            keyFrameTime=0;
        }
        mediaExtractor.seekTo(keyFrameTime,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        long findTime=mediaExtractor.getSampleTime();
        // If the sync sample found is not before the target, the search steps back another 0.5 s;
        // at time 0, whatever was found is returned.
        if (targetTimeUs<=findTime) {
            if (keyFrameTime!=0) {
                return findKeyFrameTime(keyFrameTime);
            }
        }
        return findTime;
    }

    private void requestPause() {
        lock.lock();
        pauseRequested = true;
        lock.unlock();
    }

    private void performSeek() {
        lock.lock();
        // Parks the decode thread once while a pause is requested, until requestResume signals it,
        // as resume and stop do.
        if (pauseRequested) {
            try {
                condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (seekRequested) {
            inputEnded = false;
            mediaExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            keyFrameTimeUs=mediaExtractor.getSampleTime();
            targetTimeUs=startTimeUs;
            mediaCodec.flush();
            seekRequested = false;
            condition.signal();
        }
        lock.unlock();
    }

    private void requestResume() {
        lock.lock();
        pauseRequested = false;
        condition.signal();
        lock.unlock();
    }

    public void findLastSyncSample() {
        // Keeps the time of the first sync sample at or after 0, the lower bound for stepping
        // back.
        mediaExtractor.seekTo(0L, MediaExtractor.SEEK_TO_NEXT_SYNC);
        lastSyncTimeUs=mediaExtractor.getSampleTime();
    }

    public void fetchInputBuffers() {
        // Called on the decode thread after mediaCodec.start, since getInputBuffers needs a
        // started codec.
        inputBuffers = mediaCodec.getInputBuffers();
    }

    private void feedInput() {
        if (inputEnded) {
            return;
        }
        final int TIMEOUT_US = 12000;
        int inputBufIndex = mediaCodec.dequeueInputBuffer(TIMEOUT_US);
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = inputBuffers[inputBufIndex];
            ((Buffer) inputBuf).clear();
            int chunkSize = mediaExtractor.readSampleData(inputBuf, 0);
            long presentationTimeUs = mediaExtractor.getSampleTime();
            if (chunkSize >= 0) {
                int sampleFlags = mediaExtractor.getSampleFlags();
                mediaCodec.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, sampleFlags);
            } else if (chunkSize == -1) {
                mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Logger.log("LfMedia", "Input video finish.");
            } else if (inputEnded) {
                mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Logger.log("LfMedia", "Input video finish.");
            }
            // A false result from advance() once the end-of-stream buffer is queued means the
            // window has run out of input. drainOutput then moves on when the end-of-stream frame
            // comes out.
            inputEnded = !mediaExtractor.advance() && chunkSize < 0;
        }
    }

    private void drainOutput() {
        final int TIMEOUT_US = 12000;
        // Drains until nothing is ready within 12 ms; other negative results, such as format or
        // buffer changes, just loop again.
        while (true) {
            int outputBufIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (outputBufIndex >= 0) {
                boolean configFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (configFrame) {
                    mediaCodec.releaseOutputBuffer(outputBufIndex, false);
                    continue;
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

                    mediaCodec.releaseOutputBuffer(outputBufIndex, false);
                    if (listener != null) {
                        listener.onVideoGopEnd();
                    }
                    // Input ran out before the target was reached, so the previous window, ending
                    // at this key frame, comes next, unless this window starts at the first sync
                    // sample.
                    if (keyFrameTimeUs > lastSyncTimeUs) {
                        seekTo(keyFrameTimeUs);
                    } else {
                        // Clearing running ends the thread's loop, after which it releases the
                        // codec and extractor.
                        running = false;
                        break;
                    }
                } else {
                    boolean doRender = (bufferInfo.size != 0);
                    long sampleTime = bufferInfo.presentationTimeUs;
                    mediaCodec.releaseOutputBuffer(outputBufIndex, doRender);
                    boolean validFrame = (mediaCodec != null && listener != null && doRender);
                    if (validFrame) {
                        // A window's own key frame is skipped because the next, earlier window
                        // reports it as its target; a frame at time 0 is always reported. Example:
                        // duration 10,000,000 and sampleTime 3,000,000 give 7,000,000.
                        if (sampleTime == 0 || sampleTime != keyFrameTimeUs) {
                            long time = durationUs - sampleTime;
                            listener.onVideoDecode(time);
                        }
                    }
                    // Frames past the target that are still in flight are dropped by the flush
                    // inside seekTo.
                    boolean isGopEnd = (sampleTime >= targetTimeUs);
                    if (isGopEnd) {
                        if (listener != null) {
                            listener.onVideoGopEnd();
                        }
                        if (keyFrameTimeUs > lastSyncTimeUs) {
                            // The next window targets this window's key frame; seekTo flushes the
                            // codec while this loop keeps dequeuing.
                            seekTo(keyFrameTimeUs);
                        } else {
                            running = false;
                            break;
                        }
                    }
                }
            } else if (MediaCodec.INFO_TRY_AGAIN_LATER == outputBufIndex) {
            // Try-again-later returns control to the run loop so performSeek can honor a pause.
            break;
            }
        }
    }

    private class ReverseDecodeThread extends Thread {
        @Override
        public void run() {
            // running is first set on this thread, so pause, resume and stop do nothing until the
            // thread has begun.
            running = true;
            mediaCodec.start();
            findLastSyncSample();
            fetchInputBuffers();
            // One sample is fed and any ready output drained before the first window is set up.
            feedInput();
            drainOutput();
            // The first window ends at the duration, so the stream's last frames are played first.
            seekTo(durationUs);
            while (running) {
                performSeek();
                feedInput();
                drainOutput();
            }
            // Runs after the loop ends, either because a window reached the first sync sample or
            // because of stop, and then tells the listener playback is over.
            releaseResources();
            if (listener != null) {
                listener.onVideoFinish();
            }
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
        /**
         * Receives the mirrored time, durationUs minus the frame's presentation time.
         */
        void onVideoDecode(long time);
        /**
         * Fires once per window, at its target frame or at end of stream.
         */
        void onVideoGopEnd();
        void onVideoFinish();
    }
}
