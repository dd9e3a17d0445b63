/*
 * Encodes audio through a MediaCodec on two threads. enqueueData splits each input into chunks no
 * larger than the encoder's max input size and puts them on an unbounded blocking queue. The input
 * thread moves chunks into codec input buffers, and the output thread hands each encoded buffer to
 * the EncodeListener and reports end of stream. start runs the codec and both threads. stop
 * interrupts the input thread so it queues end of stream, waits for both threads to finish, then
 * stops and releases the codec.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.shortvideo.sample.EncodedData;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes queued audio data with the given encoder.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioSpeedEncoder {
    private LinkedBlockingQueue<EncodedData> inputQueue;
    private int maxInputSize;

    private MediaCodec encoder;

    /**
     * Guarded by the synchronized start and stop, so each of their bodies runs once per
     * transition.
     */
    private boolean running;

    private OutputThread outputThread;
    private InputThread inputThread;

    public AudioSpeedEncoder(MediaCodec encoder, MediaFormat outputFormat) {
        this.encoder = encoder;

        inputQueue = new LinkedBlockingQueue<>();

        inputThread = new InputThread(encoder, inputQueue);
        outputThread = new OutputThread(encoder);

        // Read from the output format, which must contain this key; it caps the size of every
        // chunk that enqueueData creates.
        maxInputSize = outputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
    }

    public synchronized void start() {
        if (running) {
            return;
        }

        // The codec starts before the threads, since both of them call it at once.
        encoder.start();
        inputThread.start();
        outputThread.start();

        running = true;
    }

    /**
     * The listener is stored in the output thread and called from it; set it before start so the
     * first buffers are delivered.
     */
    public void setEncodeListener(EncodeListener listener) {
        outputThread.setEncodeListener(listener);
    }

    public void setWaitDataListener(WaitDataListener waitDataListener) {
        outputThread.setWaitDataListener(waitDataListener);
    }

    public synchronized void stop(boolean endOfInput) {
        if (!running) {
            return;
        }

        // Interrupting makes the pending or next take() throw, so the input thread sends an empty
        // end-of-stream buffer; chunks still in the queue are not encoded. endOfInput is passed on
        // to onEncodeFinished.
        inputThread.interrupt();
        outputThread.setEndOfStream(endOfInput);
        try {
            inputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.debug("AudioEncode", "InputThread joined.");
        try {
            // This returns only once the codec emits its end-of-stream buffer, so all encoded
            // output has been delivered before the codec is stopped.
            outputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.debug("AudioEncode", "OutputThread joined.");

        encoder.stop();
        encoder.release();

        running = false;
    }

    public void enqueueData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        // Input is split into chunks of at most maxInputSize that share pts and flags, except that
        // only the last chunk keeps the end-of-stream flag. With size
        // 10000 and max 4096, the chunks are 4096, 4096 and 1808. A zero size still yields one
        // empty chunk.
        int offset = bi.offset;
        int remain = bi.size;
        do {
            int size = remain;
            if (size > maxInputSize) {
                Logger.debug("AudioEncode", "Max min buffer size reached.");
                size = maxInputSize;
            }

            MediaCodec.BufferInfo chunked = new MediaCodec.BufferInfo();
            chunked.set(offset, size, bi.presentationTimeUs,
                    remain > size ? bi.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM : bi.flags);

            EncodedData encodedData = MediaUtils.toEncodedFrame(bb, chunked);
            try {
                // The queue is unbounded, so put does not block on capacity; if it is interrupted,
                // the exception is printed and that chunk is dropped.
                inputQueue.put(encodedData);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            offset += size;
            remain -= size;
        } while (remain > 0);
    }

    private static class InputThread extends Thread {
        private MediaCodec encoder;
        private LinkedBlockingQueue<EncodedData> inputQueue;

        InputThread(MediaCodec encoder, LinkedBlockingQueue<EncodedData> inputQueue) {
            this.encoder = encoder;
            this.inputQueue = inputQueue;
        }

        @Override
        public void run() {
            ByteBuffer[] buffers = encoder.getInputBuffers();
            while (true) {
                // Waits up to 12 ms for a free input buffer and retries on timeout. The buffer is
                // claimed before data is taken, so it stays held while take() blocks.
                int index = encoder.dequeueInputBuffer(12000L);
                if (index < 0) {
                    continue;
                }
                EncodedData data = null;
                try {
                    data = inputQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (data == null) {
                    // Interrupted: signal end of stream to the encoder.
                    encoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    break;
                } else {
                    MediaCodec.BufferInfo bufferInfo = data.info;
                    ByteBuffer dup = data.buffer;
                    // Duplicating leaves the shared buffer's position and limit untouched. The
                    // window from offset to offset+size is copied to the start of the codec
                    // buffer, hence offset 0 in queueInputBuffer.
                    dup = dup.duplicate();
                    buffers[index].clear();
                    dup.position(bufferInfo.offset);
                    dup.limit(bufferInfo.offset + bufferInfo.size);
                    buffers[index].position(0);
                    buffers[index].put(dup);
                    encoder.queueInputBuffer(index, 0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    // A chunk that carries end of stream ends the thread without waiting for an
                    // interrupt.
                    if ((data.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }
    }

    private class OutputThread extends Thread {
        private MediaCodec encoder;
        private EncodeListener listener;
        private MediaCodec.BufferInfo bufferInfo;
        private volatile boolean endOfStream;
        private WaitDataListener waitDataListener;

        OutputThread(MediaCodec encoder) {
            this.encoder = encoder;
            this.bufferInfo = new MediaCodec.BufferInfo();
        }

        void setEndOfStream(boolean eos) {
            this.endOfStream = eos;
        }

        void setEncodeListener(EncodeListener listener) {
            this.listener = listener;
        }

        void setWaitDataListener(WaitDataListener waitDataListener) {
            this.waitDataListener = waitDataListener;
        }

        @Override
        public void run() {
            ByteBuffer[] buffers = encoder.getOutputBuffers();
            while (true) {
                // bufferInfo is one reused instance, refilled by each dequeue, which waits up to
                // 12 ms.
                int index = encoder.dequeueOutputBuffer(bufferInfo, 12000L);
                if (index >= 0) {
                    // Codec config buffers are returned to the codec without reaching the
                    // listener.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        encoder.releaseOutputBuffer(index, false);
                        continue;
                    }
                    ByteBuffer encodedData = buffers[index];
                    if (listener != null) {
                        // The buffer goes back to the codec right after this call, so its contents
                        // are valid only during the callback.
                        listener.onAudioEncode(encodedData, bufferInfo);
                    }
                    encoder.releaseOutputBuffer(index, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (listener != null) {
                            listener.onEncodeFinished(endOfStream);
                        }
                        break;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached output array is replaced when the codec reports a new set; other
                    // negative codes, such as a format change, just loop.
                    buffers = encoder.getOutputBuffers();
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && waitDataListener != null) {
                    // Called each time a 12 ms wait yields no output.
                    waitDataListener.onWaitingData();
                }
            }
        }
    }

    public interface WaitDataListener {
        void onWaitingData();
    }
}
