/*
 * Runs a MediaCodec audio encoder on two threads joined by an unbounded queue. enqueueInput cuts
 * each input into pieces no larger than the format's max input size and queues them. InputThread
 * takes each piece and copies it into a free codec input buffer, while OutputThread drains encoded
 * output, hands each frame to the listener and, on the end-of-stream buffer, reports the finish,
 * then stops and releases the codec. Calls go construct, setEncodeListener, start, enqueueInput as
 * often as needed, then finish, which blocks until both threads end. Both threads end only once a
 * piece carrying BUFFER_FLAG_END_OF_STREAM has passed through the codec, and the released codec
 * cannot be started again.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.shortvideo.sample.EncodedData;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(18)
public class AudioEncoder {

    /**
     * Shared by both worker threads; OutputThread stops and releases it after the end-of-stream
     * output.
     */
    private MediaCodec codec;
    private InputThread inputThread;
    private OutputThread outputThread;

    /**
     * Largest piece, in bytes, handed to one codec input buffer; it must be positive, because
     * enqueueInput subtracts it from the remaining size each round.
     */
    private int maxInputSize;
    /**
     * Unbounded, so put in enqueueInput never waits for space and the producer can run ahead of
     * the codec without limit.
     */
    private LinkedBlockingQueue<EncodedData> inputQueue;

    public AudioEncoder(MediaCodec mediaCodec, MediaFormat format) {
        codec = mediaCodec;
        inputQueue = new LinkedBlockingQueue<>();
        inputThread = new InputThread(codec, inputQueue);
        outputThread = new OutputThread(codec);

        // The format must carry KEY_MAX_INPUT_SIZE.
        maxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
    }

    /**
     * The codec must be started before either thread asks it for buffers.
     */
    public void start() {
        codec.start();
        inputThread.start();
        outputThread.start();
    }

    public void setEncodeListener(EncodeListener listener) {
        // Frames drained while no listener is set are released unseen, so set this before start.
        outputThread.setListener(listener);
    }

    /**
     * The flag is handed unchanged to onEncodeFinished. The joins return only after an
     * end-of-stream piece was queued through enqueueInput, since neither thread leaves its loop
     * otherwise. An interrupt during a join only prints the trace and moves on.
     */
    public void finish(boolean endOfStream) {
        outputThread.setEndOfStream(endOfStream);
        try {
            inputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.log("AudioEncoder", "InputThread joined.");
        try {
            outputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Logger.log("AudioEncoder", "OutputThread joined.");
    }

    /**
     * Input larger than maxInputSize is split into pieces sharing one timestamp and flags, with
     * the end-of-stream flag kept only on the last piece, e.g.
     * 10000 bytes with max 4096 gives 4096, 4096 and 1808. The do-while still queues a zero-length
     * buffer, so an empty EOS buffer reaches the codec.
     */
    public void enqueueInput(ByteBuffer audioData, MediaCodec.BufferInfo info) {
        int size = info.size;
        int offSet = info.offset;
        do {
            int bufSize = size;
            if (size > maxInputSize) {
                Logger.log("AudioEncoder", "Max min buffer size reached.");
                bufSize = maxInputSize;
            }
            MediaCodec.BufferInfo inputInfo = new MediaCodec.BufferInfo();
            inputInfo.set(offSet, bufSize, info.presentationTimeUs, size > bufSize
                    ? info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM : info.flags);
            EncodedData audioBuf = MediaUtils.toEncodedFrame(audioData, inputInfo);
            try {
                inputQueue.put(audioBuf);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The offset moves through the same source buffer, so each piece is its own window of
            // audioData under the one presentation time.
            offSet += bufSize;
            size -= bufSize;
        } while (size > 0);
    }

    private static class InputThread extends Thread {

        private MediaCodec codec;
        private LinkedBlockingQueue<EncodedData> inputQueue;

        InputThread(MediaCodec codec, LinkedBlockingQueue<EncodedData> queue) {
            this.codec = codec;
            this.inputQueue = queue;
        }

        @Override
        public void run() {
            // Legacy buffer array, indexed by the value dequeueInputBuffer returns.
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            while (true) {
                // Waits up to 12000 microseconds; a negative result means no free buffer yet, and
                // the loop simply asks again.
                int inputIndex = codec.dequeueInputBuffer(12000);
                if (inputIndex >= 0) {
                    EncodedData audioData = null;
                    try {
                        // Blocks while holding the dequeued input buffer until a piece arrives; an
                        // interrupt leaves audioData null, which ends input with an empty
                        // end-of-stream buffer below.
                        audioData = inputQueue.take();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (audioData == null) {
                        Logger.log("AudioEncoder", "encode input audioData is null.");
                        codec.queueInputBuffer(inputIndex, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        break;
                    } else {
                        MediaCodec.BufferInfo inputInfo = audioData.info;
                        // The duplicate has its own position and limit over the same bytes, so
                        // setting the window below leaves the queued buffer's markers untouched.
                        ByteBuffer audio = audioData.buffer.duplicate();
                        ByteBuffer inputBuffer = inputBuffers[inputIndex];
                        inputBuffer.clear();
                        audio.position(inputInfo.offset);
                        audio.limit(inputInfo.offset + inputInfo.size);
                        // Copying starts at 0, which is why the buffer is queued with offset 0
                        // rather than the piece's offset.
                        inputBuffer.position(0);
                        inputBuffer.put(audio);
                        codec.queueInputBuffer(inputIndex, 0, inputInfo.size, inputInfo.presentationTimeUs, inputInfo.flags);
                        // Only the last piece of a split keeps this flag, so the thread stops
                        // after the final piece of end-of-stream input.
                        if ((audioData.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.log("AudioEncoder", "encode input eos.");
                            break;
                        }
                    }
                }
            }
        }
    }

    private static class OutputThread extends Thread {

        private MediaCodec codec;
        /**
         * Reused for every dequeue; the listener receives this same object and must copy any field
         * it keeps past the call.
         */
        private MediaCodec.BufferInfo bufferInfo;
        private EncodeListener listener;
        /**
         * Volatile because finish writes it from the caller's thread while this thread reads it at
         * end of stream.
         */
        private volatile boolean endOfStream;

        OutputThread(MediaCodec codec) {
            this.codec = codec;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        void setEndOfStream(boolean endOfStream) {
            this.endOfStream = endOfStream;
        }

        void setListener(EncodeListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            while (true) {
                // Same 12000-microsecond wait as input; other negative results, such as a timeout,
                // just loop.
                int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
                if (outputIndex >= 0) {
                    // Codec-config output is handed back without reaching the listener, so only
                    // encoded frames are passed on.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outputIndex, false);
                        continue;
                    }
                    ByteBuffer outputBuffer = outputBuffers[outputIndex];
                    if (listener != null) {
                        // The buffer is valid only until the release below, so the listener must
                        // consume or copy it during the call.
                        listener.onAudioEncode(outputBuffer, bufferInfo);
                    }
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (listener != null) {
                            listener.onEncodeFinished(endOfStream);
                        }
                        // Stopping and releasing here, on this thread, is what makes the encoder
                        // single-use.
                        codec.stop();
                        codec.release();
                        Logger.log("AudioEncoder", "encode output eos.");
                        break;
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // After this notice the old array is stale, so later indices are looked up in
                    // the new one.
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = codec.getOutputFormat();
                    if (listener != null) {
                        listener.onAudioFormatChange(newFormat);
                    }
                }
            }
        }
    }
}
