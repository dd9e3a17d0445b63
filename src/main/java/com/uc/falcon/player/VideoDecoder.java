/*
 * Decodes the selected video track of a MediaExtractor with a MediaCodec on its own thread, and
 * reports each rendered frame and the end of stream to a DecodeListener. start primes the
 * extractor and codec and launches the decode thread. That thread loops processSeek, feedInput and
 * drainOutput until stop clears running, then wakes any seek waiters and releases the codec and
 * extractor. Seeks from other threads are handed over through seekPending and seekTimeUs under the
 * shared lock and condition. The thread is created once in the constructor, and a Thread can only
 * be started once, so a decoder can be started only once.
 */
package com.uc.falcon.player;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A queued decoder for video.
 */

@TargetApi(18)
public class VideoDecoder {

    /**
     * Codec and saved state.
     */
    private MediaCodec codec;
    private MediaExtractor extractor;
    private DecodeThread thread;

    // Info of decoded frame
    private MediaCodec.BufferInfo bufferInfo;

    /**
     * Fetched after codec.start; feedInput indexes it with the index returned by
     * dequeueInputBuffer.
     */
    private ByteBuffer[] inputBuffers;

    /**
     * Volatile because caller threads write these flags and the decode loop reads them, and the
     * other way round.
     */
    private volatile boolean running;
    private volatile boolean inputEnded;
    private volatile boolean outputPaused;

    /**
     * Set by seekTo when output is not paused; processSeek applies it on the decode thread and
     * clears it before signalling the waiting caller.
     */
    private volatile boolean seekPending;
    private long seekTimeUs;

    private volatile boolean awaitingSeekFrame = false;

    private DecodeListener listener;

    /**
     * The lock and signal for waiting output-unit.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * One condition serves the seek hand-off, output release and thread exit, so signal wakes a
     * single waiter while the thread's exit uses signalAll.
     */
    private Condition condition = lock.newCondition();

    /**
     * Decoder listener.
     */
    public interface DecodeListener {
        /**
         * info is the decoder's single reused BufferInfo, overwritten by the next dequeue, so a
         * listener that keeps it must copy its fields.
         */
        public void onFrameAvailable(MediaCodec.BufferInfo info);
        public void onDecodeFinished(boolean success);
    }

    /**
     * Create a decoder of a MediaExtractor and a MediaCodec.
     */
    VideoDecoder(MediaExtractor extractor, MediaCodec codec) {
        this.extractor = extractor;
        this.codec = codec;
        this.bufferInfo = new MediaCodec.BufferInfo();
        this.thread = new DecodeThread();
    }

    /**
     * Set a listener as callback for each decoded frame.
     */
    public void setListener(DecodeListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (running) return;

        // Rewinds to the first sync sample so decoding starts from the beginning of the stream.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        // running must be true before the thread starts, or its loop would exit at once and
        // release the codec.
        running = true;
        inputEnded = false;

        codec.start();
        // Input buffers can only be fetched from a started codec.
        inputBuffers = codec.getInputBuffers();

        thread.start();
    }

    public synchronized void resume() {
        if (!running) return;
        if (!outputPaused) return;

        // Clears outputPaused and signals the condition, so a decode thread blocked in processSeek
        // goes on.
        releaseOutput();
    }

    public synchronized void stop() {
        Log.d("MagicVideoNormalDecoder", "Stop");
        if (!running) return;

        // Releasing paused output first keeps the decode thread from staying blocked in
        // processSeek, so its loop can see running turn false.
        resume();
        running = false;

        try {
            // Joining from the decode thread itself would wait forever, so a stop called from a
            // listener callback returns without joining.
            if (Thread.currentThread() != thread)
                thread.join();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With output paused, the seek runs here on the caller's thread. Otherwise the decode thread
     * applies it, and the caller blocks until processSeek signals or the decode thread ends.
     */
    public void seekTo(long ms) {
        lock.lock();
        if (outputPaused) {
            inputEnded = false;
            extractor.seekTo(ms, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
        } else {
            seekPending = true;
            seekTimeUs = ms;
            try {
                // The wait also ends when running turns false, because the decode thread signals
                // all waiters on exit even if the seek was never applied.
                while (seekPending && running)
                    condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        lock.unlock();
    }

    /**
     * Seeks at once on the caller's thread, without the hand-off that seekTo uses.
     */
    public void seekImmediately(long ms) {
        inputEnded = false;
        extractor.seekTo(ms, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
    }

    private void processSeek() {
        lock.lock();
        // While output is paused, the decode thread blocks here until releaseOutput signals, so no
        // input is fed and no frame is drained.
        if (!awaitingSeekFrame && outputPaused) {
            try {
                condition.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (seekPending) {
            inputEnded = false;
            extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // Flushing drops input and output already inside the codec, so later frames come from
            // the new position; inputEnded is reset so feeding resumes after an earlier end of
            // stream.
            codec.flush();
            seekPending = false;
            condition.signal();
        }
        lock.unlock();
    }

    private void releaseOutput() {
        lock.lock();
        outputPaused = false;
        condition.signal();
        lock.unlock();
    }

    private void feedInput() {
        if (!inputEnded) {
            // Waits up to 12000 microseconds for a free input buffer; a negative index means none
            // was ready, and the next pass tries again.
            int inputIndex = codec.dequeueInputBuffer(12000);
            if (inputIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputIndex];
                buffer.clear();

                int size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();

                if (size >= 0) {
                    // Negative flag values are passed on as 0.
                    int flag = extractor.getSampleFlags() > 0 ? extractor.getSampleFlags() : 0;
                    codec.queueInputBuffer(inputIndex, 0, size, time, flag);
                    extractor.advance();
                }

                // When no sample is left to read, end of stream is queued so the codec can
                // drain its remaining frames.
                inputEnded = size < 0;
                if (inputEnded) {
                    codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Log.d("MagicVideoNormalDecoder", "Input video finish.");
                }
            }
        }
    }


    private void drainOutput() {
        // Negative statuses, such as a timeout or a format or buffer change, are not handled and
        // just end this pass.
        int status = codec.dequeueOutputBuffer(bufferInfo, 12000);
        if (status >= 0) {
            // Codec config buffers carry no picture and are released without rendering.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codec.releaseOutputBuffer(status, false);

            } else {
                // Only buffers that hold data are rendered; an empty buffer, such as one carrying
                // only end of stream, is released without rendering.
                boolean render = bufferInfo.size != 0;
                codec.releaseOutputBuffer(status, render);

                if (render) {
                    if (awaitingSeekFrame) {
                        // Frames before the seek target are skipped, so the listener's first frame
                        // after a seek is at or after seekTimeUs.
                        if (bufferInfo.presentationTimeUs >= seekTimeUs) {
                            awaitingSeekFrame = false;
                            if (listener != null)
                                listener.onFrameAvailable(bufferInfo);
                        }
                    } else if (listener != null) {
                        listener.onFrameAvailable(bufferInfo);
                    }
                }

                // End of stream does not stop the thread; the loop keeps running until stop is
                // called.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.d("MagicVideoNormalDecoder", "Decode finish.");
                    if (listener != null)
                        listener.onDecodeFinished(false);
                }
            }
        }
    }

    private void releaseResources() {
        Log.d("MagicVideoNormalDecoder", "Release mediacodec.");
        // Runs on the decode thread after its loop, so no dequeue call can reach the codec after
        // it is stopped.
        codec.stop();
        codec.release();

        Log.d("MagicVideoNormalDecoder", "Release MediaExtractor.");
        extractor.release();
    }

    /**
     * Decode thread.
     */
    private class DecodeThread extends Thread {

        @Override
        public void run() {
            while (running) {
                processSeek();
                feedInput();
                drainOutput();
            }

            lock.lock();
            // Wakes every caller still waiting in seekTo, so none stays blocked after the thread
            // ends.
            condition.signalAll();
            lock.unlock();

            releaseResources();
        }
    }
}
