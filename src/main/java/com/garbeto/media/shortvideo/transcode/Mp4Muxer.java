/*
 * Combines the audio track of one file with the video track of another into a new MP4 file.
 * start() opens both sources, hands the audio to an AudioCutTransformer, and starts a
 * VideoFeedThread that copies raw video samples. Each side reports its format, and startMuxer
 * creates the MediaMuxer only once every needed format is known; until then both data callbacks
 * block in waitForStart, which signalStarted releases. When both sides report finished,
 * finishIfDone releases the extractors and the muxer and calls onFinished or onInterrupted.
 * setUseOriginalPath only has an effect if it is called before start().
 */
package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.device.DeviceQuirks;
import com.garbeto.media.shortvideo.source.VideoSource;
import com.garbeto.media.shortvideo.transcode.cut.AudioCutTransformer;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class Mp4Muxer {
    private static final String TAG = Mp4Muxer.class.getCanonicalName();

    private OnMp4MuxerListener listener;

    private String audioPath;
    private String videoPath;
    private String outputPath;
    /**
     * Set in start() from a VideoSource built on either audioPath or videoPath. It is the divisor
     * for both progress values and, multiplied by 1000, the end of the audio cut range.
     */
    private long durationMs;

    /* 抽取音视频工具类 */
    private MediaExtractor audioExtractor;
    private MediaExtractor videoExtractor;
    private MediaFormat audioFormat = null;
    private MediaFormat videoFormat = null;

    private MediaMuxer muxer;
    private VideoFeedThread videoFeedThread;
    private AudioCutTransformer audioCutTransformer = null;

    /**
     * Gate between the feeder threads and startMuxer. It is guarded by its own monitor and, once
     * set, never goes back to false.
     */
    private final AtomicBoolean startedFlag = new AtomicBoolean( false );

    /**
     * Written by cancel() or by a muxer failure on other threads, hence volatile. If it is set,
     * finishIfDone reports an interruption whatever the feeders pass.
     */
    private volatile boolean cancelRequested = false;

    // progress of audio in percent
    private int audioProgress = 0;

    // progress of video in percent
    private int videoProgress = 0;

    /**
     * Holds the extractor's track index until startMuxer replaces it with the index returned by
     * muxer.addTrack. VideoFeedThread reads the track format before that replacement, because
     * startMuxer cannot proceed until that format has reached onVideoFormatChange.
     */
    private int videoTrackIndex = -1;
    /**
     * Same double use as videoTrackIndex: the extractor index first, then the muxer index after
     * addTrack. -1 means the audio file had no audio track.
     */
    private int audioTrackIndex = -1;

    private boolean hasAudio = false;
    private boolean hasVideo = false;
    /**
     * When true, the audio transformer runs synchronously. It is set for a device flagged by
     * DeviceQuirks, or when the audio format carries "is-adts" or lacks "csd-0".
     */
    private boolean isAdts = false;
    private boolean audioFinished = false;
    private boolean videoFinished = false;
    /**
     * Makes onAudioData drop every sample. It is set when there is no audio track, when the audio
     * MIME type is "audio/ffmpeg", or when the muxer cannot be created.
     */
    private boolean skipAudio = false;

    // take the duration from the audio source instead of the video source
    private boolean useOriginalPath = false;

    public Mp4Muxer(String audioPath, String videoPath, String outputPath) {
        this.audioPath = audioPath;
        this.videoPath = videoPath;
        this.outputPath = outputPath;
        if (DeviceQuirks.isSonyF5122()) {
            isAdts = true;
        }
    }

    public void setUseOriginalPath(boolean useOriginalPath) {
        this.useOriginalPath = useOriginalPath;
    }

    public void start() {
        // A null path fails before anything is opened, so nothing needs releasing.
        if (audioPath == null || outputPath == null || videoPath == null) {
            Logger.error(TAG, "start fail, path is null");
            if (listener != null) {
                listener.onError();
            }
            return;
        }

        // Exceptions are only logged here. A failed creation leaves the extractor null, or the
        // track index at -1, and the check below turns that into onError.
        try {
            audioExtractor = MediaUtils.createExtractor(audioPath);
            audioTrackIndex = MediaUtils.selectAudioTrack(audioExtractor);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        try {
            videoExtractor = MediaUtils.createExtractor(videoPath);
            videoTrackIndex = MediaUtils.selectVideoTrack(videoExtractor);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }

        // A missing video track or a null extractor fails. The audio track may be absent.
        if (audioExtractor == null || videoExtractor == null || videoTrackIndex == -1) {
            Logger.error(TAG, "transform video fail, no track");
            if (listener != null) {
                listener.onError();
            }
            return;
        }

        if (audioTrackIndex != -1) {
            hasAudio = true;
        }

        if (videoTrackIndex != -1) {
            hasVideo = true;
        }

        // With useOriginalPath set, the duration comes from the audio file. Otherwise it comes
        // from the video file, whose track is copied whole.
        if (useOriginalPath) {
            VideoSource videoSource = new VideoSource(audioPath, false);
            durationMs = videoSource.getDuration();
        } else {
            VideoSource videoSource = new VideoSource(videoPath, false);
            durationMs = videoSource.getDuration();
        }

        // The audio format is read here only to decide ADTS mode. The format used for the muxer
        // arrives later through onAudioFormatChange.
        if (audioTrackIndex != -1) {
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);

            ByteBuffer csd0 = audioFormat.getByteBuffer("csd-0");
            if (audioFormat.containsKey("is-adts") || (csd0 == null)) {
                isAdts = true;
            }

            audioCutTransformer = new AudioCutTransformer(audioExtractor, audioFormat);
            // The cut starts at zero and ends at durationMs times 1000, so audio is bounded by the
            // duration chosen above.
            audioCutTransformer.cutRange(0L, durationMs * 1000L);
            audioCutTransformer.setListener(audioListener);
            audioCutTransformer.setSynchronous(isAdts);
            audioCutTransformer.start();
        } else {
            // With no audio track, audio counts as finished from the start. finishIfDone then
            // depends only on the video thread, and startMuxer does not wait for an audio format.
            hasAudio = false;
            audioFinished = true;
            skipAudio = true;
        }

        // The video thread starts after the audio transformer. Its first action is reporting the
        // video format, which may start the muxer.
        videoFeedThread = new VideoFeedThread(videoExtractor);
        videoFeedThread.setOutputListener(videoListener);
        videoFeedThread.start();
    }

    /**
     * Nothing here stops the audio transformer directly. cancelRequested makes the final report
     * onInterrupted even if the audio side finishes normally.
     */
    public void cancel() {
        cancelRequested = true;
        if (videoFeedThread != null) {
            videoFeedThread.setCancelled(true);
        }
    }

    /**
     * Called only from finishIfDone after both sides have finished, so no feeder is still writing.
     * A failing muxer.release is caught so the listener still gets its final callback.
     */
    private void releaseResources() {
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }

        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }

        if (muxer != null) {
            try {
                muxer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            muxer = null;
        }
    }

    /**
     * Audio and video finish on different threads. Resources are released and the listener is told
     * only when both flags are set. The cancelled value comes from whichever side finishes last,
     * or from cancel().
     */
    private synchronized void finishIfDone(boolean cancelled) {
        if (audioFinished && videoFinished) {
            releaseResources();
            if (cancelled || cancelRequested) {
                if (listener != null) {
                    listener.onInterrupted();
                }
            } else {
                if (listener != null) {
                    listener.onFinished();
                }
            }
        }
    }

    private AudioCutTransformer.AudioTransformerListener audioListener = new AudioCutTransformer.AudioTransformerListener() {

        // Timestamp of the first audio sample, so audio progress counts from zero even when the
        // source starts later.
        private long audioStartUs = -1;
        private long lastAudioUs = -1;

        @Override
        public void onAudioData(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
            // Blocks until startMuxer has started the muxer or failed. skipAudio is checked after
            // the wait because a muxer failure sets it.
            waitForStart();
            if (skipAudio) {
                return;
            }

            long tmpAudioUs = bufferInfo.presentationTimeUs;
            if (audioStartUs == -1) {
                audioStartUs = tmpAudioUs;
            }

            if (tmpAudioUs < lastAudioUs) {
                tmpAudioUs = lastAudioUs;
                lastAudioUs = tmpAudioUs + 1;
                lastAudioUs = tmpAudioUs;
            }

            /* 计算音频编辑进度 */
            audioProgress = (int) ((tmpAudioUs - audioStartUs) * 100 / durationMs);

            /* 混合音视频数据 */
            muxer.writeSampleData(audioTrackIndex, outputBuffer, bufferInfo);

            /* 回调告知外部当前进度 */
            if (listener != null) {
                // Overall progress is the slower of the two sides.
                listener.onProgress(Math.min(audioProgress, videoProgress));
            }
        }

        @Override
        public void onAudioFormatChange(MediaFormat format) {
            // Stores the format for startMuxer. Whichever of the two format callbacks arrives
            // second actually starts the muxer.
            audioFormat = format;
            startMuxer();
        }

        @Override
        public void onAudioFinished(boolean cancelled) {
            // The flag is set before finishIfDone so that the side finishing last sees both flags.
            audioFinished = true;
            finishIfDone(cancelled);
        }

    };

    private OnMediaOutputListener videoListener = new OnMediaOutputListener() {

        private long videoStartUs = -1;

        @Override
        public void onVideoData(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {
            waitForStart();
            // The muxer is null here only if startMuxer failed, which also cancels this thread's
            // loop.
            if (muxer == null) {
                return;
            }

            long tmpVideoUs = bufferInfo.presentationTimeUs;
            if (videoStartUs == -1) {
                videoStartUs = tmpVideoUs;
            }

            /* 计算视频编辑进度 */
            videoProgress = (int) ((tmpVideoUs - videoStartUs) * 100 / durationMs);

            /* 混合音视频数据 */
            muxer.writeSampleData(videoTrackIndex, outputBuffer, bufferInfo);

            /* 回调告知外部当前进度 */
            if (listener != null) {
                int progress;
                // Without an audio track audioProgress stays 0, so only the video progress is
                // reported.
                if (audioTrackIndex != -1) {
                    progress = Math.min(audioProgress, videoProgress);
                } else {
                    progress = videoProgress;
                }

                listener.onProgress(progress);
            }
        }

        @Override
        public void onVideoFinished(boolean cancelled) {
            videoFinished = true;
            finishIfDone(cancelled);
        }

        @Override
        public void onVideoFormatChange(MediaFormat format) {
            videoFormat = format;
            startMuxer();
        }

    };

    /**
     * Copies the video track sample by sample to videoListener without decoding. It uses one
     * reused buffer and one BufferInfo, so each callback must consume the data before returning.
     */
    private class VideoFeedThread extends Thread {

        private boolean cancelled;
        private boolean endOfStream;

        private OnMediaOutputListener outputListener;
        private MediaExtractor extractor;

        private MediaCodec.BufferInfo bufferInfo;

        {
            endOfStream = false;
        }

        public VideoFeedThread(MediaExtractor extractor) {
            this.extractor = extractor;

            bufferInfo = new MediaCodec.BufferInfo();
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setOutputListener(OnMediaOutputListener listener) {
            this.outputListener = listener;
        }

        /**
         * Fills bufferInfo from the extractor's current sample. When no sample is left,
         * readSampleData returns -1, and the caller filters that out through size > 0.
         */
        private int readSample(MediaExtractor extractor, ByteBuffer buffer) {
            int length = extractor.readSampleData(buffer, 0);
            long timeMs = extractor.getSampleTime();
            int track = extractor.getSampleTrackIndex();
            bufferInfo.size = length;
            bufferInfo.offset = 0;
            bufferInfo.flags = extractor.getSampleFlags();
            bufferInfo.presentationTimeUs = timeMs;

            return track;
        }

        @Override
        public void run() {

            // Every video sample must fit in this single 512 KiB buffer.
            final int bufferSize = 512 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            // The format is reported before any sample, so startMuxer can have it before this
            // thread blocks in waitForStart on its first sample.
            if (outputListener != null) {
                MediaFormat format = videoExtractor.getTrackFormat(videoTrackIndex);
                outputListener.onVideoFormatChange(format);
            }
            do {
                if (!endOfStream) {
                    // The sample is read before advance(), so the last sample is still delivered
                    // on the pass that finds the end.
                    readSample(extractor, buffer);
                    endOfStream = !extractor.advance();
                    if (bufferInfo.size > 0 && outputListener != null) {
                        outputListener.onVideoData(buffer, bufferInfo);
                    }
                }
            } while (!(endOfStream || cancelled));

            if (outputListener != null) {
                // Called on cancel as well as at end of stream, so finishIfDone always sees the
                // video side finish.
                outputListener.onVideoFinished(cancelled);
            }
        }
    }

    /**
     * Apart from start()'s onError, these callbacks come from the threads that deliver audio and
     * video data.
     */
    public interface OnMp4MuxerListener {
        void onFinished();

        void onInterrupted();

        void onError();

        void onProgress(int progress);
    }

    public void setListener(OnMp4MuxerListener listener) {
        this.listener = listener;
    }

    /**
     * A single wait. On interruption the caller continues without waiting again.
     */
    private void waitForStart() {
        synchronized (startedFlag) {
            if (!startedFlag.get()) {
                try {
                    startedFlag.wait();
                } catch (InterruptedException ignore) {
                    /* do nothing */
                }
            }
        }
    }

    /**
     * Setting the flag under the lock before notifyAll means a feeder checking later skips the
     * wait rather than missing the signal.
     */
    private void signalStarted() {
        synchronized (startedFlag) {
            if (!startedFlag.get()) {
                startedFlag.set(true);
                startedFlag.notifyAll();
            }
        }
    }

    /**
     * Runs on whichever thread reports a format. It is synchronized with finishIfDone, and once
     * the muxer exists every later call returns at once.
     */
    private synchronized void startMuxer() {
        if (muxer != null) {
            return;
        }

        // Example: with audio present, a video format arriving first returns here, and the later
        // audio format call finds both and proceeds.
        if((hasAudio && audioFormat == null)  || videoFormat == null) {
            return;
        }

        // On failure, the video feed is cancelled and the feeders leave waitForStart without writing.
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            if (null != listener) {
                listener.onError();
            }
            try {
                if (null != muxer) {
                    muxer.release();
                }
            } catch (Exception e1) {
                // do nothing
            }
            muxer = null;
            // onError has been reported; cancelRequested also makes the later finishIfDone report
            // onInterrupted.
            skipAudio = true;
            cancelRequested = true;
            if (videoFeedThread != null) {
                videoFeedThread.setCancelled(true);
            }
            signalStarted();
            return;
        }

        if (hasVideo) {
            videoTrackIndex = muxer.addTrack(videoFormat);
        }

       if (audioFormat != null) {
           // This audio type is never added as a track, and its samples are dropped.
           if (audioFormat.getString(MediaFormat.KEY_MIME).equals("audio/ffmpeg")) {
               hasAudio = false;
               skipAudio = true;
           }

           if (hasAudio) {
               audioTrackIndex = muxer.addTrack(audioFormat);
           }
       }

        // MediaMuxer needs every addTrack call before start(), which is why this method waits for
        // all required formats.
        muxer.start();
        signalStarted();
    }

    private interface OnMediaOutputListener {
        void onVideoData(ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo);
        void onVideoFinished(boolean cancelled);
        void onVideoFormatChange(MediaFormat format);
    }
}
