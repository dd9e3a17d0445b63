/*
 * Plays one media file's audio and video with adjustable speed. prepare() builds a separate
 * extractor and decoder for each track, sends video into a SurfaceTexture that a GL thread latches
 * through updateTexture(), and sends PCM to an AudioTrackPlayer, passing it through SoundTouch
 * whenever speed, pitch or rate differ from 1. The audio clock paces video frames, or the wall
 * clock when there is no audio. Calls go prepare, start, then resume: start runs only video, the
 * first frame parks it at zero, and resume starts audio.
 */
package com.garbeto.media.shortvideo.player;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import com.garbeto.media.codec.ConfigCenter;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.device.DeviceQuirks;
import com.garbeto.media.shortvideo.IPtsProvider;
import com.garbeto.media.shortvideo.audio.SoundTouch;
import com.garbeto.media.video.AudioTrackPlayer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/***
 * 支持变速的音视频播放器
 * 视频解码到SurfaceTexture，音频通过AudioTrack播放，视频按音频时钟同步
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaSpeedPlayer {

    private static final String TAG = "MediaSpeedPlayer";

    /***
     * 播放器状态
     */
    private enum State {
        INIT, PREPARE, PLAY, PAUSE
    }


    private String dataSource;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private final Object frameLock = new Object();
    private boolean frameAvailable = false;//present a new frame
    private MagicVideoNormalDecoder videoDecoder;
    private MagicAudioDecoder audioDecoder;
    private AudioTrackPlayer audioOutput;
    private final Object waitLock = new Object();
    /**
     * Moves INIT to PREPARE (prepare), PLAY (start or resume), PAUSE (first frame, pause or
     * seekTo), and back to PREPARE (stop).
     */
    private State state = State.INIT;
    private boolean hasVideo;
    private boolean hasAudio;

    private int audioBufferSize;
    private byte[] audioBuffer;
    /**
     * The value -1, set by start, seekTo and an audio-less resume, makes the next decoded frame
     * set a new anchor.
     */
    private long lastPresentationUs;//视频pts计时基准
    private float speed = 1.0f;
    private float pitchScale = 1.0f;
    private float rateScale = 1.0f;

    private SoundTouch soundTouch = null;

    /** 自己维护的纹理Id **/
    private int textureId = -1;

    /** 视频帧数 **/
    private int frameCount = 0;
    /** 标记视频第一帧到达后已停在起始位置 **/
    private boolean firstFramePending = false;

    /** 首帧到达后恢复播放时为true，此时启动音频解码而不是恢复 **/
    private boolean resuming = false;

    /** 当前音频播放时间（微秒） **/
    private long audioPtsUs = 0;
    /** 存入声卡的数据量 **/
    private volatile int writtenBytes = 0;
    /** 标记pts计时基准点时间 **/
    private long clockBaseUs = -1;
    /**
     * Sample rate and channel count come from the audio format and are refreshed on a format
     * change; bytesToUs and configureAudioTrack both depend on them.
     */
    private int sampleRate = 0;
    private int channelCount = 0;
    private final Object ptsLock = new Object();

    /** 标记音频缓冲区共享数据的锁 **/
    private final ReentrantLock bufferLock = new ReentrantLock();

    private DuetVideoListener playbackListener;
    private byte[] soundTouchBuffer;

    /** 视频seek请求标记 **/
    private final AtomicBoolean videoSeekPending = new AtomicBoolean(false);
    private OnErrorListener errorListener;
    /**播放器错误状态 0，正常**/
    private int errorCode = 0;

    /**
     * The first call after start or resume fixes clockBaseUs to the current monotonic time. While
     * the track plays, audio still queued in it is subtracted, so the result is base plus audio
     * actually heard. Example: base 5000000, audioPtsUs 300000, delay 40000 gives 5260000.
     */
    public long getCurrentPts() {
        synchronized (ptsLock) {
            if (clockBaseUs == -1) {
                clockBaseUs = System.nanoTime() / 1000;
            }
            long ptsUs = audioPtsUs;
            if (audioOutput.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                ptsUs -= getAudioDelayUs();
            }
            return ptsUs + clockBaseUs;
        }
    }


    public MediaSpeedPlayer() {
        audioOutput = new AudioTrackPlayer();
    }

    public IPtsProvider getPtsProvider() {
        return ptsProvider;
    }

    /**
     * 基于播放器时间戳的pts提供者
     */
    private class PtsProvider implements IPtsProvider {

        /**
         * Keeps the last value handed out by getPts.
         */
        private long lastPts;

        @Override
        public long getPts() {
            lastPts = getCurrentPts();
            return lastPts;
        }
    }

    private PtsProvider ptsProvider = new PtsProvider();


    /**
     * 设置播放器监听
     */
    public void setPlaybackListener(DuetVideoListener listener) {
        this.playbackListener = listener;
    }

    /**
     * Runs for each decoded video frame and sets the flag that updateTexture consumes. The first
     * frame calls pauseAtStart outside frameLock. It marks firstFramePending only when that frame
     * did not arrive during resume(), so that the next resume starts the audio decoder.
     */
    private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            boolean first = false;
            synchronized (frameLock) {
                frameAvailable = true;//frameAvailable体现视频到达
                frameCount++;
                if (frameCount == 1) {
                    if (!resuming) {
                        firstFramePending = true;//标记第一帧到达，先停住视频
                    }
                    first = true;
                }
            }
            if (first) {
                pauseAtStart();
                Logger.log(TAG, "FIRST FRAME");
            }
        }
    };

    /**
     * Needs a current GL context. It uses the external OES target only when asked and on API 15 or
     * higher, otherwise GL_TEXTURE_2D, with linear filtering and edge clamping, and returns the
     * new texture name.
     */
    public static int createTexture(boolean isOES) {
        int texture;
        int[] textures = new int[1];
        int textureType = GLES20.GL_TEXTURE_2D;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && isOES) {
            textureType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        }

        // create texture object
        GLES20.glGenTextures(1, textures, 0);
        texture = textures[0];

        // bind texture object
        GLES20.glBindTexture(textureType, texture);

        // set texture option
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(textureType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture;
    }

    /**
     * On API 19 and below the SurfaceTexture is detached right away and textureId reset to -1, so
     * that updateTexture later creates and attaches a texture in the calling GL context.
     */
    private void initSurface() {
        this.textureId = createTexture(true);
        surfaceTexture = new SurfaceTexture(this.textureId);
        surface = new Surface(surfaceTexture);
        surfaceTexture.setOnFrameAvailableListener(frameListener);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            surfaceTexture.detachFromGLContext();
            this.textureId = -1;
        }
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Call on the GL thread. It attaches a texture lazily if none is attached, latches a frame
     * only when onFrameAvailable has flagged one, and returns -1 if no SurfaceTexture ever
     * existed.
     */
    public int updateTexture() {
        synchronized (frameLock) {
            if (this.textureId == -1 && surfaceTexture != null) {
                this.textureId = createTexture(true);
                surfaceTexture.attachToGLContext(this.textureId);
            }
            if (frameAvailable && surfaceTexture != null) {
                frameAvailable = false;
                surfaceTexture.updateTexImage();
            }
        }
        return textureId;
    }

    /**
     * Shares frameLock with release, so the SurfaceTexture cannot be released mid-call; mtx is
     * left untouched when there is none.
     */
    public void getTransformMatrix(float[] mtx) {
        synchronized (frameLock) {
            if (surfaceTexture != null) {
                surfaceTexture.getTransformMatrix(mtx);
            }
        }
    }

    /*******
     * 准备播放
     */
    public synchronized void prepare() {
        // Error codes: 1 for an extractor failure or no usable track, 2 when the video codec
        // cannot be created, 3 when the audio codec cannot be created or configured. start()
        // reports any nonzero code.
        errorCode = 0;
        //create and select audio track
        MediaExtractor audioExtractor;
        int audioTrackIndex = -1;
        try {
            // Audio and video each get their own extractor, so each decoder advances its own read
            // position.
            audioExtractor = MediaUtils.createExtractor(dataSource);
            audioTrackIndex = MediaUtils.selectAudioTrack(audioExtractor);
            if (audioTrackIndex != -1) {
                hasAudio = true;
            }
        } catch (Exception e) {
            Logger.log(TAG, "Get Audio Track Fail");
            errorCode = 1;
            playbackListener.onError(errorCode);
            return;

        }

        //create and select video track
        MediaExtractor videoExtractor;
        int videoTrackIndex = -1;
        try {
            videoExtractor = MediaUtils.createExtractor(dataSource);
            videoTrackIndex = MediaUtils.selectVideoTrack(videoExtractor);
            if (videoTrackIndex != -1) {
                hasVideo = true;
            }
        } catch (Exception e) {
            Logger.log(TAG, "Get Video Track Fail");
            errorCode = 1;
            playbackListener.onError(errorCode);
            return;

        }

        //corner case,noting to do
        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.log(TAG, "Prepare fail, no track");
            errorCode = 1;
            playbackListener.onError(errorCode);
            return;
        }

        //create video decoder
        if (hasVideo) {
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);
            String mime = MediaUtils.getMime(videoFormat);
            MediaCodec videoDecoderCodec;
            try {
                videoDecoderCodec = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.log(TAG, "Prepare fail, can not init video decode MediaCodec");
                errorCode = 2;
                playbackListener.onError(errorCode);
                return;
            }
            // The output surface must exist before configure, because the video codec renders
            // straight into it.
            initSurface();
            videoDecoderCodec.configure(videoFormat, surface, null, 0);
            videoDecoder = new MagicVideoNormalDecoder(videoExtractor, videoDecoderCodec);
            videoDecoder.setVideoDecodeListener(videoListener);
        }

        //create audio decoder
        if (hasAudio) {
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            // On this device, is-adts=1 is added only when the format lacks the key and the config
            // value "audio-mixed" is exactly "1".
            if (DeviceQuirks.isMeizuPro6()) {
                //根据配置补充is-adts信息
                if (!audioFormat.containsKey(MediaFormat.KEY_IS_ADTS)) {
                    if (!TextUtils.isEmpty(ConfigCenter.getInstance().getValue("audio-mixed"))) {
                        if ("1".equals(ConfigCenter.getInstance().getValue("audio-mixed"))) {
                            audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
                        }
                    }
                }
            }

            String mime = MediaUtils.getMime(audioFormat);
            MediaCodec audioDecoderCodec;
            try {
                audioDecoderCodec = MediaCodec.createDecoderByType(mime);
                audioDecoderCodec.configure(audioFormat, null, null, 0);
            } catch (Exception e) {
                Logger.log(TAG, "Prepare fail, can not init video decode MediaCodec");
                errorCode = 3;
                playbackListener.onError(errorCode);
                return;
            }

            // These values feed configureAudioTrack now and SoundTouch later, once the decoder
            // reports its output format.
            sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            configureAudioTrack();
            audioDecoder = new MagicAudioDecoder(audioExtractor, audioDecoderCodec);
            audioDecoder.setDecodeListener(audioListener);
        }
        state = State.PREPARE;
        Logger.log(TAG, "prepare");
    }

    /***
     * 开始播放，视频首帧到达后停在起始位置，等待resume
     */
    public synchronized void start() {
        // Clears the video anchor even when start then fails.
        lastPresentationUs = -1;
        if (errorCode != 0){//播放出错
            if (errorListener != null){
                errorListener.onError(errorCode);
            }
            return;
        }
        // Any state other than PREPARE is reported as error 4, and only through errorListener.
        if (state != State.PREPARE) {
            if (errorListener != null){
                errorListener.onError(4);
            }
            return;
        }
        // Only video starts here; the audio decoder waits for the first frame and the resume()
        // that follows.
        if (hasVideo && videoDecoder != null) {
            videoDecoder.start();
        }
        state = State.PLAY;
        // Restarts the audio clock from zero and re-bases it on the next getCurrentPts.
        audioPtsUs = 0;
        writtenBytes = 0;
        clockBaseUs = -1;
        Logger.log(TAG, "start");
    }

    /**
     * Runs when the first frame arrives: it seeks video back to 0 and pauses it. Calls that come
     * when the state is not PLAY are ignored.
     */
    private synchronized void pauseAtStart() {
        if (state != State.PLAY) {
            return;
        }//not start
        if (hasVideo && videoDecoder != null) {
            videoDecoder.seekAndPause(0);
        }
        state = State.PAUSE;
        Logger.log(TAG, "pauseVideoToStart");
    }

    /***
     * 供外部调用
     *
     */
    public synchronized void seekTo(int msec) {
        // Only PLAY and PAUSE accept a seek. The player always ends paused at the target, and
        // resume() restarts it.
        if (state == State.PLAY || state == State.PAUSE) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            return;
        }

        if (hasVideo && videoDecoder != null) {
            videoDecoder.seekAndPause(msec);
        }
        if (hasAudio && audioDecoder != null) {
            audioDecoder.seekTo(msec);
        }
        // Dropping queued PCM keeps stale audio from playing after the jump; writtenBytes is
        // zeroed to match.
        audioOutput.pause();
        audioOutput.flush();
        // Undoes the mute applied when the audio decoder reached its end.
        audioOutput.setVolume(1, 1);
        // Example: msec 1500 sets the audio clock to 1500000 us.
        audioPtsUs = msec * 1000;//ms to us
        writtenBytes = 0;

        // A seek clears the anchor so the next decoded frame sets it again.
        lastPresentationUs = -1;
        state = State.PAUSE;
    }

    public synchronized void pause() {
        if (state != State.PLAY) {
            return;
        }
        // The backlog is subtracted before the flush, while the track still knows its position, so
        // the clock keeps the time actually heard rather than the time written.
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.pause();
            }
            audioOutput.pause();
            audioPtsUs -= getAudioDelayUs();
            audioOutput.flush();
            writtenBytes = 0;

            if (soundTouch != null) {
                soundTouch.clear();
            }
        }

        if (hasVideo && videoDecoder != null) {
            videoDecoder.pause();
        }
        state = State.PAUSE;
        Logger.log(TAG, "pause");
    }

    public synchronized void resume() {
        if (state != State.PAUSE) {
            return;
        }

        // Clearing clockBaseUs re-bases the clock at the next read, so time spent paused is not
        // counted.
        writtenBytes = 0;
        clockBaseUs = -1;
        if (!hasAudio) {
            lastPresentationUs = -1;
        }

        // The first resume after start comes here. It starts the audio decoder, and the resuming
        // flag keeps it from also calling audioDecoder.resume() on a decoder that was never
        // paused.
        if (firstFramePending) {
            //first frame reach, start to run audio
            firstFramePending = false;
            resuming = true;
            if (audioDecoder != null) {
                audioDecoder.start();
            }
        }

        if (hasAudio) {
            if (audioDecoder != null && !resuming) {
                audioDecoder.resume();
            }
            audioOutput.play();
        }

        if (hasVideo && videoDecoder != null) {
            videoDecoder.resume();
        }


        resuming = false;
        state = State.PLAY;
        Logger.log(TAG, "resume");
    }

    public synchronized void stop() {
        if (state != State.PLAY && state != State.PAUSE) {
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.setDecodeListener(null);
            }
            audioOutput.stop();
            if (soundTouch != null) {
                soundTouch.release();
            }
        }

        if (hasVideo) {
            // Wakes a video thread blocked in waitFor, so it does not sleep out a frame delay
            // before its decoder stops.
            notifyWaiters();
            if (videoDecoder != null) {
                videoDecoder.stop();
                videoDecoder.setVideoDecodeListener(null);
            }
        }

        // Returns to PREPARE, which is the state release() requires.
        state = State.PREPARE;
        Logger.log(TAG, "stop");
    }

    public synchronized void release() {
        // Stops first. Then release frees only when the state is PREPARE, so a player still in
        // INIT frees nothing.
        stop();
        if (state != State.PREPARE) {
            return;
        }
        if (hasAudio) {
            audioOutput.release();
        }
        if (null != surface) {
            surface.release();
            surface = null;
        }
        synchronized (frameLock) {
            if (null != surfaceTexture) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
        }
        // Needs a current GL context; texture names of 0 or less are skipped.
        if (this.textureId > 0) {
            int[] textures = new int[]{this.textureId};
            GLES20.glDeleteTextures(1, textures, 0);
            this.textureId = -1;
        }

        Logger.log(TAG, "release");
    }

    /**
     * Any channel count other than 2 is set up as mono.
     */
    private void configureAudioTrack() {
        int channelConfig;
        if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channelCount == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }

        audioBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT);

        if (audioBufferSize <= 0) {
            // If the minimum buffer query gives 0 or an error, 100 ms of 16-bit PCM is used
            // instead. Example: 44100 Hz stereo gives 44100*2*2*100/1000 = 17640 bytes.
            audioBufferSize = sampleRate * channelCount * 2 * 100 / 1000;
        }

        audioOutput.init(AudioManager.STREAM_MUSIC, sampleRate,
                channelConfig, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize,
                AudioTrack.MODE_STREAM);
        audioOutput.setVolume(1, 1);
    }

    /**
     * Converts whole 16-bit frames to microseconds, scaled by speed. Example: 17640 bytes at 44100
     * Hz stereo is 4410 frames, so 100000 us at speed 1 and 200000 us at speed 2. A partial frame
     * is truncated first.
     */
    private long bytesToUs(long bytes) {
        long ret= (long) (bytes / (channelCount * 2)
		        * 1000000L * speed / sampleRate);
        return ret;
    }

    /***
     * 已写入声卡但尚未播放的音频时长
     */
    private long getAudioDelayUs() {
        // Treats the playback position as a frame count and turns it into bytes. Bytes written
        // minus bytes played is what sits unplayed in the track.
        return bytesToUs((long) (writtenBytes - audioOutput.getPlaybackPosition() * 2 * channelCount));
    }

    /*************
     * 写入声卡，变速时先经过SoundTouch处理
     */
    private void writeAudio(byte[] source) {
        // At unity settings PCM goes straight to the track in chunks of at most audioBufferSize.
        // Example: 10000 bytes with a 4096-byte buffer go out as 4096, 4096 and 1808.
        if (pitchScale == 1.f && rateScale == 1.f && speed == 1.f) {
            int written = 0;
            int remaining = source.length;
            int expect;
            do {
                if (remaining > audioBufferSize) {
                    expect = audioBufferSize;
                } else {
                    expect = remaining;
                }
                audioOutput.write(source, written, expect);
                synchronized (ptsLock) {
                    if (State.PLAY == state) {//暂停中不更新时钟
                        writtenBytes += expect;
                        audioPtsUs += bytesToUs(expect);
                    }
                }
                written += expect;
                remaining -= expect;
            } while (remaining > 0);
        } else {
            // Otherwise SoundTouch takes the input, and its output is drained until getBytes
            // returns 0 or less. If soundTouch is null, nothing is written.
            if (soundTouch != null) {
                soundTouch.putBytes(source);
            }
            // Allocated once, at the track buffer size of that moment.
            if (null == soundTouchBuffer) {
                soundTouchBuffer = new byte[audioBufferSize];
            }
            if (soundTouch != null) {
                int nSamplesReceived = soundTouch.getBytes(soundTouchBuffer);
                while (nSamplesReceived > 0) {
                    audioOutput.write(soundTouchBuffer, 0, nSamplesReceived);
                    synchronized (this) {
                        if (state == State.PLAY) {
                            writtenBytes += nSamplesReceived;
                            audioPtsUs += bytesToUs(nSamplesReceived);
                        }
                    }
                    nSamplesReceived = soundTouch.getBytes(soundTouchBuffer);
                }
            }
        }
    }

    /*************
     * 视频帧早于音频时钟时等待
     * @param bufferInfo
     */
    private void waitForVideoFrame(MediaCodec.BufferInfo bufferInfo) {
        // elapsedUs is the audio time elapsed since the clock origin, or the wall-clock time
        // without an audio track. Both 0 and -1 in lastPresentationUs make the current frame, less
        // elapsedUs, the anchor. Example: anchor 1000000, frame 1100000, elapsedUs 60000 gives
        // minus 40000, so a 40 ms wait. Late frames, or frames ahead by 8 ms or less, go straight
        // through.
        long elapsedUs = getCurrentPts() - this.clockBaseUs;
        if (!hasAudio) {
            elapsedUs = System.nanoTime() / 1000 - this.clockBaseUs;
        }
        if (lastPresentationUs <= 0) {
            lastPresentationUs = bufferInfo.presentationTimeUs - elapsedUs;
        }
        long minus = bufferInfo.presentationTimeUs - lastPresentationUs - elapsedUs;
        if (minus < 0) {
            return;
        }

        if (minus > 8000) {
            waitFor(minus / 1000);
        }
    }

    /**
     * A timed wait on waitLock; notifyWaiters cuts it short and an interrupt ends it early.
     */
    private void waitFor(long millis) {
        synchronized (waitLock) {
            try {
                waitLock.wait(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyWaiters() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    private void seekAudio(long usec) {
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.seekDirectly(usec);
            }
        }
    }

    /**
     * Speed scales bytesToUs. Any value other than 1 also sends audio through SoundTouch, once one
     * exists.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
        if (soundTouch != null) {
            soundTouch.setTempo(this.speed);
        }
    }

    private MagicAudioDecoder.AudioDecodeListener audioListener = new MagicAudioDecoder.AudioDecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer audioBuffer, MediaCodec.BufferInfo bufferInfo) {
            // bufferLock serialises use of the shared audioBuffer array across decoder callbacks.
            bufferLock.lock();
            try {
                ((Buffer) audioBuffer).position(bufferInfo.offset);
                ((Buffer) audioBuffer).limit(bufferInfo.offset + bufferInfo.size);
                // The copy array is reallocated only when the chunk size changes.
                if (MediaSpeedPlayer.this.audioBuffer == null || MediaSpeedPlayer.this.audioBuffer.length != bufferInfo.size) {
                    MediaSpeedPlayer.this.audioBuffer = new byte[bufferInfo.size];
                }
                // Copies only the valid bytes, from offset to offset+size, as set on the line
                // above.
                audioBuffer.get(MediaSpeedPlayer.this.audioBuffer);
                writeAudio(MediaSpeedPlayer.this.audioBuffer);
            } catch (Exception e) {
                // A failure here is logged and the chunk is dropped.
                Logger.log(TAG, "error");
            } finally {
                bufferLock.unlock();
            }
        }

        @Override
        public void onAudioDecodeFinished(boolean endOfStream) {
            Logger.log(TAG, "音频解码结束");
            // At end of stream audio is rewound to 0 and muted until seekTo restores the volume.
            seekAudio(0);
            audioOutput.setVolume(0, 0);
        }

        @Override
        public void onAudioFormatChanged(MediaFormat format) {
            // Rebuilds the track for the new format and starts it, then replaces SoundTouch with
            // one set to the current speed.
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            configureAudioTrack();
            audioOutput.play();

            if (soundTouch != null) {
                soundTouch.clear();
                soundTouch.release();
            }
            initSoundTouch();
            if (soundTouch != null) {
                soundTouch.init();
                soundTouch.setTempo(speed);
            }
        }
    };

    private void initSoundTouch() {
        soundTouch = new SoundTouch(0, channelCount, sampleRate, 2, speed, pitchScale);
        soundTouch.setRate(rateScale);
    }

    private MagicVideoNormalDecoder.VideoDecodeListener videoListener = new MagicVideoNormalDecoder.VideoDecodeListener() {
        @Override
        public void onVideoDecode(MediaCodec.BufferInfo bufferInfo) {
            // When a seek is pending, this frame clears the flag and wakes threads waiting on it
            // instead of being paced; otherwise it waits for the audio clock.
            synchronized (videoSeekPending) {
                if (!videoSeekPending.get()) {
                    waitForVideoFrame(bufferInfo);
                } else {
                    videoSeekPending.set(false);//置位
                    videoSeekPending.notifyAll();//唤醒seek
                }
            }
        }

        @Override
        public void onVideoDecodeFinished(boolean endOfStream) {
            Logger.log(TAG, "视频解码结束");
            finishPlayback();
        }
    };

    /**
     * 暂停视频和音频，调用结束监听
     */
    private void finishPlayback() {
        // Pauses both decoders without changing state, then reports onFinish.
        if (hasVideo && videoDecoder != null) {
            videoDecoder.pause();
        }
        if (hasAudio && audioDecoder != null) {
            audioDecoder.pause();
        }
        playbackListener.onFinish();
    }
}
