/*
 * Encodes video frames with a caller-supplied MediaCodec, taking input either from a Surface or as
 * RGBA frames that encodeFrame converts and queues. startEncoding starts the codec and an
 * OutputDrainThread that forwards encoded buffers and format changes to an EncoderListener.
 * stopEncoding sends end of stream, waits for that thread to see it, then stops and releases the
 * codec. setColorFormat and setSize must be called before encodeFrame, and the codec must already
 * be configured.
 */
package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.jni.LFGlJni;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Mp4VideoEncoder {

    private OutputDrainThread outputThread;

    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;

    private int colorFormat;
    private int width;
    private int height;
    /**
     * Chooses how end of stream is signalled: through the Surface when false, through a flagged
     * input buffer when true.
     */
    private boolean fillsInputBuffers;

    public Mp4VideoEncoder(MediaCodec codec) {
        this.codec = codec;

        outputThread = new OutputDrainThread(codec);
    }

    /**
     * MediaCodec allows createInputSurface only after configure and before start, for use with
     * startEncoding(false).
     */
    public Surface getInputSurface() {
        return codec.createInputSurface();
    }

    public void setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setListener(EncoderListener listener) {
        outputThread.setListener(listener);
    }

    /**
     * codec.start comes before the drain thread starts, because getOutputBuffers and
     * getInputBuffers need a started codec.
     */
    public void startEncoding(boolean fillsInputBuffers) {
        codec.start();
        outputThread.start();
        this.fillsInputBuffers = fillsInputBuffers;
        if (fillsInputBuffers) {
            inputBuffers = codec.getInputBuffers();
        }
    }

    /**
     * The cancel flag is set before end of stream so that onEncodeFinished reports it. join blocks
     * until the codec emits its end-of-stream buffer, and only then is the codec stopped and
     * released, so the drain thread never touches a released codec.
     */
    public void stopEncoding(boolean cancelled) {
        outputThread.setCancelled(cancelled);
        if (!fillsInputBuffers) {
            codec.signalEndOfInputStream();
        } else {
            sendEndOfStream();
        }

        try {
            outputThread.join();
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }

        codec.stop();
        codec.release();
    }

    private void sendEndOfStream() {
        int index;
        while (true) {
            // Retries a 12000 µs dequeue without limit, blocking until the codec frees an input
            // buffer.
            index = codec.dequeueInputBuffer(12000);
            if (index >= 0) {
                break;
            }
        }

        // A single zero byte carries the end-of-stream flag.
        byte[] raw = new byte[1];
        ByteBuffer buffer = inputBuffers[index];
        buffer.clear();
        buffer.put(raw, 0, raw.length);
        codec.queueInputBuffer(index, 0, raw.length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    public void encodeFrame(byte[] frameBuffer, long timeMs, int frameWidth, int frameHeight) {
        // Example: with COLOR_FormatYUV420SemiPlanar, the RGBA frame goes through convertRGBA2NV12
        // and is scaled to width by height; an unsupported format yields null.
        byte[] input = convertFrame(frameBuffer, colorFormat, frameWidth, frameHeight, width, height);
        int index;
        while (true) {
            index = codec.dequeueInputBuffer(12000);
            if (index >= 0) {
                break;
            }
        }

        if (input != null) {
            ByteBuffer buffer = inputBuffers[index];
            buffer.clear();
            buffer.put(input, 0, input.length);
            codec.queueInputBuffer(index, 0, input.length, timeMs, 0);
        } else {
            Log.e("Mp4VideoEncoder", "transcode convert frame buffer return null!");
            codec.queueInputBuffer(index, 0, 0, timeMs, 0);
        }
    }

    private static byte[] convertFrame(byte[] input, int colorFormat, int width, int height, int targetWidth, int targetHeight) {
        byte[] output;
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                output = LFGlJni.convertRGBA2I420(input, width, height, targetWidth, targetHeight, false, 0);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                output = LFGlJni.convertRGBA2NV12(input, width, height, targetWidth, targetHeight, false, 0);
                break;
            default:
                Log.e("Mp4VideoEncoder", "transcode unsupport colorFormat!");
                output = null;
                break;
        }
        return output;
    }

    /**
     * Runs until the codec emits end of stream, delivering each encoded buffer to the listener on
     * this thread.
     */
    private static class OutputDrainThread extends Thread {

        private MediaCodec codec;
        private MediaCodec.BufferInfo bufferInfo;
        private EncoderListener listener;
        private boolean cancelled;

        OutputDrainThread(MediaCodec codec) {
            this.codec = codec;
            this.bufferInfo = new MediaCodec.BufferInfo();
        }

        public void setListener(EncoderListener listener) {
            this.listener = listener;
        }

        void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            // The array is cached and refreshed on INFO_OUTPUT_BUFFERS_CHANGED, since indexes
            // refer to the current array.
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            do {
                int index = codec.dequeueOutputBuffer(bufferInfo, 12000);

                if (index >= 0) {
                    // ignore pps sps frames
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // Codec-config data is not forwarded; it is also part of the format passed
                        // to onVideoFormatChange.
                        codec.releaseOutputBuffer(index, false);
                        continue;
                    }

                    // This is the loop's only exit; onEncodeFinished is called after that buffer
                    // is released.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        codec.releaseOutputBuffer(index, false);
                        if (listener != null) {
                            listener.onEncodeFinished(cancelled);
                        }
                        break;
                    }

                    ByteBuffer buffer = outputBuffers[index];
                    if (listener != null) {
                        // The buffer is released right after onVideoData returns, so the listener
                        // must finish with it inside the callback.
                        listener.onVideoData(buffer, bufferInfo);
                    }
                    codec.releaseOutputBuffer(index, false);

                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    if (listener != null) {
                        listener.onVideoFormatChange(format);
                    }
                }
            } while (true);
        }

    }

    /**
     * All three methods are called on the drain thread.
     */
    public interface EncoderListener {
        void onVideoData(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo);

        void onEncodeFinished(boolean cancelled);

        void onVideoFormatChange(MediaFormat format);
    }

}
