/*
 * Decodes the video of each cut segment on one thread that both feeds and drains the same
 * MediaCodec, rendering frames to whatever output the codec was configured with. Frames inside
 * each segment are reported to a DecoderListener with times shifted back by the gaps before that
 * segment and kept from going backwards. setSegments must come before setListener and start, since
 * it creates the thread. When decoding ends, the thread stops and releases the codec.
 */
package com.garbeto.media.shortvideo.transcode.cut;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;

import com.garbeto.media.codec.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Decode video data and output to surface.
 */
@TargetApi(18)
public class Mp4VideoCutDecoder {

    private MediaExtractor extractor;
    private MediaCodec codec;
    private VideoDecodeThread decodeThread;

    public interface DecoderListener {
        void onVideoDecode(MediaCodec.BufferInfo info);

        void onDecodeFinished(boolean isStopped);
    }

    public Mp4VideoCutDecoder(MediaExtractor ext, MediaCodec c) {
        extractor = ext;
        codec = c;
    }

    public void setSegments(ArrayList<CutSegment> segments) {
        decodeThread = new VideoDecodeThread(codec, extractor, segments);
    }

    public void setListener(DecoderListener listener) {
        decodeThread.setListener(listener);
    }

    /**
     * Flush drops all pending input and output, and MediaCodec allows it only after start; the
     * extractor is repositioned first.
     */
    public void seek(long timeUs) {
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
    }

    public void start() {
        codec.start();
        decodeThread.start();
    }

    /**
     * Takes effect at the next output buffer, which then reports finished with isStopped true.
     */
    public void stopDecode() {
        decodeThread.setStopped(true);
    }

    /**
     * Unlike stopDecode, this is also checked at the top of the decode loop.
     */
    public void abort() {
        decodeThread.setAborted(true);
    }

    private static class VideoDecodeThread extends Thread {
        private MediaCodec codec;
        private MediaCodec.BufferInfo bufferInfo;
        private MediaExtractor extractor;
        private boolean stopped;
        private boolean aborted;
        private DecoderListener listener;
        /**
         * Last reported time, kept across segments and used as a floor for later ones.
         */
        private long lastPresentationTime = 0;
        private ArrayList<CutSegment> segments;

        VideoDecodeThread(MediaCodec mediaCodec, MediaExtractor ext, ArrayList<CutSegment> list) {
            codec = mediaCodec;
            bufferInfo = new MediaCodec.BufferInfo();
            extractor = ext;
            segments = list;
        }

        void setStopped(boolean s) {
            stopped = s;
        }

        void setAborted(boolean abort) {
            aborted = abort;
        }

        public void setListener(DecoderListener l) {
            listener = l;
        }

        @Override
        public void run() {
            long lastEndUs = 0;
            long gap = 0;
            for (int i = 0; i < segments.size(); i++) {
                CutSegment segment = segments.get(i);
                long startUs = segment.startUs;
                long endUs = segment.endUs;
                if (i != 0) {
                    // The gap sums all earlier gaps: with [1 s, 2 s], [4 s, 5 s] and [9 s, 10 s]
                    // the third segment gets 2 s + 4 s = 6 s.
                    gap += startUs - lastEndUs;
                }
                boolean isLast = i == segments.size() - 1;
                if (decodeSegment(startUs, endUs, isLast, gap)) break;
                lastEndUs = endUs;
            }
        }

        private boolean decodeSegment(long start, long end, boolean last, long gap) {
            long videoTime = 0;
            boolean isEndOfStream = false;
            long timeoutUs = 12000;
            // Starting from a sync sample gives the decoder a reference frame; frames before start
            // are decoded but not reported.
            extractor.seekTo(start, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            while (!aborted) {
                // Once end of stream is queued, the loop only drains output.
                if (!isEndOfStream) {
                    int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);
                    if (inputBufIndex >= 0) {
                        ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
                        inputBuf.clear();
                        int sampleSize = extractor.readSampleData(inputBuf, 0);
                        videoTime = extractor.getSampleTime();
                        if (sampleSize >= 0) {
                            int flags = 0;
                            if (extractor.getSampleFlags() > 0) {
                                flags = extractor.getSampleFlags();
                            }
                            codec.queueInputBuffer(inputBufIndex, 0, sampleSize, videoTime, flags);
                            extractor.advance();
                        } else {
                            // A negative size means the track has no more samples, so an empty
                            // end-of-stream buffer is queued.
                            isEndOfStream = true;
                            codec.queueInputBuffer(inputBufIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            Logger.debug("LfMedia", "Input video finish.");
                        }
                    }
                }
                int outputBufIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                // Timeouts and the codec's negative info codes are skipped here.
                if (outputBufIndex < 0) continue;
                if (((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)) {
                    codec.releaseOutputBuffer(outputBufIndex, false);
                    continue;
                }
                // Empty buffers, such as a bare end-of-stream buffer, are neither rendered nor
                // reported.
                boolean doRender = bufferInfo.size != 0;
                long pts = bufferInfo.presentationTimeUs;
                // The frame is released for rendering before the callback, so the listener
                // receives only its timing.
                codec.releaseOutputBuffer(outputBufIndex, doRender);
                if (doRender && pts >= start) {
                    if (listener != null) {
                        bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs - gap;
                        // Example: after 2,000,000 was reported, a frame shifted to 1,960,000 is
                        // reported as 2,000,000.
                        if (bufferInfo.presentationTimeUs < lastPresentationTime) {
                            bufferInfo.presentationTimeUs = lastPresentationTime;
                        }
                        listener.onVideoDecode(bufferInfo);
                    }
                    lastPresentationTime = bufferInfo.presentationTimeUs;
                }
                // End of stream, stop or abort ends every segment: the listener is told, and the
                // codec is stopped and released.
                if (((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) ||
                        stopped || aborted) {
                    if (listener != null) {
                        listener.onDecodeFinished(stopped);
                    }
                    codec.stop();
                    codec.release();
                    return true;
                }

                // Decoding goes on while output times are at or before end; the first later frame
                // either finishes the last segment or breaks out so run moves to the next.
                if (pts <= end) continue;
                if (last) {
                    if (listener != null) {
                        listener.onDecodeFinished(stopped);
                    }
                    codec.stop();
                    codec.release();
                    return true;
                } else {
                    break;
                }
            }
            return false;
        }
    }
}
