/*
 * Plays a media source by decoding its video track onto a Surface and its audio track into a
 * streaming AudioTrack, with separate decoders, plus an optional looping background MediaPlayer.
 * prepare opens the extractors and codecs and records failures in errorCode. start reports that
 * code, or 4 for a wrong state, to listener, and otherwise starts every part and resets the clock.
 * stop and release step the state back through PREPARE to INIT. When audio exists its callback
 * reports progress and rewinds both tracks at end of stream; otherwise the video callback does
 * this. Video frames are paced against the time passed since startNanos, waiting on syncLock,
 * which seeks and stop interrupt.
 */
package com.uc.falcon.player;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(18)
public class MagicNormalPlayer implements ProgressCallbacks {

    /**
     * Receives the code from start when playback cannot begin.
     */
    private TrackMatcher listener;

    private VideoDecoder videoDecoder;
    private MediaDecoder audioDecoder;

    private Surface surface;
    private String dataSource;
    private MediaPlayer bgmPlayer;
    private String bgmPath;

    private boolean hasVideo;
    private boolean hasAudio;
    private boolean hasBgm;

    private long audioDurationUs;
    private long videoDurationUs;

    /**
     * Presentation time of the last audio buffer written. Decoded buffers with earlier timestamps
     * are dropped.
     */
    private long lastPositionUs;
    private long lastVideoTimeUs;
    /**
     * startNanos is the wall-clock moment when pacing restarted, and basePositionUs is the media
     * time that moment stands for. Seeks reset both fields together.
     */
    private long startNanos;
    private long basePositionUs;
    /**
     * Position the background music returns to on start and on each rewind.
     */
    private long bgmSeekMs;

    private byte[] audioBuffer;
    /**
     * Largest chunk given to AudioTrack.write in one call.
     */
    private int audioBufferSize;
    private AudioTrack audioTrack;
    private int videoWidth;
    private int videoHeight;

    private final Object syncLock = new Object();
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Its monitor guards the frame handshake in videoCallback. While it is true, the next decoded
     * frame is taken without pacing and any waiters are notified.
     */
    private final AtomicBoolean frameRequested = new AtomicBoolean(false);

    private State state = State.INIT;

    // 0: no error, 1: no track, 2: video codec failed, 3: audio codec failed, 4: bad state on start
    private int errorCode;

    private ProgressCallbacks.OnProgressListener progressCallback;
    private Startable endCallback;

    private float volume = 1.0f;
    private float bgmVolume = 1.0f;

    /**
     * The path is always used for the audio extractor, and for the video extractor only when no
     * descriptor is set.
     */
    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    private FileDescriptor descriptor = null;
    private long descriptorOffset = 0;
    private long descriptorLength = 0;

    /**
     * Only the video extractor reads from the descriptor; audio still opens dataSource.
     */
    public final void setDataSource(FileDescriptor dataSourceFD, long offset, long length) {
        descriptor = dataSourceFD;
        descriptorOffset = offset;
        descriptorLength = length;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    private enum State {
        INIT, PREPARE, PLAY, PAUSE
    }

    /**
     * Audio and video each get their own extractor, so each decoder keeps its own read position.
     * Opening errors are printed, and that track's index stays -1.
     */
    public synchronized void prepare() {
        Log.d("MagicPlayer", "Prepare");
        errorCode = 0;
        MediaExtractor audioExtractor = null;
        int audioTrackIndex = -1;
        try {
            audioExtractor = MediaUtils.openExtractor(dataSource);
            audioTrackIndex = MediaUtils.selectAudioTrack(audioExtractor);
            if (audioTrackIndex != -1) {
                hasAudio = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaExtractor videoExtractor = null;
        int videoTrackIndex = -1;
        try {
            if (descriptor != null) {
                videoExtractor = MediaUtils.openExtractor(descriptor, descriptorOffset, descriptorLength);
            } else {
                videoExtractor = MediaUtils.openExtractor(dataSource);
            }
            videoTrackIndex = MediaUtils.selectVideoTrack(videoExtractor);
            if (videoTrackIndex != -1) {
                hasVideo = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Preparing fails only when neither track is found; either track alone is enough to play.
        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Log.d("MagicPlayer", "Prepare fail, no track");
            errorCode = 1;
            return;
        }

        if (hasVideo) {
            MediaFormat format = videoExtractor.getTrackFormat(videoTrackIndex);
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            // For rotation 90 or 270 the dimensions are swapped to match what is shown. A
            // 1920x1080 track tagged with 90 reports 1080 wide and 1920 high.
            if (format.containsKey("rotation-degrees")) {
                int rotation = format.getInteger("rotation-degrees");
                if (rotation == 90 || rotation == 270) {
                    videoWidth = format.getInteger(MediaFormat.KEY_HEIGHT);
                    videoHeight = format.getInteger(MediaFormat.KEY_WIDTH);
                }
            }

            // videoDurationUs is the denominator for both audio and video progress; a file without
            // video uses audioDurationUs instead.
            videoDurationUs = format.getLong(MediaFormat.KEY_DURATION);
            String mime = MediaUtils.getMime(format);
            MediaCodec videoDecodec;
            try {
                videoDecodec = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("MagicPlayer", "Prepare fail, can not init video decode MediaCodec");
                errorCode = 2;
                return;
            }
            // Output renders straight to the Surface, so setSurface must come before prepare.
            videoDecodec.configure(format, surface, null, 0);
            videoDecoder = new VideoDecoder(videoExtractor, videoDecodec);
            videoDecoder.setListener(videoCallback);
        }

        if (hasAudio) {
            MediaFormat format = audioExtractor.getTrackFormat(audioTrackIndex);
            // Audio duration is optional and stays 0 without the key; it is only used for progress
            // when there is no video.
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                audioDurationUs = format.getLong(MediaFormat.KEY_DURATION);
            }
            String mime = MediaUtils.getMime(format);
            MediaCodec audioDecodec;
            try {
                audioDecodec = MediaCodec.createDecoderByType(mime);
                audioDecodec.configure(format, null, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("MagicPlayer", "Prepare fail, can not init video decode MediaCodec");
                errorCode = 3;
                return;
            }

            // The AudioTrack is built now from the track format; onFormatChanged replaces it if
            // the decoder reports a different output format.
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            configureAudioTrack(channelCount, sampleRate);
            audioDecoder = new MediaDecoder(audioExtractor, audioDecodec);
            audioDecoder.setListener(audioCallback);
        }

        // Errors in preparing the background music are only printed, and the player object is
        // still kept.
        if (hasBgm) {
            Log.d("MagicPlayer", "prepare bg music");
            bgmPlayer = new MediaPlayer();
            try {
                bgmPlayer.setLooping(true);
                bgmPlayer.setDataSource(bgmPath);
                bgmPlayer.setVolume(bgmVolume, bgmVolume);
                bgmPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Only reached when no early return fired. A failed prepare leaves the state unchanged and
        // errorCode non-zero.
        state = State.PREPARE;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public synchronized void start() {
        Log.d("MagicPlayer", "Start");
        // errorCode is checked before state, so a failed prepare reports its own code (1 to 3)
        // rather than 4.
        if (errorCode != 0) {
            if (listener != null) {
                listener.accept(errorCode);
            }
            return;
        }
        if (state != State.PREPARE) {
            if (listener != null) {
                listener.accept(4);
            }
            return;
        }

        if (hasAudio) {
            if (null != audioDecoder) {
                audioDecoder.start();
            }
            if (null != audioTrack) {
                audioTrack.play();
            }
        }

        if (hasVideo && null != videoDecoder) {
            // The listener is attached again because stop detaches it.
            videoDecoder.setListener(videoCallback);
            videoDecoder.start();
        }
        if (hasBgm && null != bgmPlayer) {
            Log.d("MagicPlayer", "start bg music");
            bgmPlayer.start();
            // Music starts and then jumps to bgmSeekMs.
            bgmPlayer.seekTo((int) bgmSeekMs);
        }

        state = State.PLAY;
        // The pacing clock is restarted at media time 0.
        startNanos = System.nanoTime();
        basePositionUs = 0;
        lastPositionUs = 0;
    }

    public synchronized void stop() {
        Log.d("MagicPlayer", "Stop");
        // Only a player that is playing or paused is stopped; in any other state the call does
        // nothing.
        if (state != State.PLAY && state != State.PAUSE) {
            return;
        }

        if (hasAudio) {
            if (null != audioDecoder) {
                audioDecoder.stop();
            }
            if (null != audioTrack) {
                audioTrack.stop();
            }
        }
        if (hasVideo) {
            // Wakes any frame callback paused in waitFor before the video decoder is stopped.
            wakeSync();
            if (null != videoDecoder) {
                // Detaching first keeps late frames from reaching this player's callbacks.
                videoDecoder.setListener(null);
                videoDecoder.stop();
            }
        }
        if (hasBgm && null != bgmPlayer) {
            bgmPlayer.stop();
        }
        state = State.PREPARE;
    }

    public synchronized void release() {
        // stop moves PLAY or PAUSE to PREPARE, so a started player is always released. From INIT
        // the check below returns without releasing anything.
        stop();
        Log.d("MagicPlayer", "Release");
        if (state != State.PREPARE) {
            return;
        }

        // The audio decoder frees its own codec and extractor when its decode thread ends, so only
        // the AudioTrack is released here.
        if (hasAudio) {
            if (null != audioTrack) {
                audioTrack.release();
            }
        }
        if (hasVideo) {
        }
        if (hasBgm && null != bgmPlayer) {
            bgmPlayer.release();
        }
        state = State.INIT;
    }

    private MediaDecoder.FrameListener audioCallback = new MediaDecoder.FrameListener() {
        @Override
        public void onFormatChanged(MediaFormat newFormat) {
            int sampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            // The old track is stopped and released before a new one is built with the new rate
            // and channel count.
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }

            configureAudioTrack(channelCount, sampleRate);
            if (audioTrack != null) {
                audioTrack.play();
            }
        }

        @Override
        public void onBufferDecoded(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // Buffers earlier than the last written position are skipped. After seekAudio sets
            // lastPositionUs, samples decoded from the sync point before the target are therefore
            // dropped.
            if (info.presentationTimeUs < lastPositionUs) {
                return;
            }
            // Narrows the buffer to its valid bytes [offset, offset + size) before copying.
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            // The array is reused while consecutive buffers have the same size.
            if (audioBuffer == null || audioBuffer.length != info.size) {
                audioBuffer = new byte[info.size];
            }
            buffer.get(audioBuffer);

            writeAudio(audioBuffer);
            lastPositionUs = info.presentationTimeUs;
            if (null != progressCallback) {
                // Video duration is preferred when there is video. At 5,000,000 us into a
                // 20,000,000 us track the progress is 0.25.
                long durationUs = hasVideo ? videoDurationUs : audioDurationUs;
                progressCallback.onProgress(lastPositionUs / (double) durationUs);
            }
        }

        @Override
        public void onEndOfStream(boolean playLooping) {
            Log.d("MagicPlayer", "音频解码结束");
            if (!hasAudio) {
                return;
            }
            seekAudioImmediate(0);
            seekVideo(0);
            if (null != endCallback) {
                endCallback.start();
            }
        }
    };

    private VideoDecoder.DecodeListener videoCallback = new VideoDecoder.DecodeListener() {
        @Override
        public void onFrameAvailable(MediaCodec.BufferInfo info) {
            // A requested frame is taken at once and its waiters are woken. Any other frame is
            // paced by shouldPresent while this monitor is held, and a late frame returns before
            // reporting progress.
            synchronized (frameRequested) {
                if (frameRequested.get()) {
                    lastVideoTimeUs = info.presentationTimeUs;
                    frameRequested.set(false);
                    frameRequested.notifyAll();
                } else if (!shouldPresent(info)) {
                    return;
                }
            }

            // Video reports progress only when there is no audio to drive it.
            if (!hasAudio && null != progressCallback) {
                progressCallback.onProgress(info.presentationTimeUs / (double) videoDurationUs);
            }
        }

        @Override
        public void onDecodeFinished(boolean playLooping) {
            Log.d("MagicPlayer", "视频解码结束");
            // Audio-driven playback rewinds from the audio callback; here only video-only playback
            // rewinds.
            if (!hasAudio) {
                seekVideoImmediate(0);
                seekAudio(0);
                if (null != endCallback) {
                    endCallback.start();
                }
            }
            // Wakes any waiter on a requested frame that will never arrive now that decoding has
            // finished.
            synchronized (frameRequested) {
                if (frameRequested.get()) {
                    frameRequested.set(false);
                    frameRequested.notifyAll();
                }
            }
        }
    };

    /**
     * Any channel count other than 2 uses the mono layout.
     */
    private void configureAudioTrack(int channels, int sampleRate) {
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        if (channels == 1) {
        } else if (channels == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        // The rate used for buffer sizing is at least 44100 Hz; the track itself uses the real
        // sampleRate.
        int minSampleRate = 44100;
        if (sampleRate > minSampleRate) {
            minSampleRate = sampleRate;
        }
        audioBufferSize = AudioTrack.getMinBufferSize(minSampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when it cannot compute a size.
        if (audioBufferSize <= 0) {
            // fall back to 100 ms of 16-bit PCM
            audioBufferSize = minSampleRate * channels * (16 / 8) * 100 / 1000;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(volume, volume);
    }

    /**
     * Splits a buffer into chunks of at most audioBufferSize. 40000 bytes with a 17640-byte limit
     * are written as 17640, 17640 and 4720 bytes. The do-while makes one write call even for an
     * empty buffer.
     */
    private void writeAudio(byte[] buffer) {
        int left = buffer.length, offset = 0;
        do {
            int writeSize;
            if (left > audioBufferSize) {
                writeSize = audioBufferSize;
            } else {
                writeSize = left;
            }
            if (audioTrack != null) {
                audioTrack.write(buffer, offset, writeSize);
            }
            offset += writeSize;
            left -= writeSize;
        } while (left > 0);
    }

    // Waits until the frame's presentation time; returns false if the frame is already late.
    private boolean shouldPresent(MediaCodec.BufferInfo info) {
        lastVideoTimeUs = info.presentationTimeUs;
        long now = System.nanoTime();
        // displayTimeUs is how far the frame lies past the pacing base. d is that minus the
        // elapsed wall-clock time, converted from microseconds to milliseconds.
        long displayTimeUs = lastVideoTimeUs - basePositionUs;
        long d = displayTimeUs - ((now - startNanos) / 1000);
        d /= 1000;
        // A frame exactly at the base, such as the first one after a seek, is shown at once.
        if (displayTimeUs == 0) {
            return true;
        } else if (d < 0) {
            return false;
        } else if (d == 0) {
            return true;
        }
        waitFor(d);
        return true;
    }

    /**
     * Sleeps up to ms milliseconds, and wakeSync can end the wait early. Callers never pass 0,
     * which would make Object.wait wait with no timeout.
     */
    private void waitFor(long ms) {
        synchronized (syncLock) {
            try {
                syncLock.wait(ms);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void wakeSync() {
        synchronized (syncLock) {
            syncLock.notifyAll();
        }
    }

    /**
     * Goes through MediaDecoder.seekTo, which waits for the decode thread, so it must not be
     * called from the audio decode thread.
     */
    private void seekAudio(long positionUs) {
        if (!hasAudio) {
            return;
        }
        if (null != audioDecoder) {
            audioDecoder.seekTo(positionUs);
        }
        lastPositionUs = positionUs;
    }

    /**
     * For use on the audio decode thread. The background music is rewound to bgmSeekMs even when
     * there is no audio track.
     */
    private void seekAudioImmediate(long positionUs) {
        if (!hasAudio) {
        } else {
            if (null != audioDecoder) {
                audioDecoder.seekImmediate(positionUs);
            }
            lastPositionUs = positionUs;
        }
        if (hasBgm && null != bgmPlayer) {
            bgmPlayer.seekTo((int) bgmSeekMs);
        }
    }

    private void seekVideo(long positionUs) {
        if (!hasVideo) {
            return;
        }
        // Wakes any frame waiting on the old timeline before the seek, then restarts pacing so
        // positionUs lines up with the current time.
        wakeSync();
        if (null != videoDecoder) {
            videoDecoder.seekTo(positionUs);
        }
        startNanos = System.nanoTime();
        basePositionUs = positionUs;
    }

    private void seekVideoImmediate(long positionUs) {
        if (!hasVideo) {
        } else {
            if (null != videoDecoder) {
                videoDecoder.seekImmediately(positionUs);
            }
            startNanos = System.nanoTime();
            basePositionUs = positionUs;
        }
        if (hasBgm && null != bgmPlayer) {
            bgmPlayer.seekTo((int) bgmSeekMs);
        }
    }

    /**
     * Applied at once if a track exists, and kept for any track that configureAudioTrack builds
     * later.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

}
