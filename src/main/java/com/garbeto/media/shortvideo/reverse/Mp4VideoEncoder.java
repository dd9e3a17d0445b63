/*
 * Encodes video frames with a MediaCodec encoder that the caller has already created and
 * configured. Input comes either through the codec's input surface or as RGBA byte arrays.
 * encodeFrame converts each array natively to NV12 or I420 at the configured frame size and queues
 * it into a codec input buffer. A private drain thread pulls encoded output and passes format
 * changes, encoded buffers and the end of stream to an EncoderListener. Set the color format,
 * frame size and listener before start, call start(true) before encodeFrame, and call stop to end
 * the stream, wait for the drain thread and release the codec.
 */
package com.garbeto.media.shortvideo.reverse;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.jni.LFGlJni;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@TargetApi(18)
class Mp4VideoEncoder {

    private MediaCodec mCodec;
    private ByteBuffer[] mInputBuffers;
    private OutputDrainThread mOutputThread;
    private int mWidth;
    private int mHeight;
    private int mColorFormat;
    /**
     * Chooses how stop ends the stream: true means byte-array input through mInputBuffers, and
     * false means surface input, ended with signalEndOfInputStream.
     */
    private boolean mUseInputBuffers;

    Mp4VideoEncoder(MediaCodec encoder) {
        mCodec = encoder;
        // The drain thread is built here but only started in start; a Thread can be started once,
        // so this encoder supports a single start.
        mOutputThread = new OutputDrainThread(encoder);
    }

    /**
     * Creates a new surface on each call; MediaCodec accepts this only after configure and before
     * start.
     */
    public Surface getInputSurface() {
        return mCodec.createInputSurface();
    }

    public void setColorFormat(int format) {
        mColorFormat = format;
    }

    public void setFrameSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setEncoderListener(EncoderListener listener) {
        mOutputThread.setListener(listener);
    }

    public void start(boolean useInputBuffers) {
        mCodec.start();
        mOutputThread.start();
        mUseInputBuffers = useInputBuffers;
        if (useInputBuffers) {
            // Input buffers are fetched only in buffer mode; in surface mode mInputBuffers stays
            // null.
            mInputBuffers = mCodec.getInputBuffers();
        }

    }

    /**
     * The order matters. The interrupted flag is set first so onEncodeFinished reports it. End of
     * stream is signalled next, and then the drain thread is joined. Only after that are the codec
     * stopped and released, so the thread never touches a released codec.
     */
    public void stop(boolean interrupted) {
        mOutputThread.setInterrupted(interrupted);
        if (!mUseInputBuffers) {
            mCodec.signalEndOfInputStream();
        } else {
            queueEndOfStream();
        }
        try {
            mOutputThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mCodec.stop();
        mCodec.release();
    }

    /**
     * Blocks in 12 ms dequeue attempts until an input buffer frees up, then queues a one-byte
     * buffer with presentation time 0 carrying the END_OF_STREAM flag, which the drain thread
     * later sees as its signal to exit.
     */
    private void queueEndOfStream() {
        int inputBufferIndex = -1;
        do {
            // timeoutUs等待时间
            inputBufferIndex = mCodec.dequeueInputBuffer(12000);
        } while (inputBufferIndex < 0);
        byte[] pxl = new byte[1];
        ByteBuffer buffer = mInputBuffers[inputBufferIndex];
        ((Buffer) buffer).clear();
        buffer.put(pxl, 0, pxl.length);
        // flag在帧序列的开头或结尾可去指定一个特殊的flag，如编码结束信号（Buffer的flag为BUFFER_FLAG_END_OF_STREAM）
        mCodec.queueInputBuffer(inputBufferIndex, 0, pxl.length,
                0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * Converts an RGBA frame of frameWidth x frameHeight to the codec's YUV layout at mWidth x
     * mHeight, then queues it with pts, a presentation time in microseconds. The call blocks until
     * an input buffer is free.
     */
    public void encodeFrame(byte[] data, long pts, int frameWidth, int frameHeight) {
        //yuv数据刷新到mWidth * mHeight大小
        byte[] yuv = convertFrame(data, mColorFormat, frameWidth, frameHeight, mWidth, mHeight);

        int inBufIndex = -1;
        // The loop runs only for a converted frame, so an unsupported color format drops the frame
        // without taking an input buffer.
        while (yuv != null && inBufIndex < 0) {
            //如果在这个时间内没有可以用的input buffer，这个方法会以timeoutUs单位的时间进行timeout，这里是一直等到
            inBufIndex = mCodec.dequeueInputBuffer(12000);
        }

        if (yuv != null){
            ByteBuffer buffer = mInputBuffers[inBufIndex];
            ((Buffer) buffer).clear();
            buffer.put(yuv, 0, yuv.length);
            // 需要告诉 codec pts
            mCodec.queueInputBuffer(inBufIndex, 0, yuv.length,
                    pts, 0);

        } else {

            Log.e("Mp4VideoEncoder", "reverse convert frame buffer return null!");
        }


    }

    /**
     * Only the two YUV420 layouts are handled: semi-planar maps to NV12 and planar to I420. Any
     * other format returns null, which encodeFrame treats as a dropped frame.
     */
    private static byte[] convertFrame(byte[] src, int dstColorFormat,
                                       int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        byte[] data;
        switch (dstColorFormat) {
            // 把RGBA数据转换成编码器需要的YUV格式
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                data = LFGlJni.convertRGBA2NV12(src, srcWidth, srcHeight, dstWidth, dstHeight,
                        false, 0);
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                data = LFGlJni.convertRGBA2I420(src, srcWidth, srcHeight, dstWidth, dstHeight,
                        false, 0);
                break;
            default:
                data = null;
                Log.e("Mp4VideoEncoder", "reverse unsupport colorFormat!");
        }
        return data;
    }

    /**
     * Loops until an END_OF_STREAM output buffer arrives. Negative indices other than
     * INFO_OUTPUT_FORMAT_CHANGED and INFO_OUTPUT_BUFFERS_CHANGED just lead to another dequeue.
     */
    private static class OutputDrainThread extends Thread {

        private EncoderListener listener;
        private MediaCodec codec;
        private MediaCodec.BufferInfo info;
        /**
         * Written by stop before the end of stream is queued, and read once, when the thread
         * reports onEncodeFinished.
         */
        private boolean interrupted;

        OutputDrainThread(MediaCodec mediaCodec) {
            codec = mediaCodec;
            info = new MediaCodec.BufferInfo();
        }


        public void setListener(EncoderListener mListener) {
            listener = mListener;
        }

        void setInterrupted(boolean isInterrupted) {
            interrupted = isInterrupted;
        }

        @Override
        public void run() {
            int outBufferIndex;
            ByteBuffer outBuffer;
            //outputBuffers 数组表示存储输出的缓冲区，不需要的时候要进行释放
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            while (true) {
                // 会返回一个有效output buffer的索引，或者时一个负值，
                // 例如 INFO_OUTPUT_FORMAT_CHANGED， INFO_OUTPUT_BUFFERS_CHANGED，或 INFO_TRY_AGAIN_LATER.
                outBufferIndex = codec.dequeueOutputBuffer(info, 12000);
                if (outBufferIndex >= 0) {
                    // Codec-config output is released without a callback, so the listener learns
                    // the codec setup only through onVideoFormatChange.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        //ignore
                        codec.releaseOutputBuffer(outBufferIndex, false);

                    } else if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        codec.releaseOutputBuffer(outBufferIndex, false);

                        //callback
                        if (listener != null) {
                            listener.onEncodeFinished(interrupted);
                        }
                        //Listener the last call back data,then end.
                        break;
                        //编码数据
                    } else {

                        //读取某个output buffer
                        outBuffer = outputBuffers[outBufferIndex];

                        // outBuffer still belongs to the codec and is released right after the
                        // callback returns, so a listener must consume or copy it before
                        // returning.
                        if (listener != null) {
                            //编码数据回调
                            listener.onVideoData(outBuffer, info);
                        }

                        codec.releaseOutputBuffer(outBufferIndex, false);

                    }
                } else if (outBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    if (listener != null) {
                        listener.onVideoFormatChange(format);
                    }
                } else if (outBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // The cached array is refreshed because indices from later dequeues refer to
                    // the new buffer set.
                    outputBuffers = codec.getOutputBuffers();
                }
            }
        }
    }

    /**
     * Callbacks run on the drain thread, not on the thread that calls encodeFrame or stop;
     * onEncodeFinished is the last one.
     */
    interface EncoderListener {

        void onVideoFormatChange(MediaFormat outputFormat);

        void onEncodeFinished(boolean interrupted);

        // 这个是编解码器的数据缓存
        void onVideoData(ByteBuffer outBuffer, MediaCodec.BufferInfo info);
    }
}
