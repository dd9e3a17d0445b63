/*
 * Plays a media file by decoding its video track into an OES texture, copying it into an FBO,
 * optionally passing it through a moving sticker and a time-ranged filter effect, and drawing it
 * with a lookup-table renderer onto a window surface through EGL. Decoded audio is written to an
 * AudioTrack directly, or through SoundTouch when speed, pitch or rate differ from 1. Video frames
 * are paced against an audio clock in audioPtsUs, or against the wall clock when there is neither
 * audio nor background music. That clock is updated by the main audio listener, or by the
 * background-music listener when music is set. Calls must go prepare, start, then pause, resume or
 * stop, then release; the State field guards each step. The data source, surface and background
 * music must be set before prepare, because prepare reads them. Slow and repeat effects remap
 * frame times, and looping at the end of the track is driven by the decode-finished callbacks.
 */
package com.garbeto.media.shortvideo.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.codec.BitmapLoader;
import com.garbeto.media.codec.ConfigCenter;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.device.DeviceQuirks;
import com.garbeto.media.facade.effect.IMovingSticker;
import com.garbeto.media.facade.effect.TimeRemapper;
import com.garbeto.media.facade.effect.TransitionConfig;
import com.garbeto.media.movingstick.IMovingStickerDrawer;
import com.garbeto.media.opengl.EglCore;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.opengl.GlRenderer;
import com.garbeto.media.opengl.OesSurfaceTexture;
import com.garbeto.media.opengl.OesTextureRenderer;
import com.garbeto.media.shortvideo.audio.AudioSpeedPlayer;
import com.garbeto.media.shortvideo.audio.DecodeListener;
import com.garbeto.media.shortvideo.audio.SoundTouch;
import com.garbeto.media.shortvideo.effect.ActiveFilter;
import com.garbeto.media.shortvideo.effect.EffectLibrary;
import com.garbeto.media.shortvideo.effect.FalconEffectProcessor;
import com.garbeto.media.shortvideo.effect.FilterSegmentList;
import com.garbeto.media.shortvideo.source.VideoSource;
import com.garbeto.media.video.DoubleFramebuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 正常的视频播放器
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MagicNormalPlayer implements MagicPlayer {

    /**
     * 播放状态
     */
    private enum State {
        /**
         * INIT before prepare and after release; PREPARE after prepare or stop; PLAY after start
         * or resume; PAUSE after pause.
         */
        INIT,
        PREPARE,
        PLAY,
        PAUSE
    }

    /**
     * Used only to construct the falcon filter processor.
     */
    private Context context;

    //等待的对象
    private final Object waitLock = new Object();

    /**
     * Serializes making the EGL surface current between the video decode callback and
     * setFilterType, which draw with the same context from different threads.
     */
    private ReentrantLock glLock = new ReentrantLock();
    /**
     * Serves as both flag and monitor: pauseSeek sets it and waits up to 500 ms, and the video
     * listener clears it and notifies on the next decoded frame or at the end of decoding.
     */
    private final AtomicBoolean seekPending = new AtomicBoolean(false);

    private IMovingStickerDrawer movingStickerDrawer;
    /**
     * Created lazily at FBO size on the first sticker frame, and set to null on stop so it is
     * rebuilt next time.
     */
    private DoubleFramebuffer stickerFbo;

    /**
     * Read and written inside synchronized lifecycle methods.
     */
    private State state = State.INIT;
    /**
     * Set to true in prepare when the matching track is found; these flags gate almost every audio
     * and video branch.
     */
    private boolean hasAudio;
    private boolean hasVideo;
    private String dataSourcePath;
    private String bgMusicPath;

    private EglCore eglCore;
    private EGLSurface eglSurface;
    private OesSurfaceTexture inputSurfaceHolder;
    private AudioTrack audioTrack;
    /**
     * Final pass onto the window surface; it also applies the LUT bitmap.
     */
    private GlRenderer textureDrawer;

    /*****AUDIO RELATED*****/
    private MagicAudioDecoder audioDecoder;
    private AudioSpeedPlayer bgMusicPlayer;

    /*****VIDEO RELATED*****/
    private MagicVideoNormalDecoder videoDecoder;
    /**
     * Turns the external OES texture into a 2D FBO texture at the rotation-corrected frame size.
     */
    private OesTextureRenderer fboHelper;
    private Surface surface;
    /**
     * Zero means unset; prepare then leaves the renderer's output size as it is.
     */
    private int renderWidth;
    private int renderHeight;

    //视频时长
    private long videoDurationUs;
    //音频时长
    private long audioDurationUs;
    //视频上一帧pts
    private long lastPtsUs;
    /**
     * Wall-clock reference, paired with lastPtsUs, for pacing when there is neither audio nor
     * background music; reset on start, resume and each seek.
     */
    private long startNanos;

    /**
     * Audio clock in microseconds. Written by the main audio listener (only without background
     * music), by the background-music listener, by seeks, and reset to 0 by start. Read by
     * shouldRenderFrame and getDuration.
     */
    private long audioPtsUs;
    /**
     * Last adjusted frame time; resume uses it as the new lastPtsUs.
     */
    private long videoPtsUs;
    //音频buffer数组
    private byte[] audioChunk;
    /**
     * Allocated once at audioBufferSize on the first SoundTouch write.
     */
    private byte[] soundTouchBuffer;

    private TimeRemapper slowEffect;
    private TransitionConfig repeatEffect;

    /**
     * 0 success, 1 no audio or video track, 2 video codec could not be created, 3 audio codec
     * could not be created or configured; start hands this code to the error listener.
     */
    private int prepareError = 0;
    private Bitmap lutBitmap;

    /**
     * Applied to both channels of the AudioTrack, including any track rebuilt after a format
     * change.
     */
    private float volume = 1;
    private float musicVolume = 1;

    //有没有背景音乐
    private boolean hasBgMusic;
    //背景音乐偏移时间
    private long bgMusicOffsetMs;
    //背景音乐结束时间
    private long bgMusicEndMs;
    //渲染矩阵
    private final float[] texMatrix = MatrixUtils.identity();
    //错误监听器
    private OnErrorListener errorListener;
    //完成监听器
    private MagicReversePlayer.OnCompleteListener completeListener;
    //进度监听器
    private MagicPlayer.OnProgressListener progressListener;
    //音频缓冲区大小
    private int audioBufferSize;

    //soundTouch实例,可以修改音频的速度和声调
    private SoundTouch soundTouch;

    //falcon滤镜特效
    private FalconEffectProcessor filterEffect;
    //是否有滤镜组
    private boolean haveFilterEffectList = false;
    //滤镜组
    private FilterSegmentList filterSegmentList = new FilterSegmentList();
    /**
     * Makes sure the filter processor is built only once, and only while a GL context is current.
     */
    private boolean filterEffectInited = false;
    //当前播放的音乐速度
    private float speed=1f;
    //当前播放的音乐音调
    private float pitch=1f;
    /**
     * Passed to SoundTouch; writeAudio bypasses SoundTouch only while this, speed and pitch are
     * all exactly 1.
     */
    private float rate=1f;

    public MagicNormalPlayer(Context context){
        this.context=context;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setDataSource(String path) {
        dataSourcePath = path;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setRenderSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
        // Before prepare the renderer does not exist yet; prepare applies the stored size if both
        // values are non-zero.
        if (textureDrawer != null){
            textureDrawer.setOutputSize(renderWidth, renderHeight);
        }
    }

    @Override
    public void pauseSeek(long timeUs) {
        // The video seek comes first, and the caller blocks for at most 500 ms until the decode
        // thread delivers the frame at the new position. Only then are audio and music moved.
        if (hasVideo && videoDecoder != null) {
            videoDecoder.seekAndPause(timeUs);
            synchronized (seekPending) {
                seekPending.set(true);
                try {
                    seekPending.wait(500);
                } catch (InterruptedException ignored) {
                }
            }
        }
        if (hasAudio && audioDecoder != null) {
            // Audio seek failures are only logged, so the video still stays at the new position.
            try {
                audioDecoder.seekTo(timeUs);
                audioPtsUs = timeUs;
            } catch (Throwable e) {
                Logger.error("MagicNormalPlayer", Log.getStackTraceString(e));
            }
        }
        if (hasBgMusic) {
            // Music is placed relative to its offset; for example, timeUs 2_500_000 with a 1000 ms
            // offset seeks the music to 3500 ms.
            bgMusicPlayer.seekTo((int) (bgMusicOffsetMs + timeUs / 1000));
        }
    }

    @Override
    public void setMovingSticker(IMovingSticker stickerDrawer) {
        if (stickerDrawer instanceof IMovingStickerDrawer) {
            movingStickerDrawer = (IMovingStickerDrawer) stickerDrawer;
        }
    }

    @Override
    public void setOnCompleteListener(MagicReversePlayer.OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    @Override
    public void setOnProgressListener(MagicPlayer.OnProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public long getDuration() {
        // Returns the current audio clock in milliseconds, not the track length; for example, an
        // audioPtsUs of 1_234_567 returns 1234.
        return audioPtsUs / 1000;
    }

    @Override
    public synchronized void prepare() {
        Logger.debug("MagicNormalPlayer", "Prepare");
        // Every early return below leaves state at INIT with this code set, so a later start
        // reports the error instead of playing.
        prepareError = 0;


        /*****AUDIO RELATED*****/
        int audioTrackIndex = -1;
        // Audio and video each get their own extractor so the two decoders can read and seek
        // independently.
        MediaExtractor audioExtractor = null;
        try {
            audioExtractor = MediaUtils.createExtractor(dataSourcePath);
            audioTrackIndex = MediaUtils.selectAudioTrack(audioExtractor);
            if (audioTrackIndex != -1) {
                hasAudio = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*****VIDEO RELATED*****/
        int videoTrackIndex = -1;
        MediaExtractor videoExtractor = null;
        try {
            videoExtractor = MediaUtils.createExtractor(dataSourcePath);
            videoTrackIndex = MediaUtils.selectVideoTrack(videoExtractor);
            if (videoTrackIndex != -1) {
                hasVideo = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Either track alone is enough; only a file with no audio and no video track fails here.
        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.debug("MagicNormalPlayer", "Prepare fail, no track");
            prepareError = 1;
            return;
        }

        /*****VIDEO PREPARE*****/
        if (hasVideo) {
            //获得MediaFormat
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            int frameWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            int frameHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

            if (videoFormat.containsKey("rotation-degrees")) {
                //如果包含了旋转了的角度
                int rotationDegrees = videoFormat.getInteger("rotation-degrees");
                // A 1920x1080 track tagged 90 or 270 degrees becomes 1080x1920, so the FBO and
                // renderer use the displayed orientation.
                if (rotationDegrees == 90 || rotationDegrees == 270) {
                    //旋转了90度或270度
                    //宽、高交换
                    int width = frameHeight;
                    frameHeight = frameWidth;
                    frameWidth = width;
                }
            }

            //获取视频的总时长
            if (videoFormat.containsKey(MediaFormat.KEY_DURATION)){
                videoDurationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);
            }else{
                // If this fallback also fails, videoDurationUs stays 0. Effect pivots then compute
                // to 0, and progress callbacks are skipped.
                try {
                    videoDurationUs = new VideoSource(dataSourcePath,false).getDurationUs();
                } catch (Exception e) {
                    Logger.error("MagicNormalPlayer", "error:" + Log.getStackTraceString(e));
                }
            }

            //生成EGL环境
            eglCore = new EglCore();
            Log.i("MagicNormalPlayer","mSurface is null:" + (surface==null));
            eglSurface = eglCore.createWindowSurface(surface);
            eglCore.makeCurrent(eglSurface);
            //生成FBO绑定GL环境
            inputSurfaceHolder = new OesSurfaceTexture();
            String videoMime = MediaUtils.getMime(videoFormat);
            MediaCodec videoDecode;
            try {
                videoDecode = MediaCodec.createDecoderByType(videoMime);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.debug("MagicNormalPlayer", "Prepare fail, can not init video decode MediaCodec");
                prepareError = 2;
                return;
            }
            // The decoder renders straight into the SurfaceTexture, so frames arrive as an OES
            // texture and never as CPU buffers.
            videoDecode.configure(videoFormat, inputSurfaceHolder.getSurface(), null, 0);
            //初始化纹理Drawer,用来接收MediaCodec输出的图像数据
            fboHelper = new OesTextureRenderer();
            //设置GL相关属性
            fboHelper.setOesTextureId(inputSurfaceHolder.getTextureId());
            fboHelper.setSize(frameWidth, frameHeight);
            fboHelper.init();
            //将数据显示到SurfaceView
            textureDrawer = new GlRenderer();
            textureDrawer.setInputSize(frameWidth, frameHeight);
            // If the render size is still 0x0, the output size is left to a later setRenderSize.
            if (renderWidth != 0 && renderHeight != 0) {
                textureDrawer.setOutputSize(renderWidth, renderHeight);
            }
            //将FBO复制到Renderer
            textureDrawer.setTextureId(fboHelper.getTextureId());
            textureDrawer.setLut(lutBitmap);
            textureDrawer.init();
            //设置FALCON滤镜渲染
            initFilterIfNeeded();
            eglCore.makeNothingCurrent();
            //初始化视频解码器
            videoDecoder = new MagicVideoNormalDecoder(videoExtractor, videoDecode);
            videoDecoder.setVideoDecodeListener(videoDecodeListener);
        }

        if (hasAudio) {
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
                audioDurationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
            } else {
                Logger.error("MagicNormalPlayer", "no audio duration!");
            }

            /*****hack audio is adts*****/
            if (DeviceQuirks.isMeizuPro6() && !audioFormat.containsKey("is-adts")
                    && !TextUtils.isEmpty(ConfigCenter.getInstance().getValue("audio-mixed")) &&
                    "1".equals(ConfigCenter.getInstance().getValue("audio-mixed"))) {
                audioFormat.setInteger("is-adts", 1);
            }

            String audioMime = MediaUtils.getMime(audioFormat);
            MediaCodec audioDecode;
            try {
                audioDecode = MediaCodec.createDecoderByType(audioMime);
                audioDecode.configure(audioFormat, null, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("MagicNormalPlayer", "Prepare fail, can not init video decode MediaCodec");
                prepareError = 3;
                return;
            }
            int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // The audio track is built before SoundTouch exists; SoundTouch is only created once
            // the decoder reports its output format.
            configureAudioTrack(channels, sampleRate);
            audioDecoder = new MagicAudioDecoder(audioExtractor, audioDecode);
            audioDecoder.setDecodeListener(audioDecodeListener);
        }

        // Background-music failures are only printed, so prepare still reaches PREPARE without
        // usable music.
        if (hasBgMusic) {
            Logger.debug("MagicNormalPlayer", "prepare bg music");
            bgMusicPlayer = new AudioSpeedPlayer();
            try {
                bgMusicPlayer.setKeepEos(true);
                bgMusicPlayer.setSourcePath(bgMusicPath);
                bgMusicPlayer.setVolume(musicVolume);
                bgMusicPlayer.setDecodeListener(bgMusicListener);
                bgMusicPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        state = State.PREPARE;
    }


    @Override
    public synchronized void start() {
        Logger.debug("MagicNormalPlayer", "Start");
        // A prepare error takes priority over the state check, so a failed prepare reports its own
        // code rather than 4.
        if (prepareError != 0) {
            if (errorListener != null){
                errorListener.onError(prepareError);
            }
            return;
        }
        if (state != State.PREPARE) {
            if (errorListener != null){
                errorListener.onError(4);
            }
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.start();
            }
            if (audioTrack != null) {
                try {
                    audioTrack.play();
                } catch (Exception e) {
                    Log.e("MagicNormalPlayer", "error:"+ Log.getStackTraceString(e));
                }
            }
        }
        if (hasVideo && videoDecoder != null) {
            videoDecoder.start();
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            Logger.debug("MagicNormalPlayer", "start bg music");
            bgMusicPlayer.start();
            // Music starts at bgMusicOffsetMs, which lines the music position up with timeline
            // position 0.
            bgMusicPlayer.seekTo((int) bgMusicOffsetMs);
        }
        state = State.PLAY;
        // Start resets both clocks to the beginning; audioPtsUs is zeroed after the decoders
        // start, so any chunk timestamped at or after 0 passes the stale-buffer check.
        startNanos = System.nanoTime();
        lastPtsUs = 0;
        if (repeatEffect != null) {
            repeatEffect.reset();
        }
        audioPtsUs = 0;
    }

    @Override
    public synchronized void pause() {
        Logger.debug("MagicNormalPlayer", "Pause");
        if (state != State.PLAY) {
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.pause();
            }
            // Flush drops queued PCM and clear drops SoundTouch's buffered samples, so resume does
            // not replay audio from before the pause.
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.pause();
                audioTrack.flush();
            }
            if (soundTouch != null) {
                soundTouch.clear();
            }
        }
        if (hasVideo && videoDecoder != null) {
            videoDecoder.pause();
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.pause();
        }
        state = State.PAUSE;
    }

    @Override
    public synchronized void resume() {
        Logger.debug("MagicNormalPlayer", "Resume");
        if (state != State.PAUSE) {
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.resume();
            }
            if (audioTrack != null) {
                audioTrack.play();
            }
        }
        if (hasVideo) {
            // Rebasing the wall clock on the last shown frame keeps no-audio pacing from counting
            // the paused time as elapsed.
            startNanos = System.nanoTime();
            lastPtsUs = videoPtsUs;
            if (videoDecoder != null) {
                videoDecoder.resume();
            }
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.start();
        }
        state = State.PLAY;
    }

    @Override
    public synchronized void stop() {
        Logger.debug("MagicNormalPlayer", "Stop");
        if (state != State.PLAY && state != State.PAUSE) {
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.stop();
            }
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
            }
            if (soundTouch != null) {
                soundTouch.clear();
            }
        }
        if (hasVideo) {
            // Wakes a decode thread blocked in waitFor so it does not keep sleeping. Detaching the
            // listener stops any further frames from being rendered or looped.
            wakeWaiters();
            if (videoDecoder != null) {
                videoDecoder.setVideoDecodeListener(null);
                videoDecoder.stop();
            }
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.stop();
        }
        if (movingStickerDrawer != null) {
            movingStickerDrawer.reset();
        }
        stickerFbo = null;
        // Stop returns to PREPARE, which is the state release requires before it frees resources.
        state = State.PREPARE;
    }

    @Override
    public synchronized void release() {
        // Calling stop first brings PLAY or PAUSE down to PREPARE. A player still in INIT, never
        // prepared or already released, returns at the check below.
        stop();
        Logger.debug("MagicNormalPlayer", "Release");
        if (state != State.PREPARE) {
            return;
        }
        if (hasAudio && audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        if (soundTouch != null) {
            soundTouch.release();
            soundTouch = null;
        }
        if (hasVideo) {
            if (eglSurface != null) {
                // The EGL core is released only together with its surface, since both exist only
                // when video was prepared.
                eglCore.releaseSurface(eglSurface);
                eglCore.release();
            }
            if (inputSurfaceHolder != null) {
                inputSurfaceHolder.release();
            }
            if (fboHelper != null) {
                fboHelper.release();
            }
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.release();
        }
        state = State.INIT;
    }

    @Override
    public synchronized void setNoneEffect() {
        // Clearing both effects and seeking to 0 while playing restarts the plain timeline from
        // the start.
        repeatEffect = null;
        slowEffect = null;
        if (state == State.PLAY) {
            seekAudio(0);
            seekVideo(0);
        }
    }

    @Override
    public synchronized void setSlowEffect(TimeRemapper effect) {
        if (hasVideo) {
            repeatEffect = null;
            //计算pivot
            int pivotIndex = effect.getIndex();
            long pivot = videoDurationUs * pivotIndex / 100;
            effect.setPivot(pivot);
            effect.setDuration(videoDurationUs);
            // A ramp of 50 ms or less is treated as no effect: playback jumps to the pivot and the
            // slow effect is cleared.
            if (effect.getRampLength() > 50000) {
                if (state == State.PLAY || state == State.PAUSE) {
                    // Video seeks in source time to the pivot, while audio and lastPtsUs use the
                    // remapped time, because shouldRenderFrame compares remapped frame times
                    // against the audio clock.
                    long timeToSeekTo = effect.remapTime(pivot);
                    seekVideo(effect.getPivot());
                    seekAudio(timeToSeekTo);
                    lastPtsUs = timeToSeekTo;
                }
                slowEffect = effect;
            } else {
                if (state == State.PLAY || state == State.PAUSE) {
                    seekVideo(effect.getPivot());
                    seekAudio(effect.getPivot());
                }
                slowEffect = null;
            }
        }
    }

    @Override
    public synchronized TimeRemapper getSlowEffect() {
        return slowEffect;
    }

    @Override
    public synchronized void setRepeatEffect(TransitionConfig effect) {
        if (hasVideo) {
            int pivotIndex = effect.getIndex();
            // For example, a 10 s video at index 90 gives 9_000_000 µs before snapping to a sync
            // sample. If the snap throws an IOException, the raw value is kept.
            long pivot = videoDurationUs * pivotIndex / 100;
            try {
                pivot = MediaUtils.getSyncSampleTime(dataSourcePath, pivot);
            } catch (IOException e) {
                e.printStackTrace();
            }
            effect.setStart(pivot);
            slowEffect = null;
            if (state == State.PLAY || state == State.PAUSE) {
                seekVideo(effect.getStart());
                seekAudio(effect.getStart());
            }
            // A repeat that would run past the end is dropped; for example, a 9 s start plus a 2 s
            // total duration reaches 11 s, which is at least the 10 s duration.
            if (pivot + effect.getTotalDuration() >= videoDurationUs) {
                repeatEffect = null;
            } else {
                effect.reset();
                repeatEffect = effect;
            }
        }
    }

    @Override
    public synchronized TransitionConfig getRepeatEffect() {
        return repeatEffect;
    }

    private void configureAudioTrack(int channels, int sampleRate) {
        // Any channel count other than 2 is configured as mono.
        int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // The minimum buffer is computed at no less than 44100 Hz, while the track itself is
        // created at the stream's real sample rate.
        int rate = sampleRate > 44100 ? sampleRate : 44100;
        audioBufferSize = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (audioBufferSize <= 0){
            // The fallback is 100 ms of 16-bit PCM; for example, 44100 Hz stereo gives 44100 * 2 *
            // 2 * 100 / 1000 = 17640 bytes.
            audioBufferSize = rate * channels * 2 * 100 /1000;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(volume, volume);
    }

    @Override
    public synchronized void setFilterEffectList(FilterSegmentList list) {
        filterSegmentList = list;
        // The processor itself is built lazily, in prepare or on the next rendered frame, because
        // it needs a current GL context.
        haveFilterEffectList = true;
    }

    @Override
    public FilterSegmentList getFilterEffectList() {
        return filterSegmentList;
    }

    private void initFilterIfNeeded() {
        // Runs only with the EGL context current, since initGl issues GL calls.
        if (haveFilterEffectList && !filterEffectInited) {
            filterEffectInited = true;
            filterEffect = new FalconEffectProcessor(context);
            filterEffect.initGl();
            Logger.debug("MagicNormalPlayer", "initFalconFilterEffectIfNeed");
        }
    }

    private void writeAudio(byte[] chunk) {
        // Exact float comparison selects the direct path only while all three factors are exactly
        // 1.
        if (pitch == 1f && rate == 1f && speed ==1f) {
            int sizeWritten = 0;
            int sizeTotal = chunk.length;
            do {
                // The chunk is written in slices of at most audioBufferSize; for example, 8192
                // bytes with a 3528-byte buffer go out as 3528, 3528 and 1136.
                int sizeToWrite = sizeTotal > audioBufferSize ? audioBufferSize : sizeTotal;
                // Slices are skipped, but still counted as written, while the track is stopped, so
                // the loop always ends.
                if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioTrack.write(chunk, sizeWritten, sizeToWrite);
                }
                sizeWritten += sizeToWrite;
                sizeTotal -= sizeToWrite;
            } while (sizeTotal > 0);
        } else {
            // If SoundTouch has not been created yet (that happens in onAudioFormatChanged),
            // nothing is written on this path.
            if (soundTouch != null) {
                soundTouch.putSamples(chunk);
            }
            if (soundTouchBuffer == null) {
                soundTouchBuffer = new byte[audioBufferSize];
            }
            int len = soundTouch != null ? soundTouch.receiveSamples(soundTouchBuffer) : 0;
            // SoundTouch can return several buffers per input chunk, so it is drained until it
            // reports 0 bytes.
            while (len > 0) {
                if (audioTrack != null) {
                    audioTrack.write(soundTouchBuffer, 0, len);
                }
                len = soundTouch != null ? soundTouch.receiveSamples(soundTouchBuffer) : 0;
            }
        }
    }

    /**
     * 判断该视频帧的时间是否应该渲染到SurfaceView上
     *
     * @param info info
     * @return true-渲染
     */
    private boolean shouldRenderFrame(MediaCodec.BufferInfo info) {
        // Decides whether a decoded frame is drawn and blocks the decode thread until it is due.
        // The audio clock audioPtsUs is the reference, or the wall clock when there is neither
        // audio nor background music. A slow effect remaps the frame time. A
        // repeat effect loops a segment. A speed other than 1 compares raw times without the remap
        // or the delta check.
        long adjustedPtsUs = info.presentationTimeUs;
        if (slowEffect != null) {
            adjustedPtsUs = slowEffect.remapTime(adjustedPtsUs);
        } else if (repeatEffect != null) {
            // A frame past the segment end rewinds to the segment start until the effect
            // completes, and the overshooting frame is not drawn.
            if (adjustedPtsUs > repeatEffect.getEnd()) {
                if (!repeatEffect.isComplete()) {
                    repeatEffect.advance();
                    seekVideoWithBgMusic(repeatEffect.getStart());
                    lastPtsUs = repeatEffect.remapTime(repeatEffect.getStart());
                    return false;
                }
            }
            // Once the repeat completes, frames continue with the remapped time.
            adjustedPtsUs = repeatEffect.remapTime(adjustedPtsUs);
        } else if (speed != 1f) {
            // At a changed speed, frames behind the audio clock are dropped. A lead between 10 ms
            // and 200 ms is waited out; for example, 50_000 µs ahead waits 50 ms. A lead of 200 ms
            // or more renders at once.
            if (adjustedPtsUs - audioPtsUs < 0) {
                return false;
            }
            if (adjustedPtsUs - audioPtsUs > 10000 && adjustedPtsUs - audioPtsUs < 200000) {
                waitFor((adjustedPtsUs - audioPtsUs) / 1000);
            }
            return true;
        }
        videoPtsUs = adjustedPtsUs;
        long nowNanos = System.nanoTime();
        long deltaPtsUs = adjustedPtsUs - lastPtsUs;
        long deltaNanos = nowNanos - startNanos;

        //视频与音频的时间差，单位毫秒
        long timeOffsetMs = (hasAudio || hasBgMusic) ? (videoPtsUs - audioPtsUs) / 1000
                : (deltaPtsUs * 1000 - deltaNanos) / 1000000;
        // A zero delta, such as the first frame right after start or a seek, renders without
        // pacing.
        if (deltaPtsUs == 0) {
            return true;
        }
        // A negative offset means the frame is late against the clock, so it is dropped rather
        // than shown.
        if (timeOffsetMs < 0) {
            return false;
        } else if (timeOffsetMs == 0) {
            return true;
        } else {
            waitFor(timeOffsetMs);
        }
        return true;
    }

    private void waitFor(long millis) {
        // Waiting on waitLock lets wakeWaiters cut the wait short on seek or stop. Callers pass
        // only positive values, since wait(0) would block until notified.
        synchronized (waitLock) {
            try {
                waitLock.wait(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //唤醒正在等待的线程，如在seek()中需要唤醒
    private void wakeWaiters() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    private void seekAudio(long timeUs) {
        if (hasAudio) {
            if (audioDecoder != null) {
                // The clock jumps to timeUs at once, even before the decoder produces data, so
                // video pacing uses the new position right away.
                audioDecoder.seekTo(timeUs);
            }
            audioPtsUs = timeUs;
        }
    }

    private void seekAudioWithBgMusic(long timeUs) {
        if (hasAudio) {
            if (audioDecoder != null) {
                // Uses the decoder's direct seek and also moves the music, placing it at offset
                // plus timeUs.
                audioDecoder.seekDirectly(timeUs);
            }
            audioPtsUs = timeUs;
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.seekTo((int) (bgMusicOffsetMs + timeUs / 1000));
        }
    }

    private void seekVideo(long timeUs) {
        if (hasVideo) {
            // Waking first keeps a decode thread blocked in waitFor from sleeping against the old
            // clock. The pacing references are then rebased to timeUs.
            wakeWaiters();
            if (videoDecoder != null) {
                videoDecoder.seekTo(timeUs);
            }
            startNanos = System.nanoTime();
            lastPtsUs = timeUs;
        }
    }

    private void seekVideoWithBgMusic(long timeUs) {
        if (hasVideo) {
            if (videoDecoder != null) {
                // Only requests the seek, because this is called from inside the video decode
                // callback. The music is sent back to its offset whatever timeUs is.
                videoDecoder.requestSeek(timeUs);
            }
            startNanos = System.nanoTime();
            lastPtsUs = timeUs;
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.seekTo((int) bgMusicOffsetMs);
        }
    }

    @Override
    public void setFilterType(Context context, FilterType filterType) {
        if (filterType != FilterType.NONE) {
            // Before prepare only the bitmap is stored; prepare hands it to the renderer.
            lutBitmap = BitmapLoader.loadBitmap(context, filterType.getPath());
        } else {
            lutBitmap = null;
        }
        if (textureDrawer != null) {
            //这里可能会和渲染线程有竞争，因为这里没有eglContext
            glLock.lock();
            //设置EGL环境
            eglCore.makeCurrent(eglSurface);
            textureDrawer.setLut(lutBitmap);
            eglCore.makeNothingCurrent();
            glLock.unlock();
        }
    }

    @Override
    public void setBgMusic(String musicPath, long offset, long end) {
        Logger.debug("MagicNormalPlayer", "setBgMusic bg music");
        if (musicPath != null) {
            hasBgMusic = true;
            bgMusicPath = musicPath;
            // Offset and end are in milliseconds; the offset is converted to microseconds in the
            // music listener and added to seek positions.
            bgMusicOffsetMs = offset;
            bgMusicEndMs = end;
        } else {
            hasBgMusic = false;
            bgMusicPath = null;
            // Clearing the music releases any existing player, so the main audio listener drives
            // the clock again.
            if (bgMusicPlayer != null) {
                bgMusicPlayer.release();
                bgMusicPlayer = null;
            }
        }
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        if (audioTrack != null) {
            try {
                audioTrack.setStereoVolume(volume, volume);
            } catch (Exception e) {
                Logger.error("MagicNormalPlayer", "error:" + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void setMusicVolume(float volume) {
        this.musicVolume = volume;
        if (bgMusicPlayer != null) {
            try {
                bgMusicPlayer.setVolume(volume);
            } catch (Exception e) {
                Logger.error("MagicNormalPlayer", "error:" + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void setSpeed(float speed) {
        // Speed also changes frame pacing in shouldRenderFrame, which takes its own branch
        // whenever speed is not 1.
        this.speed = speed;
        if (soundTouch != null) {
            soundTouch.setTempo(speed);
        }
    }

    private void setupSoundTouch(int channels,int sampleRate){
        // Built with the current speed, pitch and rate; its init call follows in
        // onAudioFormatChanged.
        soundTouch = new SoundTouch(0, channels, sampleRate, 2, speed, pitch);
        soundTouch.setRate(rate);
    }

    /*****AUDIO LISTENER*****/
    private MagicAudioDecoder.AudioDecodeListener audioDecodeListener = new MagicAudioDecoder.AudioDecodeListener() {

        @Override
        public void onAudioDecode(ByteBuffer audioBuffer, MediaCodec.BufferInfo audioBufferInfo) {
            //不采用音频的数据，直接丢弃
            if (audioBufferInfo.presentationTimeUs < audioPtsUs) {
                return;
            }
            audioBuffer.position(audioBufferInfo.offset);
            audioBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size);
            //获取解码得到的byte[]数据
            if (audioChunk == null || audioChunk.length != audioBufferInfo.size) {
                audioChunk = new byte[audioBufferInfo.size];
            }
            audioBuffer.get(audioChunk);
            writeAudio(audioChunk);
            //更新audio pts
            long newAudioPtsUs = audioBufferInfo.presentationTimeUs;
            if (!hasBgMusic) {
                //如果有背景音频，由背景音频来表示播放时间
                audioPtsUs = newAudioPtsUs;
            }
            // Progress is measured against the video duration even though it is driven by audio
            // timestamps.
            if (progressListener != null && videoDurationUs != 0) {
                progressListener.onProgress(((double) newAudioPtsUs) / videoDurationUs);
            }
        }

        @Override
        public void onAudioDecodeFinished(boolean isLoop) {
            Logger.debug("MagicNormalPlayer", "\u97f3\u9891\u89e3\u7801\u7ed3\u675f");
            if (hasAudio) {
                if (repeatEffect != null) {
                    repeatEffect.reset();
                }
                seekAudioWithBgMusic(0);
                seekVideo(0);
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
        }

        @Override
        public void onAudioFormatChanged(MediaFormat audioFormat) {
            int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                } catch (Exception e) {
                    Log.e("MagicNormalPlayer", "error:"+ Log.getStackTraceString(e));
                }
            }
            configureAudioTrack(channels,sampleRate);
            if (audioTrack != null) {
                try {
                    audioTrack.play();
                } catch (Exception e){
                    Log.e("MagicNormalPlayer", "error:"+ Log.getStackTraceString(e));
                }
            }
            if (soundTouch != null){
                soundTouch.clear();
                soundTouch.release();
            }
            setupSoundTouch(channels,sampleRate);
            if (soundTouch != null){
                soundTouch.init();
                soundTouch.setTempo(speed);
            }
        }
    };

    /**
     * With music set, this listener owns the audio clock: the music time minus its offset gives
     * the timeline position. For example, 13_000_000 µs with a 10000 ms offset gives 3_000_000 µs.
     */
    private DecodeListener bgMusicListener = new DecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            long newAudioPtsUs = bufferInfo.presentationTimeUs - bgMusicOffsetMs * 1000;
            audioPtsUs = newAudioPtsUs;
        }

        @Override
        public void onAudioFormatChanged(MediaFormat mf) {

        }

        @Override
        public void onDecodeFinished(boolean isLoop) {

        }
    };

    /*****VIDEO LISTENER*****/
    private MagicVideoNormalDecoder.VideoDecodeListener videoDecodeListener = new MagicVideoNormalDecoder.VideoDecodeListener() {
        @Override
        public void onVideoDecode(MediaCodec.BufferInfo videoBufferInfo) {
            synchronized (seekPending) {
                if (seekPending.get()) {
                    //如果存在正在seek的请求，则一定要完成这个seek才能渲染图像
                    videoPtsUs = videoBufferInfo.presentationTimeUs;
                    seekPending.set(false);
                    seekPending.notifyAll();
                } else {
                    if (!shouldRenderFrame(videoBufferInfo)) {
                        return;
                    }
                }
            }
            //设置EGL环境
            glLock.lock();
            eglCore.makeCurrent(eglSurface);
            //更新纹理信息
            inputSurfaceHolder.updateTexImage(texMatrix);
            //渲染到FBO上
            fboHelper.draw(texMatrix);
            //获取FBO纹理
            int texId = fboHelper.getTextureId();

            //贴纸
            if (movingStickerDrawer != null){
                if (stickerFbo == null){
                    stickerFbo = new DoubleFramebuffer(fboHelper.getWidth(),fboHelper.getHeight(),false);
                }
                // Stickers are timed by the source frame time, not by the effect-remapped time.
                texId = movingStickerDrawer.glProcessToFbo(stickerFbo,fboHelper.getTextureId(),videoBufferInfo.presentationTimeUs);
            }

            //滤镜特效
            if (haveFilterEffectList){
                initFilterIfNeeded();
                // Filter segments are looked up in milliseconds of source time.
                ActiveFilter active = filterSegmentList.findActiveFilter(videoBufferInfo.presentationTimeUs / 1000);
                if (active != null) {
                    EffectLibrary.getInstance().load(active.timeOffset);
                    filterEffect.setEffect(filterEffect.getEffectPath(active.type));
                    Logger.debug("MagicNormalPlayer","haveFilterEffectList glProcess texture id " + texId);
                    texId = filterEffect.process(fboHelper.getWidth(),fboHelper.getHeight(),texId);
                }
            }

            textureDrawer.setTextureId(texId);
            textureDrawer.draw();
            // EGL expects nanoseconds, hence the multiplication by 1000.
            eglCore.setPresentationTime(eglSurface, videoBufferInfo.presentationTimeUs * 1000);
            eglCore.swapBuffers(eglSurface);
            eglCore.makeNothingCurrent();
            glLock.unlock();
            // Without audio, video frames drive the progress callback instead.
            if (!hasAudio && progressListener != null && videoDurationUs != 0) {
                progressListener.onProgress(((double) videoBufferInfo.presentationTimeUs) / videoDurationUs);
            }
        }

        @Override
        public void onVideoDecodeFinished(boolean isLoop) {
            Logger.debug("MagicNormalPlayer", "\u89c6\u9891\u89e3\u7801\u7ed3\u675f");
            if (!hasAudio) {
                if (repeatEffect != null) {
                    repeatEffect.reset();
                }
                seekVideoWithBgMusic(0);
                seekAudio(0);
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
            synchronized (seekPending) {
                if (seekPending.get()) {
                    seekPending.set(false);
                    seekPending.notifyAll();
                }
            }
        }
    };
}
