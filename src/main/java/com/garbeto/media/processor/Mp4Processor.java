/*
 * Muxes encoded video and audio samples from codec callbacks into an MPEG-4 file through
 * MediaMuxer. Samples that arrive before the format of each needed track is known are held in
 * in-memory queues. Once the formats are in, tryStartMuxer creates the muxer, adds the tracks and
 * drains what it can, and releaseMuxer drains the rest before releasing. When both tracks are
 * needed, audio is queued and written ahead of each video sample so the output stays in pts order.
 * Each write rewrites the pts to keep its track increasing, and in audio-driven mode video takes
 * the latest audio pts. Set the output path, needed tracks and audio-driven mode before start.
 */
package com.garbeto.media.processor;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.shortvideo.sample.EncodedData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * MP4 processor to mux the stream to mp4 file.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Mp4Processor implements IProcessor {
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Set only after muxer.start() succeeds; while it is false, video samples are queued instead
     * of written.
     */
    private volatile boolean muxerStarted;
    /**
     * Valid only after tryStartMuxer has added the matching track.
     */
    private int videoTrackIndex, audioTrackIndex;
    private MediaMuxer muxer;

    private String outputPath;
    private boolean audioDriven;

    /**
     * Last pts written per track, in microseconds. Zero means nothing has been written yet, which
     * handleVideoData relies on in audio-driven mode.
     */
    private long videoPts = 0;
    private long audioPts = 0;
    /**
     * Pts of the first written sample and the base for getElapsedTime. Zero means unset, so the
     * first write after start() fills it.
     */
    private long startPts;
    private boolean needVideo = true;
    private boolean needAudio = true;
    private boolean firstFrame = true;

    /**
     * Each track's queue is two parallel lists that are added to and polled together, so an info
     * and its buffer stay at the same position.
     */
    private LinkedList<ByteBuffer> videoBuffers = new LinkedList<>();
    private LinkedList<MediaCodec.BufferInfo> videoInfos = new LinkedList<>();

    private LinkedList<ByteBuffer> audioBuffers = new LinkedList<>();
    private LinkedList<MediaCodec.BufferInfo> audioInfos = new LinkedList<>();

    private OnUpdateListener updateListener;

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setUpdateListener(OnUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    @Override
    public void start() {
        // Resetting the counters lets the first write after a restart capture a new startPts. The
        // muxer starts here only if the needed formats have already arrived.
        videoPts = 0;
        audioPts = 0;
        startPts = 0;
        tryStartMuxer();
    }

    @Override
    public void stop() {
        releaseMuxer();
        // Clearing the formats makes the next start wait for fresh format callbacks before it
        // builds a muxer.
        videoFormat = null;
        audioFormat = null;
        firstFrame = true;
        Logger.debug("Mp4Processor", "Stop Pts: " + videoPts);
    }

    @Override
    public void onAudioFormatChange(MediaFormat format) {
        handleAudioFormat(format);
    }

    @Override
    public void onVideoFormatChange(MediaFormat format) {
        handleVideoFormat(format);
    }

    @Override
    public void onVideoData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        if (bi.size == 0) {
            // Empty buffer, just ignore.
            return;
        }
        if ((bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Config data, ignore.
            return;
        }
        handleVideoData(bb, bi);
    }

    @Override
    public void onAudioData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        if (bi.size == 0) {
            return;
        }
        if ((bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // Config data, ignore.
            return;
        }
        // With a video track present, audio is held so writeAudioUntil can place it before the
        // next video sample in pts order; audio-only streams are written at once.
        if (needVideo) {
            enqueueAudio(bb, bi);
        } else {
            writeAudioSample(bb, bi);
        }
    }

    private synchronized void handleVideoFormat(MediaFormat format) {
        Logger.debug("Mp4Processor", "Video Format Come");
        this.videoFormat = format;
        tryStartMuxer();
    }

    private synchronized void handleAudioFormat(MediaFormat format) {
        Logger.debug("Mp4Processor", "Audio Format Come");
        this.audioFormat = format;
        tryStartMuxer();
    }

    public void setAudioDriven(boolean audioDriven) {
        this.audioDriven = audioDriven;
    }

    public synchronized long getElapsedTime() {
        // The microsecond difference divided by 1000 gives milliseconds: audioPts 2,500,000 and
        // startPts 500,000 give 2000.
        return ((audioDriven ? audioPts : videoPts) - startPts) / 1000L;
    }

    @Override
    public void setNeedVideoAudio(boolean needVideo, boolean needAudio) {
        this.needVideo = needVideo;
        this.needAudio = needAudio;
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void release() {

    }

    private synchronized void tryStartMuxer() {
        if (muxerStarted) {
            return;
        }
        // Waits until each track marked as needed has its format; a track that is not needed is
        // never added.
        if ((videoFormat == null && needVideo) || (audioFormat == null && needAudio)) {
            return;
        }
        try {
            // If construction throws, the exception is only printed and muxer stays unassigned, so
            // the null check below skips the start.
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (muxer == null) {
            return;
        }

        if (needVideo) {
            videoTrackIndex = muxer.addTrack(videoFormat);
        }
        if (needAudio) {
            audioTrackIndex = muxer.addTrack(audioFormat);
        }
        muxer.start();
        muxerStarted = true;
        Logger.debug("Mp4Processor", "Muxer start.");

        // Queued video is written now unless audio-driven, where it needs an audio pts first. With
        // both tracks, queued audio waits for the next video sample to drain it through
        // writeAudioUntil.
        if (needVideo) {
            if (!audioDriven) {
                flushVideoQueue();
            }
        } else {
            if (needAudio) {
                flushAudioQueue();
            }
        }
        Logger.debug("Mp4Processor", "Buffer End");
    }

    private synchronized void releaseMuxer() {
        if (muxer != null) {
            // Samples still queued are written before release so they reach the file; with no
            // muxer the queues are just discarded.
            if (needVideo) {
                flushVideoQueue();
            }
            if (needAudio) {
                flushAudioQueue();
            }
            try {
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        } else {
            videoBuffers.clear();
            videoInfos.clear();
            audioBuffers.clear();
            audioInfos.clear();
        }
        Logger.debug("Mp4Processor", "Muxer Release.");
        muxerStarted = false;
    }

    private synchronized void handleVideoData(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        if (!muxerStarted) {
            // Queue data if muxer not started.
            enqueueVideo(bb, bi);
            return;
        }
        if (muxer == null) {
            return;
        }
        // Writes queued audio older than this frame first, or all of it in audio-driven mode, so
        // the file stays interleaved.
        if (needAudio) {
            writeAudioUntil(bi);
        }
        // In audio-driven mode a video frame takes its pts from audio, so until some audio has
        // been written the frame waits in the queue.
        if (audioDriven && audioPts == 0) {
            enqueueVideo(bb, bi);
            return;
        }
        // Older queued frames go out first to keep video in arrival order.
        flushVideoQueue();
        writeVideoSample(bb, bi);
    }

    private void writeVideoSample(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        Logger.debug("Mp4Processor", "videoPts Buffer:" + bi.presentationTimeUs);
        // Each pts is at least 9643 µs after the previous one: with videoPts 100000, an input of
        // 105000 becomes 109643 and one of 200000 stays 200000. In audio-driven mode the input is
        // the current audioPts.
        long pts = audioDriven ? audioPts : bi.presentationTimeUs;
        // Keep the timestamps strictly increasing.
        videoPts = pts <= videoPts + 9643 ? videoPts + 9643 : pts;
        // The first sample written after start() fixes the base for elapsed time, taken from the
        // audio clock in audio-driven mode.
        if (startPts == 0) {
            startPts = audioDriven ? audioPts : videoPts;
            Logger.info("Mp4Processor", "startPts :" + startPts);
        }
        if (firstFrame) {
            Logger.debug("Mp4Processor", "First frame pts: " + videoPts + "/" + (bi.flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME) + "/" + bi.presentationTimeUs);
            firstFrame = false;
        }
        // The adjusted pts is written back into the caller's BufferInfo before muxing.
        bi.presentationTimeUs = videoPts;
        muxer.writeSampleData(videoTrackIndex, bb, bi);
        if (updateListener != null) {
            updateListener.onUpdate(getElapsedTime());
        }
    }

    private synchronized void enqueueVideo(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        EncodedData encodedData = MediaUtils.toEncodedFrame(bb, bi);
        videoInfos.addLast(encodedData.info);
        videoBuffers.addLast(encodedData.buffer);
    }

    private synchronized void writeAudioUntil(MediaCodec.BufferInfo info) {
        MediaCodec.BufferInfo bufferInfo;
        // Stops at the first queued sample that is not older than the video frame, since the queue
        // is in arrival order; audio-driven mode drains everything.
        while ((bufferInfo = audioInfos.peek()) != null && (audioDriven || bufferInfo.presentationTimeUs < info.presentationTimeUs)) {
            writeAudioSample(audioBuffers.poll(), audioInfos.poll());
        }
    }

    private synchronized void flushVideoQueue() {
        MediaCodec.BufferInfo videoInfo;
        while ((videoInfo = videoInfos.poll()) != null) {
            writeVideoSample(videoBuffers.poll(), videoInfo);
        }
    }

    private synchronized void writeAudioSample(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        // With no muxer the sample is dropped rather than queued.
        if (muxer == null) {
            return;
        }
        if (!muxerStarted) {
            // Queue data if muxer not started.
            enqueueAudio(bb, bi);
            return;
        }
        // Follows the same spacing rule as video: with audioPts 50000, an input of 55000 is
        // written at 59643.
        long pts = bi.presentationTimeUs;
        // Keep the timestamps strictly increasing.
        audioPts = pts <= audioPts + 9643 ? audioPts + 9643 : pts;
        Logger.debug("Mp4Processor", "audioPts Buffer:" + bi.presentationTimeUs);
        if (startPts == 0) {
            startPts = audioDriven ? audioPts : videoPts;
            Logger.info("Mp4Processor", "startPts :" + startPts);
        }
        bi.presentationTimeUs = audioPts;
        muxer.writeSampleData(audioTrackIndex, bb, bi);
        if (updateListener != null) {
            updateListener.onUpdate(getElapsedTime());
        }
    }

    private synchronized void enqueueAudio(ByteBuffer bb, MediaCodec.BufferInfo bi) {
        EncodedData encodedData = MediaUtils.toEncodedFrame(bb, bi);
        audioInfos.add(encodedData.info);
        audioBuffers.add(encodedData.buffer);
    }

    private synchronized void flushAudioQueue() {
        MediaCodec.BufferInfo audioInfo;
        while ((audioInfo = audioInfos.poll()) != null) {
            writeAudioSample(audioBuffers.poll(), audioInfo);
        }
    }

    /**
     * Called after each written sample with the elapsed milliseconds, on whichever thread
     * triggered the write.
     */
    public interface OnUpdateListener {
        void onUpdate(long elapsedTime);
    }
}
