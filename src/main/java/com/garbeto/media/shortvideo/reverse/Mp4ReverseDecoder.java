/*
 * Decodes a video track backwards one GOP at a time on a worker thread. Starting from the end, it
 * seeks the extractor to the key frame before the current target time and decodes forward up to
 * that target. It reports each rendered frame with its time mirrored against the duration, then
 * makes that key frame's time the next target. The caller passes a ready extractor and codec, sets
 * a listener, then calls start. From then on the worker drives the codec and extractor and stops
 * and releases the codec itself once the first key frame's GOP is done.
 */
package com.garbeto.media.shortvideo.reverse;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;
import android.util.Log;

import com.garbeto.media.codec.Logger;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class Mp4ReverseDecoder {
    private MediaCodec codec;
    private DecodeWorker worker;

    Mp4ReverseDecoder(MediaExtractor extractor, MediaCodec codec, long durationUs) {
        // Rewinds the extractor; run seeks again before any sample is read.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        this.codec = codec;
        worker = new DecodeWorker(this.codec, extractor, durationUs);
    }

    public void setListener(VideoDecodeListener listener) {
        worker.setListener(listener);
    }

    /**
     * The codec is started before the thread because run fetches its input buffers first; call
     * setListener before this so the first frames are reported.
     */
    public void start() {
        codec.start();
        worker.start();
    }

    private static class DecodeWorker extends Thread {
        private VideoDecodeListener listener;
        private MediaCodec codec;
        private MediaExtractor extractor;
        private ByteBuffer[] inputBuffers;
        private MediaCodec.BufferInfo bufferInfo;
        /**
         * Set once end of stream is queued or the target is zero; each seekToGop with a nonzero
         * time clears it so feeding resumes.
         */
        private boolean inputEnded;
        /**
         * Key-frame time where the current GOP's decoding began; it becomes the next targetTime.
         */
        private long seekTime;
        /**
         * Exclusive upper bound: frames at or past it belong to the GOP already reported.
         */
        private long targetTime;
        /**
         * Time of the first key frame; reversal ends once seekTime is no later than this.
         */
        private long firstSampleTime;
        private long durationUs;
        private boolean released;
        private boolean stopRequested;

        DecodeWorker(MediaCodec codec, MediaExtractor extractor, long durationUs) {
            this.codec = codec;
            bufferInfo = new MediaCodec.BufferInfo();
            this.extractor = extractor;
            this.durationUs=durationUs;
        }

        public void setListener(VideoDecodeListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // Indices from dequeueInputBuffer index into this array.
            inputBuffers = codec.getInputBuffers();
            seekToStart();
            // The first target is the full duration, so decoding begins with the last GOP.
            seekToGop(durationUs);
            // Each pass feeds at most one sample and drains at most one frame, each waiting up to
            // 12 ms.
            while (released == false) {
                feedInput();
                drainOutput();
            }
        }

        public void seekToStart() {
            extractor.seekTo(0, MediaExtractor.SEEK_TO_NEXT_SYNC);
            firstSampleTime = extractor.getSampleTime();
        }

        public void seekToGop(long time) {
            if(time==0){
                inputEnded=true;
                return;
            }
            inputEnded = false;
            targetTime = time;
            //得到Gop开始的时间
            seekTime = findGopStart(time);
            // Flushing drops samples and frames still in the codec from the previous position, so
            // output restarts at the new key frame.
            codec.flush();
        }

        private long findGopStart(long time) {
            // Steps back half a second and takes the key frame at or before that point; for time
            // 2000000 with key frames at 0 and 1000000, gopStart is 1500000 and 1000000 is
            // returned. If the found sample is not before time, it steps back another half second,
            // stopping at 0.
            long gopStart = time - 500000;
            if (gopStart <= 0) {
                gopStart = 0;
            }
            extractor.seekTo(gopStart, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long sampleTime = extractor.getSampleTime();
            if (time <= sampleTime && gopStart!=0) {
                return findGopStart(gopStart);
            }
            return sampleTime;
        }

        private void feedInput() {
            if (inputEnded) {
                return;
            }
            int inputBufIndex = codec.dequeueInputBuffer(12000);
            if (inputBufIndex >= 0) {
                ByteBuffer buffer = inputBuffers[inputBufIndex];
                buffer.clear();

                int sampleSize = extractor.readSampleData(buffer, 0);
                long presentTime = extractor.getSampleTime();
                if (sampleSize >= 0) {
                    int flags = 0;
                    // Sample flags are passed through only when positive.
                    if (extractor.getSampleFlags() > 0) {
                        flags = extractor.getSampleFlags();
                    }
                    codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentTime, flags);
                    extractor.advance();
                } else {
                    // A negative size means no samples remain; queuing end of stream lets the
                    // codec emit its remaining frames and then an end-of-stream buffer.
                    inputEnded = true;
                    codec.queueInputBuffer(inputBufIndex, 0, 0, presentTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    Logger.log("LfMedia", "Input video finish.");
                }
            }
        }

        private void drainOutput() {
            int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, 12000);
            if (outputBufIndex >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    codec.releaseOutputBuffer(outputBufIndex, false);
                } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    codec.releaseOutputBuffer(outputBufIndex, false);
                    if (listener != null) {
                        listener.onVideoGopEnd();
                    }
                    previousGopOrFinish();
                } else {
                    // Empty buffers are returned without rendering and are not reported.
                    boolean doRender = (bufferInfo.size != 0);
                    long presentTimeUs = bufferInfo.presentationTimeUs;
                    codec.releaseOutputBuffer(outputBufIndex, doRender);
                    if (listener != null && doRender && presentTimeUs < targetTime) {
                        // With durationUs 10000000, a frame at 9960000 is reported as 40000.
                        listener.onVideoDecode(durationUs-presentTimeUs);
                    }
                    // The first frame at or past targetTime belongs to the GOP already done, so it
                    // ends this one.
                    if (presentTimeUs >= targetTime) {
                        Log.d("Test","Gop end");
                        if (listener != null) {
                            listener.onVideoGopEnd();
                        }

                        previousGopOrFinish();
                    }

                    if(stopRequested){
                        release();
                        if (listener != null) {
                            listener.onVideoDecodeFinish(true);
                        }
                    }
                }
            }
        }

        private void previousGopOrFinish() {
            // Once seekTime reaches the first key frame every GOP has been decoded, so the codec
            // is released and finish reports no stop request.
            if (seekTime > firstSampleTime) {
                seekToGop(seekTime);
            } else {
                release();
                if (listener != null) {
                    listener.onVideoDecodeFinish(false);
                }
            }
        }

        private void release() {
            Logger.log("Mp4ReverseDecoder", "Release mediacodec.");
            // Setting released ends the run loop after the current pass.
            released = true;
            codec.stop();
            codec.release();
        }
    }

    interface VideoDecodeListener {
        void onVideoDecode(long presentTimeUs);

        void onVideoGopEnd();

        void onVideoDecodeFinish(boolean stopRequested);
    }
}
