/*
 * Copies a video file's samples into a new MPEG-4 file, optionally remapping video timestamps with
 * a time effect or a cut-segment effect, and optionally replacing the audio with source audio
 * mixed with background music. start() opens separate audio and video extractors and adds both
 * tracks to a muxer. With music set, it also runs an AudioFileComposer, whose encoded output
 * arrives through a bounded queue. A SampleFeedThread then passes up to one audio and one video
 * sample per round to outputListener, which rewrites timestamps, writes them to the muxer and
 * reports progress. When both streams end, everything is released and the listener is told.
 */
package com.garbeto.media.shortvideo.transcode;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.facade.effect.TimeRemapper;
import com.garbeto.media.facade.effect.TransitionConfig;
import com.garbeto.media.shortvideo.source.VideoSource;
import com.garbeto.media.shortvideo.effect.EffectInfo;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(18)
public class VideoEffectTransformer {
    private static final String TAG = VideoEffectTransformer.class.getName();

    private Context context;
    private String inputPath;
    private String outputPath;
    private MediaExtractor audioExtractor;
    private MediaExtractor videoExtractor;
    private MediaMuxer muxer;
    /**
     * Hold extractor track indices until start() replaces them with the muxer's indices, which
     * writeSampleData needs.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private OnVideoEffectListener listener;
    private TimeRemapper timeEffect;
    private TransitionConfig cutEffect;
    private SampleFeedThread feedThread;
    private long durationUs;

    private AudioFileComposer audioComposer;
    private EffectInfo bgMusic;
    private float mixVolume;
    /**
     * Holds at most five items, so the composer's callback blocks in put() while the feed thread
     * lags behind.
     */
    private LinkedBlockingQueue audioQueue;

    public VideoEffectTransformer(Context context, String inputPath, String outputPath) {
        this.context = context;
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }

    public void start() {
        if (inputPath == null || outputPath == null) {
            Logger.e(TAG, "start fail, path is null");
            if (listener != null) {
                listener.onError();
            }
            return;
        }
        audioQueue = new LinkedBlockingQueue(5);
        try {
            audioExtractor = MediaUtils.createExtractor(inputPath);
            audioTrackIndex = MediaUtils.selectAudioTrack(audioExtractor);
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }

        try {
            videoExtractor = MediaUtils.createExtractor(inputPath);
            videoTrackIndex = MediaUtils.selectVideoTrack(videoExtractor);
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
        }

        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.e(TAG, "transform video fail, no track");
            if (listener != null) {
                listener.onError();
            }
            return;
        }

        boolean hasAudio = false;
        boolean hasVideo = false;
        MediaFormat audioFormat = null;
        MediaFormat videoFormat = null;
        if (audioTrackIndex != -1) {
            audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            hasAudio = true;
        }
        if (videoTrackIndex != -1) {
            videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            hasVideo = true;
            VideoSource videoSource = new VideoSource(inputPath, false);
            // The source duration, converted here to microseconds, sets the cut-effect limit and
            // the 100 mark for progress.
            durationUs = videoSource.getDuration() * 1000L;
        }
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Logger.e(TAG, Log.getStackTraceString(e));
            if (listener != null) {
                listener.onError();
            }
            return;
        }

        if (hasVideo) {
            videoTrackIndex = muxer.addTrack(videoFormat);
        }
        if (hasAudio) {
            audioTrackIndex = muxer.addTrack(audioFormat);
        }

        if (bgMusic != null) {
            VideoSource videoSource = new VideoSource(inputPath, false);
            // The composer decodes from audioExtractor; with music set, the feed thread takes
            // audio only from the queue and never reads this extractor.
            audioComposer = new AudioFileComposer(context, audioExtractor, bgMusic
                    , videoSource.getDuration());
            audioComposer.setComposeListener(new AudioComposer.AudioComposeListener() {
                @Override
                public void onAudioCompose(final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
                    QueueItem item = new QueueItem();
                    item.type = 0;
                    // duplicate() gives the queued buffer its own position and limit over the same
                    // bytes, and the BufferInfo is copied field by field. Later changes to the
                    // passed objects' positions or fields therefore do not reach the queued item.
                    item.payload.put("ByteBuffer", byteBuf.duplicate());
                    MediaCodec.BufferInfo copyBufInfo = new MediaCodec.BufferInfo();
                    copyBufInfo.set(bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs,
                            bufferInfo.flags);
                    item.payload.put("BufferInfo", copyBufInfo);
                    try {
                        audioQueue.put(item);
                    } catch (InterruptedException e) {
                    }
                }

                @Override
                public void onProgress(float v) {

                }

                @Override
                public void onFinished(boolean interrupted) {
                    QueueItem item = new QueueItem();
                    // Type 1 carries no payload; it tells the feed thread that composed audio has
                    // ended.
                    item.type = 1;
                    try {
                        audioQueue.put(item);
                    } catch (InterruptedException e) {
                    }
                }

                @Override
                public void onAudioFormatChange(MediaFormat mediaFormat) {

                }
            });
            audioComposer.setVolumes(mixVolume, bgMusic.speed);
            audioComposer.prepare();
            audioComposer.start();
        }

        feedThread = new SampleFeedThread(audioExtractor, videoExtractor);
        feedThread.setOutputListener(outputListener);
        feedThread.setInjectedQueue(audioQueue);
        // Every track is added before start(), as MediaMuxer requires, and start() runs before the
        // thread writes any sample.
        muxer.start();
        feedThread.start();
    }

    /**
     * Called from the feed thread when sampling ends. It stops the composer, drops queued audio,
     * and releases the extractors and muxer, nulling each one so a second call skips it.
     */
    private void release() {
        if (audioComposer != null) {
            audioComposer.stop();
        }
        if (audioQueue != null) {
            audioQueue.clear();
        }
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Runs on the feed thread. Video and audio each keep their first timestamp as the zero point
     * for progress.
     */
    private OnMediaOutputListener outputListener = new OnMediaOutputListener() {
        private long videoStartTimeUs = -1;
        private long audioStartTimeUs = -1;
        private int videoProgress = 0;
        private int audioProgress = 0;

        @Override
        public void onMediaData(ByteBuffer data, MediaCodec.BufferInfo bufferInfo, boolean isAudio) {
            long timeStampUs = bufferInfo.presentationTimeUs;
            if (!isAudio) {
                if (videoStartTimeUs == -1) {
                    videoStartTimeUs = timeStampUs;
                }
                if (timeEffect != null) {
                    timeStampUs = timeEffect.remapTime(bufferInfo.presentationTimeUs);
                    bufferInfo.presentationTimeUs = timeStampUs;
                } else if (cutEffect != null) {
                    timeStampUs = bufferInfo.presentationTimeUs;
                    // Once a sample passes the current segment's end, the next segment is chosen,
                    // the video extractor seeks to its start, and this sample is dropped. After
                    // the last segment, samples pass through. The seek runs on the feed thread
                    // between reads, so it applies to the next video read.
                    if (timeStampUs > cutEffect.getEnd() && !cutEffect.isComplete()) {
                        cutEffect.advance();
                        feedThread.seekVideo(cutEffect.getStart());
                        return;
                    }
                    timeStampUs = cutEffect.remapTime(timeStampUs);
                    bufferInfo.presentationTimeUs = timeStampUs;
                    // Video stops once the remapped time is more than durationUs past the first
                    // video timestamp.
                    if (timeStampUs - videoStartTimeUs > durationUs) {
                        feedThread.stopVideo(true);
                    }
                }
                if (durationUs > 0) {
                    // Percent of durationUs: for example, 2,500,000 us past the start of a
                    // 10,000,000 us source gives 25.
                    videoProgress = (int) ((timeStampUs - videoStartTimeUs) * 100 / durationUs);
                }
                muxer.writeSampleData(videoTrackIndex, data, bufferInfo);
            } else if (isAudio) {
                if (audioStartTimeUs == -1) {
                    audioStartTimeUs = timeStampUs;
                }
                if (durationUs > 0) {
                    audioProgress = (int) ((timeStampUs - audioStartTimeUs) * 100 / durationUs);
                }
                muxer.writeSampleData(audioTrackIndex, data, bufferInfo);
            }
            if (listener != null) {
                // The smaller of the two percentages is reported.
                listener.onProgress(Math.min(audioProgress, videoProgress));
            }
        }

        @Override
        public void onMediaFinished(boolean interrupted) {
            // Resources are released before the listener hears of the end.
            release();
            if (interrupted) {
                if (listener != null) {
                    listener.onInterrupted();
                }
            } else {
                if (listener != null) {
                    listener.onFinished();
                }
            }
        }
    };

    public void setListener(OnVideoEffectListener listener) {
        this.listener = listener;
    }

    /**
     * A null argument is ignored. A non-null one clears any cut effect, so of the two setters the
     * last non-null call wins.
     */
    public void setTimeEffect(TimeRemapper timeEffect) {
        if (timeEffect != null) {
            this.timeEffect = timeEffect;
            this.cutEffect = null;
        }
    }

    public void setCutEffect(TransitionConfig cutEffect) {
        if (cutEffect != null) {
            // advance() works on a reset copy rather than the passed object, so segments are
            // walked from the first.
            this.cutEffect = cutEffect.copy();
            this.cutEffect.reset();
            this.timeEffect = null;
        }
    }

    /**
     * Read only in start(), so it takes effect only when called before it.
     */
    public void setBgMusic(EffectInfo bgMusic, float volume) {
        this.bgMusic = bgMusic;
        mixVolume = volume;
    }

    private interface OnMediaOutputListener {
        void onMediaData(ByteBuffer data, MediaCodec.BufferInfo bufferInfo, boolean isAudio);

        void onMediaFinished(boolean interrupted);
    }

    public interface OnVideoEffectListener {
        void onFinished();

        void onError();

        void onProgress(int progress);

        void onInterrupted();
    }

    private class SampleFeedThread extends Thread {
        private MediaExtractor audioExtractor;
        private MediaExtractor videoExtractor;
        private LinkedBlockingQueue<QueueItem> injectedQueue;
        /**
         * One BufferInfo is reused for every extractor read, so each sample's info holds only
         * until the next readSample call.
         */
        private MediaCodec.BufferInfo bufferInfo;
        private OnMediaOutputListener outputListener;
        private boolean audioDone = false;
        private boolean videoStopped = false;
        private boolean interrupted;

        public SampleFeedThread(MediaExtractor audioExtractor, MediaExtractor videoExtractor) {
            this.audioExtractor = audioExtractor;
            this.videoExtractor = videoExtractor;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        public void setInjectedQueue(LinkedBlockingQueue<QueueItem> injectedQueue) {
            this.injectedQueue = injectedQueue;
        }

        public void setOutputListener(OnMediaOutputListener listener) {
            this.outputListener = listener;
        }

        public void stopVideo(boolean stop) {
            this.videoStopped = stop;
        }

        public void seekVideo(long time) {
            videoExtractor.seekTo(time, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }

        /**
         * Reads the current sample into the buffer at offset 0 and fills bufferInfo. At end of
         * stream readSampleData returns -1, so size becomes -1, and callers skip it by checking
         * size > 0.
         */
        private int readSample(MediaExtractor extractor, ByteBuffer byteBuffer) {
            int readSize = extractor.readSampleData(byteBuffer, 0);
            long sampleTime = extractor.getSampleTime();
            int sampleTrackIndex = extractor.getSampleTrackIndex();
            bufferInfo.offset = 0;
            bufferInfo.size = readSize;
            bufferInfo.flags = extractor.getSampleFlags();
            bufferInfo.presentationTimeUs = sampleTime;
            return sampleTrackIndex;
        }

        @Override
        public void run() {
            // One 512 KiB buffer serves both extractors; each sample is written out before the
            // next read overwrites it.
            ByteBuffer byteBuffer = ByteBuffer.allocate(512 * 1024);
            boolean complete = false;
            do {
                QueueItem item = null;
                // Polls without blocking and takes at most one queued item per round.
                if (injectedQueue != null && !injectedQueue.isEmpty()) {
                    item = injectedQueue.poll();
                }
                if (item != null && item.type == 1) {
                    audioDone = true;
                }
                // Without music, one source audio sample is copied per round. With music, only a
                // polled type 0 item is written, and audio ends on the type 1 item.
                if (!audioDone) {
                    if (bgMusic == null) {
                        readSample(audioExtractor, byteBuffer);
                        audioDone = !audioExtractor.advance();
                        if (bufferInfo.size > 0) {
                            if (outputListener != null) {
                                outputListener.onMediaData(byteBuffer, bufferInfo, true);
                            }
                        }
                    } else if (item != null && item.type == 0) {
                        ByteBuffer buffer = (ByteBuffer) item.payload.get("ByteBuffer");
                        MediaCodec.BufferInfo info = (MediaCodec.BufferInfo) item.payload.get("BufferInfo");
                        if (info.size > 0) {
                            if (outputListener != null) {
                                outputListener.onMediaData(buffer, info, true);
                            }
                        }
                    }
                }
                if (!videoStopped) {
                    readSample(videoExtractor, byteBuffer);
                    // advance() returning false marks the end of video; the cut effect can also
                    // set this through stopVideo().
                    videoStopped = !videoExtractor.advance();
                    if (bufferInfo.size > 0) {
                        if (outputListener != null) {
                            outputListener.onMediaData(byteBuffer, bufferInfo, false);
                        }
                    }
                }
                complete = (videoStopped && audioDone) || interrupted;
            } while (!complete);
            if (outputListener != null) {
                outputListener.onMediaFinished(interrupted);
            }
        }
    }

    /**
     * Queue entry: type 0 carries a ByteBuffer and a BufferInfo under those payload keys, and type
     * 1 marks the end of composed audio.
     */
    private class QueueItem {
        public int type = -1;
        public HashMap<String, Object> payload = new HashMap<>();
    }
}
