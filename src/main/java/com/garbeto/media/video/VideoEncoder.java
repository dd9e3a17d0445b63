/*
 * Encodes raw RGBA frames with a MediaCodec that takes input through its ByteBuffers. encodeFrame
 * runs on the producer's thread; it stamps each kept frame with the provider's pts and queues it.
 * An input thread converts queued frames into the codec's YUV layout in native code and fills the
 * codec's input buffers. An output thread passes encoded buffers and format changes to the
 * listener. The encode size is the configured size after MediaUtils.alignTo16. Both threads leave
 * their loops once stop sets the flag, and the one that ends last stops and releases the codec.
 */
package com.garbeto.media.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.encoder.ColorFormatUtils;
import com.garbeto.media.jni.LFGlJni;
import com.garbeto.media.shortvideo.IPtsProvider;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

@TargetApi(18)
public class VideoEncoder {
    private MediaCodec codec;

    private ColorFormatUtils.CodecParams params;

    private VideoConfig config;
    private IPtsProvider ptsProvider;
    private boolean stopped;
    private boolean paused;
    /**
     * Cleared by start and never set again here, so start succeeds only once per instance.
     */
    private boolean ready = true;

    private InputThread inputThread;
    private OutputThread outputThread;
    private OnVideoEncodeListener listener;

    private BlockingDeque<InputFrame> frameQueue;

    /**
     * Above 1, encodeFrame keeps one frame in every (int)dropRatio. For example, 3 keeps counts 3,
     * 6 and 9.
     */
    private float dropRatio = 1f;

    private int frameCounter = 0;

    private long lastTimestamp = -1L;

    private int width, height;

    public VideoEncoder(VideoConfig config, float dropRatio) {
        this.config = config;
        // Holds at most 25 frames. encodeFrame uses offer(), which drops the frame when the queue
        // is full.
        frameQueue = new LinkedBlockingDeque<>(25);
        inputThread = new InputThread();
        outputThread = new OutputThread();
        this.dropRatio = dropRatio;
        width = MediaUtils.alignTo16(config.width);
        height = MediaUtils.alignTo16(config.height);
    }

    public void setListener(OnVideoEncodeListener listener) {
        this.listener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized boolean start() {
        if(!ready) {
            return false;
        }
        try {
            ready = false;
            stopped = false;
            params = new ColorFormatUtils.CodecParams();
            codec = ColorFormatUtils.createEncoder(config, params);
            codec.start();
            inputThread.start();
            outputThread.start();
            return true;
        } catch (Exception ex) {
            if (codec != null) {
                codec.release();
            }
            throw (RuntimeException)ex;
        }
    }

    public void encodeFrame(byte[] data, int width, int height) {
        // Frames are ignored before start, after the codec is released, while paused, or when they
        // have no data or a width or height of 0 or less.
        if (codec == null || data == null || paused || width <= 0 || height <= 0) {
            return;
        }
        if(dropRatio > 1){
            frameCounter++;
            if(frameCounter%((int)dropRatio) != 0){
                return;
            }
        }
        InputFrame frame = new InputFrame();
        frame.data = data;
        // The pts is taken when the frame is queued, so time the frame spends in the queue does
        // not shift its timestamp.
        frame.pts = ptsProvider.getPts();
        frame.width = width;
        frame.height = height;
        frameQueue.offer(frame);
    }

    public synchronized void stop() {
        stopped = true;
        // The interrupt wakes the input thread if it is blocked in take(), so it sees stopped and
        // leaves its loop.
        inputThread.interrupt();
        lastTimestamp = -1L;
        frameCounter = 0;
    }

    // The codec is released only once both worker threads have finished.
    private synchronized void releaseCodec(){
        if (codec != null) {
            // Each worker thread calls this as it ends; only the second caller finds both finished
            // and releases the codec, so the codec is never released while the other thread still
            // uses it.
            if(inputThread.isFinished() && outputThread.isFinished()) {
                codec.stop();
                codec.release();
                codec = null;
            }
        }
    }

    private class InputFrame {
        public byte[] data;
        public long pts;
        public int width;
        public int height;
    }

    private class InputThread extends Thread {
        private volatile boolean finished;

        @Override
        public void run() {
            // The buffer array is fetched once; each loop indexes it with the slot that
            // dequeueInputBuffer returns.
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            while(!stopped) {
                int index;
                try {
                    InputFrame frame = frameQueue.take();
                    if (frame != null) {
                        byte[] data = convertFrame(frame.data, params.colorFormat, frame.width, frame.height);

                        // Waits up to 12 ms per try and keeps retrying until the codec frees an
                        // input slot, holding the converted frame meanwhile.
                        do {
                            index = codec.dequeueInputBuffer(12000);
                        } while (index < 0);

                        // data is null when the frame cannot be converted; an empty buffer is then
                        // queued so the codec gets its input buffer back.
                        if (data != null) {
                            ByteBuffer buffer = inputBuffers[index];
                            buffer.clear();
                            buffer.put(data, 0, data.length);
                            codec.queueInputBuffer(index, 0, data.length, frame.pts, 0);
                        } else {
                            codec.queueInputBuffer(index, 0, 0, frame.pts, 0);
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt that stop sends lands here; the loop then checks stopped and
                    // exits.
                    Logger.error("BufferRecorder", "stop:" + Log.getStackTraceString(e));
                }
            }
            setFinished(true);
            releaseCodec();
        }

        private synchronized void setFinished(boolean finished){
            this.finished = finished;
        }


        public synchronized boolean isFinished() {
            return finished;
        }
    }

    private class OutputThread extends Thread {
        private MediaCodec.BufferInfo bufferInfo;
        private volatile boolean finished;

        @Override
        public void run() {
            int index;
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            ByteBuffer buffer;
            bufferInfo = new MediaCodec.BufferInfo();

            while (!stopped) {
                index = codec.dequeueOutputBuffer(bufferInfo, 12000);
                if (index >= 0) {
                    // Codec-config buffers get size 0, so they are released without being passed
                    // to the listener.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }
                    buffer = outputBuffers[index];
                    if (bufferInfo.size != 0) {
                        if(listener != null) {
                            listener.onVideoEncode(buffer, bufferInfo);
                        }
                    }
                    codec.releaseOutputBuffer(index, false);

                    // An end-of-stream buffer also ends the loop, even if stopped is still false.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logger.info("LfMedia", "Video end signal arrive");
                        break;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The codec replaced its output buffers, so the array must be fetched again
                    // before the next index is used.
                    outputBuffers = codec.getOutputBuffers();
                } else if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat videoFormat = codec.getOutputFormat();
                    if(listener != null) {
                        listener.onVideoFormatChange(videoFormat);
                    }
                }
            }
            setFinished(true);
            releaseCodec();
        }

        private synchronized void setFinished(boolean finished){
            this.finished = finished;
        }


        public synchronized boolean isFinished() {
            return finished;
        }
    }

    private byte[] convertFrame(byte[] frame, int colorFormat, int width, int height) {
        byte[] rstByte;
        // Only planar and semi-planar YUV420 are converted; with any other colour format this
        // returns null for every frame.
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                // Both the frame's own size and the aligned encoder size are passed, so frames
                // whose size differs from the configured one still fit the codec's layout.
                rstByte = LFGlJni.convertRGBA2I420(frame, width, height, this.width, this.height, false, Surface.ROTATION_0);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                rstByte = LFGlJni.convertRGBA2NV12(frame, width, height, this.width, this.height, false, Surface.ROTATION_0);
                break;
            default:
                rstByte = null;
        }
        return rstByte;
    }

    public void setPtsProvider(IPtsProvider ptsProvider) {
        this.ptsProvider = ptsProvider;
    }
}
