/*
 * Decodes the input videos one at a time on its own looper thread. start() publishes a handler on
 * that looper into the shared combine state. A message with what 1 and a path runs open, then
 * decodeLoop, which feeds extractor samples to a MediaCodec whose output surface is the shared
 * texture. Rendered frames, progress, completion and open errors go to the DecodeListener. The
 * loop blocks the looper until the clip ends or is cancelled, so queued paths run strictly one
 * after another.
 */
package com.garbeto.media.shortvideo.combine.varity;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garbeto.media.shortvideo.source.VideoSource;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A HandlerThread whose looper opens one path per message and runs a blocking decode loop. The
 * decoded frames are rendered to outputTexture's surface.
 */
@TargetApi(18)
class DecodeThread extends HandlerThread implements Handler.Callback {
    private MediaExtractor extractor;
    private MediaCodec codec;
    private DecodeListener listener;
    /**
     * Last progress value reported; onDecodeProgress fires only when the coarse value changes.
     */
    private int lastProgress;
    private CombineBase combine;

    /**
     * Returns 0 on success, 4 when no video track is found, and 2 when no decoder exists for the
     * track's mime type. The 4 also covers a throw while creating the extractor, since trackIndex
     * then stays -1. combine.source is replaced before the decoder is made, so the combiner reads
     * the size, rotation and duration of the current clip.
     */
    public int open(String path) {
        int trackIndex = -1;

        try {
            extractor = MediaUtils.createExtractor(path);
            trackIndex = MediaUtils.selectVideoTrack(extractor);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 没有视频轨道
        if(trackIndex == -1) {
            return 4;
        }

        combine.source = new VideoSource(path, false);

        MediaFormat format = extractor.getTrackFormat(trackIndex);
        String mime = MediaUtils.getMime(format);
        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
            // 创建解码器失败
            return 2;
        }

        // Output goes to outputTexture's surface, so releaseOutputBuffer with render true hands frames
        // to the GL texture.
        codec.configure(format, combine.outputTexture.getSurface(), null, 0);
        codec.start();

        return 0;
    }

    /**
     * Each pass queues at most one input sample and dequeues at most one output buffer, each wait
     * bounded by 12000 microseconds. The loop ends only at end of stream or on cancellation, after
     * releasing the decoder and extractor.
     */
    public void decodeLoop(MediaExtractor extractor, MediaCodec decoder) {
        ByteBuffer[] inputBuffers = decoder.getInputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        boolean inputEosFlag = false;

        while (true) {
            if (!inputEosFlag) {
                int inputIndex = decoder.dequeueInputBuffer(12000);

                if (inputIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputIndex];
                    inputBuffer.clear();

                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    long sampleTime = extractor.getSampleTime();

                    if (sampleSize >= 0) {
                        decoder.queueInputBuffer(inputIndex,
                                0, sampleSize, sampleTime,
                                extractor.getSampleFlags() > 0 ? extractor.getSampleFlags() : 0);
                        extractor.advance();
                    }

                    // A negative sample size means the extractor is out of data; one empty buffer
                    // flagged end of stream is queued and no further input is read.
                    inputEosFlag = sampleSize < 0;

                    if(inputEosFlag) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        Logger.debug("LfMedia", "Input video finish.");
                    }
                }
            }

            int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 12000);

            if (outputIndex >= 0) {
                if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Simply ignore codec config buffers.
                    decoder.releaseOutputBuffer(outputIndex, false);
                    continue;
                }

                // Only buffers with data are rendered to the surface, so onVideoDecode is called
                // only after a frame reaches the texture.
                decoder.releaseOutputBuffer(outputIndex, bufferInfo.size != 0);

                if (bufferInfo.size != 0) {
                    // 计算进度；

                    // 降低精度，避免回调过于频繁；
                    int progress = (int) (bufferInfo.presentationTimeUs / combine.source.getDuration() / 10);

                    if(listener != null) {
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            listener.onDecodeProgress(progress);
                        }
                        listener.onVideoDecode(bufferInfo);
                    }
                }

                // Cancellation is only noticed after an output buffer arrives. The listener is
                // told before stop and release; a path queued from onDecodeFinished waits on this
                // looper until this method returns.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        || combine.cancelled) {
                    if(listener != null) {
                        if(!combine.cancelled) {
                            listener.onDecodeProgress(100);
                        }
                        listener.onDecodeFinished(combine.cancelled);
                    }
                    decoder.stop();
                    decoder.release();
                    extractor.release();
                    break;
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if(msg.what == 1) {
            String path = (String) msg.obj;
            int ret = open(path);
            // An open failure reports the code to a listener, if any, and skips the decode loop.
            if (ret != 0) {
                if(listener != null) {
                    listener.onError(ret);
                }
                return true;
            }

            decodeLoop(extractor, codec);
        }
        return false;
    }

    @Override
    public synchronized void start() {
        super.start();
        // getLooper waits for the started thread's looper, so the handler exists once start
        // returns; the combiner sends paths through it.
        combine.decodeHandler = new Handler(getLooper(), this);
    }

    protected DecodeThread() {
        super("DecodeThread");
    }
}
