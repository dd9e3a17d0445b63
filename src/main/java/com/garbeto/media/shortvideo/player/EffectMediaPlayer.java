/*
 * Plays one media file with live and scheduled video effects. prepare builds an EGL window
 * surface, a texture provider (a forward or a reverse decoder), GL renderers and an effect
 * processor, plus an audio decoder that feeds an AudioTrack. Decoded PCM arrives in
 * audioDecodeListener and is written to the track, which advances the audio clock audioPtsUs under
 * timeLock. Decoded frames arrive in frameListener, which paces them against that clock, applies
 * the sticker, filter and crop passes, and draws to the surface. Callers go through setDataSource,
 * setSurface, prepare and startDecode, then start, pause and seekTo, and finally stop and release,
 * while playState moves between INIT, PREPARE, PLAY, PAUSE and FINISH; seeks that arrive too early
 * are parked and replayed from the next frame.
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
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.codec.ConfigCenter;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.device.DeviceQuirks;
import com.garbeto.media.facade.effect.IMovingSticker;
import com.garbeto.media.movingstick.IMovingStickerDrawer;
import com.garbeto.media.opengl.EglCore;
import com.garbeto.media.opengl.GlRenderer;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.opengl.OesTextureRenderer;
import com.garbeto.media.opengl.render.FrameDrawer;
import com.garbeto.media.shortvideo.audio.SoundTouch;
import com.garbeto.media.shortvideo.effect.ActiveFilter;
import com.garbeto.media.shortvideo.effect.EffectLibrary;
import com.garbeto.media.shortvideo.effect.FalconEffectProcessor;
import com.garbeto.media.shortvideo.effect.FilterSegment;
import com.garbeto.media.shortvideo.effect.FilterSegmentList;
import com.garbeto.media.video.DoubleFramebuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 特效播放器.
 */
@TargetApi(18)
public class EffectMediaPlayer implements LFMediaPlayer {

    /**
     * Handed to FalconEffectProcessor when prepare builds the filter renderer.
     */
    private Context context;

    /**
     * Passed to notifyViewListener.onFinished from inside a Runnable, where `this` would refer to
     * the Runnable rather than the player.
     */
    private LFMediaPlayer mediaPlayerSelf = this;

    private OnErrorListener errorListener;
    private OnCompleteListener completeListener;
    private OnPreparedListener preparedListener;
    private OnNotifyViewListener notifyViewListener;
    private OnStoppedListener stoppedListener;
    private OnSeekFinishListener seekFinishListener;
    private Surface surface;

    /**
     * Monitor for videoWait and wakeVideoWait; stop notifies it so that a frame thread sleeping in
     * processVideoSync returns at once.
     */
    private final Object syncLock = new Object();
    /**
     * Taken for the whole of onFrameProvide, so frames are handled one at a time; the parked-seek
     * branch unlocks it early before returning.
     */
    private ReentrantLock frameLock = new ReentrantLock();

    private String dataSource;
    /**
     * INIT after setDataSource or release, PREPARE after prepare, stop or a paused first frame,
     * PLAY after start, PAUSE after pause or a seek from FINISH, FINISH when video ends.
     */
    private STATE playState = STATE.INIT;
    private int errorCode = 0;
    /**
     * While true, getCurrentPosition reports seekPosition; the flag is cleared by the next frame,
     * by the provider's seek completion, by clearSeeking, or by seekTo while playing.
     */
    private boolean seeking = false;  //是否已经请求seek了
    /**
     * Held in milliseconds, because seekTo and setSeeking store the caller's value as given.
     */
    private long seekPosition = 0;  //继续播放的seek点
    /**
     * Timestamp in microseconds of the frame most recently drawn; setFilterEffect copies it into
     * filterStartPts.
     */
    private long currentVideoPts = 0; //当此处理的视频帧时间戳
    /**
     * Whenever tempo, rate or pitch differs from 1.0, PCM is routed through SoundTouch, and tempo
     * also scales each byte-to-time conversion.
     */
    private float playbackTempo = 1.0f;
    private float playbackRate = 1.0f;
    private float playbackPitch = 1.0f;
    private int renderWidth;
    private int renderHeight;

    /**
     * Built only by onAudioFormatChanged, so it may be null, and every use checks for that.
     */
    private SoundTouch soundTouch = null;
    /**
     * Lazily sized to audioMinBufferSize; each receiveBytes call fills at most this many bytes.
     */
    private byte[] soundTouchBuffer;
    /**
     * Set by prepare when the extractor finds an audio track; gates every audio step in the
     * lifecycle methods.
     */
    private boolean hasAudio;
    /**
     * False when the provider fails to prepare; the player can still reach PREPARE with audio
     * alone.
     */
    private boolean videoPrepared;

    private AudioTrack audioTrack;
    /**
     * Comes from getMinBufferSize or a fallback of 100 ms of PCM; it is also the largest piece
     * handed to a single write.
     */
    private int audioMinBufferSize;
    /**
     * Audio clock in microseconds. Each PCM write advances it, and startDecode, the seeks, the
     * first frame and onPlaybackFinished set it directly.
     */
    private long audioPtsUs = 0;
    /**
     * PCM bytes written to audioTrack since the last reset.
     */
    private volatile int audioBytesWritten = 0;
    /**
     * A value of -1 means unset; getAudioTimeUs then pins it to the current time on its next call.
     */
    private long startTimeUs = -1;  //渲染线程的同步起点

    /**
     * Read only from the audio format's KEY_DURATION, so a source without audio leaves it at its
     * previous value.
     */
    private long durationUs;
    private long lastVideoPts;
    /**
     * Reset to -1 by seeks and finish; processVideoSync records the first paced frame's timestamp
     * when the value is not positive.
     */
    private long videoStartPts;
    /**
     * Audio clock in microseconds captured when video ends; getCurrentPosition reports it in
     * milliseconds while the state is FINISH.
     */
    private long finishPosition;

    /**
     * A MediaCodecTextureProvider or a ReverseVideoDecoder, chosen by reversePlayback at prepare
     * time.
     */
    private TextureProvider videoProvider;
    private MagicAudioDecoder audioDecoder;

    /**
     * Copies each provider texture, OES or not, into its own output texture, which starts every
     * later pass in onFrameProvide.
     */
    private OesTextureRenderer textureRenderer;
    /**
     * Configured with textureRenderer's output texture and overlayBitmap during prepare.
     */
    private GlRenderer outputRenderer;
    private FrameDrawer frameDrawer;
    private FalconEffectProcessor filterRenderer;
    private IMovingStickerDrawer movingStickerDrawer;
    private Bitmap overlayBitmap;

    /**
     * Both framebuffers are created lazily on the first frame at the textureRenderer size and
     * dropped by stop, so the next run recreates them.
     */
    private DoubleFramebuffer originalFrameBuffer;
    private DoubleFramebuffer tempFrameBuffer;

    /**
     * Created by prepare, released and nulled by stop; it is current on a thread only between
     * makeCurrent and makeNothingCurrent.
     */
    private EglCore eglCore;
    private EGLSurface displaySurface;

    /**
     * Once setCrop has been called it stays true, and every later frame goes through the crop
     * pass.
     */
    private boolean cropEnabled;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    /**
     * Set by prepare and by onAudioFormatChanged; pcmBytesToDurationUs divides by both, so they
     * must be nonzero before any PCM is written.
     */
    private int sampleRate = 0;
    private int channelCount = 0;

    /**
     * Reused across callbacks while the decoded size stays the same, and reallocated whenever it
     * changes.
     */
    private byte[] audioChunk;  //from decode
    /**
     * Counts frames drawn since stop or a restart from FINISH with a parked seek; the value 1
     * triggers the first-frame handling.
     */
    private int frameCount = 0;

    /**
     * Both flags are set by the decode callbacks and cleared together at the end of
     * onPlaybackFinished.
     */
    private boolean videoFinished = false;
    private boolean audioDecodeFinished = false;

    /**
     * Once true, every frame without a live effect looks up filterSegmentList by its timestamp.
     */
    private boolean haveFilterEffectList;
    private FilterSegmentList filterSegmentList;

    private FilterSegment currentFilterEffect;
    private boolean filterEffectPending;
    /**
     * True after a seek and false after start; while true, the filter list is applied even if no
     * list was set.
     */
    private boolean isSeekingEffect;
    /**
     * Read only by prepare, so setReverse takes effect on the next prepare.
     */
    boolean reversePlayback = false;

    /**
     * Guards audioChunk from the copy out of the codec buffer until its write to the track
     * completes.
     */
    private final ReentrantLock audioBufferLock = new ReentrantLock();
    /**
     * Every write to audioPtsUs and audioBytesWritten on the decode thread, and every read in
     * getAudioTimeUs, happens under this lock.
     */
    private Object timeLock = new Object();

    /**
     * Stored in microseconds and used up by the first frame, which seeks video and audio there and
     * then zeroes it.
     */
    private long previewPosition = 0;
    /**
     * Last position in milliseconds parked by seekTo; only the most recent value is replayed.
     */
    private long pendingSeekTime;
    /**
     * Set only while onPlaybackFinished runs, so seekTo parks its request during that time.
     */
    private boolean finishing = false;
    /**
     * Set by the first drawn frame and cleared by stop; until then, seekTo parks requests.
     */
    private boolean firstFrameRendered = false;
    /**
     * A live effect set by setFilterEffect takes precedence over the filter list until it is
     * cleared or a seek clears it.
     */
    private boolean haveFilterEffectForPlay;
    /**
     * Start time in microseconds of the live effect; each frame passes its time since this point,
     * in milliseconds, to EffectLibrary.
     */
    private long filterStartPts;
    /**
     * Set by stop and cleared by start; while set, onFrameProvide skips all drawing and only
     * returns the frame.
     */
    private boolean stopping = false;

    private EffectMediaPlayer playerSelf = this;
    /**
     * While set, start leaves audio paused, and the next frame runs seekToPending instead of being
     * drawn.
     */
    private boolean seekPending = false;

    /**
     * The list starts empty so that frames can query it before setFilterEffectList is ever called.
     */
    public EffectMediaPlayer(Context context) {
        filterSegmentList = new FilterSegmentList();
        this.context = context;
    }

    /**
     * This clock is shared by the audio writer and the video sync under timeLock. The first call
     * after a reset (startTimeUs == -1) pins the origin to now; that origin is nanoTime / 1000, so
     * it is in microseconds. While the track plays, queued audio that is not yet heard is
     * subtracted, so the clock follows what is audible.
     */
    public long getAudioTimeUs() {
        synchronized (timeLock) {
            if (startTimeUs == -1) {
                startTimeUs = System.nanoTime() / 1000;
            }
            long actualAudioPtsUs = audioPtsUs;
            // The queued amount is subtracted only while the track is playing; pause flushes the
            // track and zeroes the byte count, so audioPtsUs then stands alone. For example, with
            // audioPtsUs at 2,000,000 and a delay of 23,000, the result is startTimeUs plus
            // 1,977,000.
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                actualAudioPtsUs -= getAudioOutputDelayUs();
            }
            return startTimeUs + actualAudioPtsUs;
        }
    }

    public void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setCompleteListener(OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    public void setPreparedListener(OnPreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    public void setNotifyViewListener(OnNotifyViewListener notifyViewListener) {
        this.notifyViewListener = notifyViewListener;
    }

    public void setStoppedListener(OnStoppedListener stoppedListener) {
        this.stoppedListener = stoppedListener;
    }

    public void setSeekFinishListener(OnSeekFinishListener seekFinishListener) {
        this.seekFinishListener = seekFinishListener;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * May be called before prepare, which then applies the size only if both values are nonzero,
     * or later, when it goes straight to outputRenderer.
     */
    public void setRenderSize(int width, int height) {
        renderWidth = width;
        renderHeight = height;
        if(outputRenderer != null) {
            outputRenderer.setOutputSize(renderWidth, renderHeight);
        }
    }

    @Override
    public long getDuration() {
        // Converts microseconds to milliseconds; for example, 15,300,000 becomes 15300.
        return durationUs / 1000;
    }

    @Override
    public long getCurrentPosition() {

        // A seek in progress reports the requested millisecond position rather than the clock, so
        // a UI scrubber does not jump back.
        if(seeking){
            Logger.debug("DebugEffectEditor","getCurrentPosition when Seeking return tmpPositionForSeek "+seekPosition);
            return seekPosition;
        }

        long result = -1;
        // Reports milliseconds from the raw audio clock without the output-delay correction that
        // getAudioTimeUs applies; for example, 1,500,000 gives 1500.
        if (playState == STATE.FINISH) {
            result = finishPosition / 1000;
        } else {
            result = audioPtsUs / 1000;
        }
        Logger.debug("DebugEffectEditor","getCurrentPosition return "+result);
        return result;
    }

    /**
     * The values are given in the textureRenderer's output pixel space and are applied to every
     * drawn frame; the cropped size then feeds the center-inside scale.
     */
    public void setCrop(int x, int y, int width, int height) {
        cropEnabled = true;
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }

    @Override
    public void setReverse(boolean reverse) {
        reversePlayback = reverse;
    }

    @Override
    public void setPreviewPosition(long previewPosition) {
        // Milliseconds become microseconds; for example, 2500 is stored as 2,500,000.
        this.previewPosition = previewPosition * 1000;
    }

    @Override
    public void setDataSource(String videoPath) {
        // Returning to INIT makes startDecode refuse until prepare runs again.
        playState = STATE.INIT;
        dataSource = videoPath;
    }

    @Override
    public synchronized void prepare() {
        Logger.debug("DebugEffectEditor","Prepare call: " + this);
        // Clears the previous error so that a later startDecode reports only this prepare's
        // failure.
        errorCode = 0;
        MediaExtractor extractor = null;
        int audioTrackIndex = -1;
        hasAudio = false;
        // The extractor is used to probe for audio and is then handed to MagicAudioDecoder; a
        // failure here leaves hasAudio false, and prepare continues with video alone.
        try {
            extractor = MediaUtils.createExtractor(dataSource);
            audioTrackIndex = MediaUtils.selectAudioTrack(extractor);
            if (audioTrackIndex != -1) {
                hasAudio = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The EGL context and window surface are reused by later prepare calls, and created again
        // after stop() released them. surface must be set before prepare.
        if (eglCore == null) {
            // init EGL and texture renderer
            eglCore = new EglCore();
            Logger.debug("EffectNormalPlayer",  "mSurface is null:" + (surface == null));
            displaySurface = eglCore.createWindowSurface(surface);
        }
        // The context must be current so that the provider's glInit and the renderers below create
        // their GL objects in it.
        eglCore.makeCurrent(displaySurface);

        //init video
        if (!reversePlayback) {
            videoProvider = new MediaCodecTextureProvider();
        } else {
            videoProvider = new ReverseVideoDecoder();
        }
        videoProvider.setDataSource(dataSource);
        videoProvider.glInit(eglCore, displaySurface);
        // When this fails, no renderers or frame listener are set up, so no video will be drawn.
        videoPrepared = videoProvider.prepare();

        if (videoPrepared) {
            int inputWidth = videoProvider.getFrameWidth();
            int inputHeight = videoProvider.getFrameHeight();

            // Provider errors go straight to the caller's listener rather than through errorCode.
            videoProvider.setOnErrorListener(errorListener);

            textureRenderer = new OesTextureRenderer(videoProvider.isOes());
            textureRenderer.setInputSize(inputWidth, inputHeight);
            textureRenderer.init();

            outputRenderer = new GlRenderer();
            outputRenderer.setInputSize(inputWidth, inputHeight);
            if (renderWidth != 0 && renderHeight != 0) {
                outputRenderer.setOutputSize(renderWidth, renderHeight);
            }
            // Chains the output stage to the texture that textureRenderer fills for each frame.
            outputRenderer.setTextureId(textureRenderer.getOutputTextureId());
            outputRenderer.setBitmap(overlayBitmap);
            outputRenderer.init();

            filterRenderer = new FalconEffectProcessor(context);
            filterRenderer.initGl();

            // Listeners are attached only after the renderers exist, because frame callbacks use
            // them at once.
            videoProvider.setSeekListener(providerSeekListener);
            videoProvider.setListener(frameListener);
        }
        // Releases the context from this thread so that the provider's thread can make it current
        // in onFrameProvide.
        eglCore.makeNothingCurrent();

        //创建AudioTrack，不立即play
        if (hasAudio) {
            // The duration comes from the audio track alone, never from video.
            MediaFormat audioFormat = extractor.getTrackFormat(audioTrackIndex);
            if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
                durationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
            } else {
                Logger.error("EffectNormalPlayer", "no audio duration!");
            }
            // For one device model flagged by DeviceQuirks, when the "audio-mixed" config is "1",
            // a format lacking the ADTS key is marked as ADTS before configuring.
            if (DeviceQuirks.isMeizuPro6() && !audioFormat.containsKey(MediaFormat.KEY_IS_ADTS) && !TextUtils.isEmpty(ConfigCenter.getInstance().getConfig("audio-mixed")) && "1".equals(ConfigCenter.getInstance().getConfig("audio-mixed"))) {
                audioFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            }
            String mime = MediaUtils.getMime(audioFormat);
            MediaCodec decoder;
            try {
                decoder = MediaCodec.createDecoderByType(mime);
                decoder.configure(audioFormat, null, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("EffectNormalPlayer", "Prepare fail, can not init video decode MediaCodec");
                // Error 3 means the audio decoder could not be created or configured; returning
                // before PREPARE makes a later startDecode report it too.
                errorCode = 3;
                if (errorListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            errorListener.onError(errorCode);
                        }
                    });
                }
                return;
            }
            // Rate and channel count must be read before createAudioTrack, which sizes the buffer
            // from them.
            sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            createAudioTrack();
            audioDecoder = new MagicAudioDecoder(extractor, decoder);

            audioDecoder.setDecodeListener(audioDecodeListener);
        }

        // Error 1 is reported only when neither track is usable; audio alone or video alone still
        // reaches PREPARE.
        if (audioTrackIndex == -1 && !videoPrepared) {
            Logger.debug("EffectNormalPlayer","Prepare fail, no track");
            errorCode = 1;
            if (errorListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        errorListener.onError(errorCode);
                    }
                });
            }
            return;
        }

        Logger.debug("DebugEffectEditor","prepare set playState PREPARE");
        playState = STATE.PREPARE;
    }

    /**
     * Requires PREPARE; otherwise it posts errorCode to the main looper and does nothing else.
     */
    public synchronized void startDecode() {

        Logger.debug("EffectNormalPlayer","startDecode");
        if (playState != STATE.PREPARE) {
            if (errorListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        errorListener.onError(errorCode);
                    }
                });
            }
            return;
        }

        if (videoPrepared && videoProvider != null) {
            // Blocks until the provider's decode thread is running, so frames can follow straight
            // after onPrepare.
            videoProvider.start();
            videoProvider.waitThreadStart();
        }

        // The clock starts at the preview position, in microseconds, so the first frame's seek and
        // the clock agree.
        if (previewPosition != 0) {
            audioPtsUs = previewPosition;
        } else {
            audioPtsUs = 0;
        }

        //play放在有一帧视频后

        audioBytesWritten = 0;
        startTimeUs = -1;

        // onPrepare always runs on the main looper, after this method has returned.
        if (preparedListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    preparedListener.onPrepare();
                }
            });
        }
    }

    @Override
    public synchronized void pause() {
        Logger.debug("EffectNormalPlayer","Pause state is " + playState);
        // Ignored in PREPARE, so a pause before start, or after a paused first frame, does
        // nothing.
        if (playState == STATE.PAUSE || playState == STATE.FINISH || playState == STATE.PREPARE) {
            return;
        }
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.pause();
            }
            if (audioTrack != null) {
                // Pausing and then flushing drops the queued PCM; the byte count is zeroed in
                // between so that the delay calculation restarts from nothing.
                audioTrack.pause();
                audioBytesWritten = 0;
                audioTrack.flush();
            }
            if (soundTouch != null) {
                // Drops samples buffered inside SoundTouch so they are not played after a resume.
                soundTouch.clear();
            }
        }
        if (videoPrepared && videoProvider != null) {
            videoProvider.pause();
        }
        Logger.debug("DebugEffectEditor","pause set playState PAUSE");
        playState = STATE.PAUSE;
        filterEffectPending = true;
    }

    @Override
    public synchronized void start() {

        isSeekingEffect = false;
        stopping = false;
        Logger.debug("DebugEffectEditor","start call: " + this);

        // A repeated start while playing is a no-op and leaves the seek flags cleared.
        if (playState == STATE.PLAY) {
            return;
        }

        // Starting from FINISH rewinds the provider with waitSeekTo(0) and the audio decoder to 0
        // before anything resumes.
        if (playState == STATE.FINISH) {
            Logger.debug("DebugEffectEditor","start call mPlayState == STATE.FINISH seek to 0 " + this);
            if (videoProvider != null) {
                videoProvider.waitSeekTo(0);
            }
            if (audioDecoder != null) {
                audioDecoder.seekDirectly(0);
            }
            // With a parked seek, the counter restarts so that the next drawn frame runs the
            // first-frame handling again.
            if(seekPending){
                frameCount = 0;
                firstFrameRendered = false;
            }
        }

        // Here the audio decoder and track stay paused; the first-frame handling starts them once
        // the parked seek has produced a frame.
        if(!seekPending) {//seekPending状态下，会在收到首帧时播放对应音视频
            if (hasAudio) {
                if (audioDecoder != null) {
                    audioDecoder.resume();
                }
                if (audioTrack != null) {
                    try {
                        audioTrack.play();
                    } catch (IllegalStateException e) {
                        Logger.debug("DebugEffectEditor","mAudioTrack.play() error:" + e.getMessage());
                    }
                }
            }
        }

        if (videoPrepared && videoProvider != null) {
            videoProvider.resume();
        }

        // The clock origin is re-pinned on the next getAudioTimeUs call, so time spent paused is
        // not counted.
        audioBytesWritten = 0;
        startTimeUs = -1;

        Logger.debug("DebugEffectEditor","start set playState START");

        playState = STATE.PLAY;

    }

    @Override
    public synchronized void seekTo(long position) {
        Logger.debug("EffectNormalPlayer",  "seekTo " + position);

        Logger.debug("DebugEffectEditor",  "seekTo onFinishing = "+finishing+" haveOneFrame = "+firstFrameRendered+" isPenddingSeek =  "+seekPending+" mPlayState = "+playState);

        // Parks the request while finishing, before the first frame, or while one is already
        // parked; resuming the provider makes sure a frame arrives to replay it.
        if(finishing || !firstFrameRendered || seekPending){ //seek请求挂起，无论请求多少次，只处理最后一次
            seekPending = true;
            pendingSeekTime = position;
            if (videoProvider != null) {
                Logger.debug("DebugEffectEditor",  "seekTo just return call provider resume");
                videoProvider.resume();//继续解码，收到视频帧后完成挂起的seek
            }
            Logger.debug("DebugEffectEditor",  "seekTo just return "+" because onFinishing = "+finishing+" haveOneFrame = "+firstFrameRendered+" isPenddingSeek =  "+seekPending);
            return;
        }

        // For example, 1200 ms becomes 1,200,000 µs.
        long positionUs = position * 1000;

        isSeekingEffect = true;
        haveFilterEffectForPlay = false;

        if (playState == STATE.PLAY) {
            seeking = false;
            Logger.debug("DebugEffectEditor",  "seekTo just return "+" because mPlayState == STATE.PLAY");
            return;
        } else {
            // getCurrentPosition reports the requested milliseconds until a frame or the
            // provider's seek completion clears the flag.
            seeking = true;
            seekPosition = position;
        }

        if (videoPrepared && videoProvider != null) {
            Logger.debug("DebugEffectEditor",  "seekTo " + " video " + "handlePauseSeek " + positionUs + " " + this);
            // Seeks the paused provider so that one frame at the target is delivered and drawn.
            videoProvider.handlePauseSeek(positionUs);
        }

        if (hasAudio) {
            if (audioDecoder != null) {
                Logger.debug("DebugEffectEditor",  "seekTo audio directSeekTo " + positionUs + " " + this);
                audioDecoder.seekDirectly(positionUs);
            }
        }

        // The clock restarts at the target: zero bytes queued, the origin pinned to now, and
        // audioPtsUs equal to the target.
        audioBytesWritten = 0;
        videoStartPts = -1;
        audioPtsUs = positionUs;
        startTimeUs = System.nanoTime() / 1000;

        // Leaving FINISH means a later start resumes from the target instead of rewinding to 0.
        if (playState == STATE.FINISH) {
            Logger.debug("DebugEffectEditor",  "seekTo set playState PAUSE");
            playState = STATE.PAUSE;
        }
    }

    /**
     * Replays a parked seek from onFrameProvide with frameLock held; unlike seekTo, it runs in any
     * state, uses pauseSeekTo and requestSeek, and leaves seeking alone.
     */
    public synchronized void seekToPending(long position){ //挂起的seek在收到视频帧时由此执行
        Logger.debug("EffectNormalPlayer",  "seekTo " + position);

        long positionUs = position * 1000;
        isSeekingEffect = true;
        haveFilterEffectForPlay = false;

        if (videoPrepared && videoProvider != null) {
            Logger.debug("DebugEffectEditor",  "seekToForPenddingSeek video pauseSeekTo " + positionUs);

            videoProvider.pauseSeekTo(positionUs);
        }


        if (hasAudio) {
            if (audioDecoder != null) {
                Logger.debug("DebugEffectEditor","seekToForPenddingSeek audio penddingSeekTo " + positionUs);
                audioDecoder.requestSeek(positionUs);
            }
        }

        audioBytesWritten = 0;
        videoStartPts = -1;
        audioPtsUs = positionUs;
        startTimeUs = System.nanoTime() / 1000;

        if (playState == STATE.FINISH) {
            Logger.debug("DebugEffectEditor","penddingSeekTo set playState PAUSE");
            playState = STATE.PAUSE;
        }
    }

    @Override
    public void setSeeking(long seekPosition) {
        Logger.debug("DebugEffectEditor",  "setSeeking " + " " + seekPosition);
        this.seekPosition = seekPosition;
        seeking = true;
    }

    @Override
    public void clearSeeking() {
        Logger.debug("DebugEffectEditor",  "clearSeeking " + " ");
        seeking = false;
    }

    @Override
    public synchronized void stop() {
        Logger.debug("DebugEffectEditor","EffectNormalPlayer Stop player is " + this);

        // Makes any frame callback that is already queued skip drawing.
        stopping = true;
        if (videoPrepared) {
            // The wake must come before provider.stop so that a frame thread blocked in videoWait
            // can return and the thread can end.
            wakeVideoWait();//如果在休眠状态，尽快唤醒
            if (videoProvider != null) {
                videoProvider.stop();//ATREENTION: 线程必须停止后，才能解绑listener;
                videoProvider.setListener(null);
                // EGL is torn down here, so the next prepare builds a new EglCore and window
                // surface from the current surface.
                if (displaySurface != null) {
                    eglCore.releaseSurface(displaySurface);
                    eglCore.release();
                    eglCore = null;
                    displaySurface = null;
                    Logger.debug("DebugEffectEditor","Stop mDisplaySurface is " + displaySurface);
                }
            }
        }

        if (hasAudio) {
            if (audioDecoder != null) {
                // The decoder is dropped; the AudioTrack is only stopped here, and release frees
                // it.
                audioDecoder.stop();
                audioDecoder = null;
            }
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    audioTrack.stop();
                } catch (IllegalStateException e) {
                    Logger.error("EffectNormalPlayer",  "mAudioTrack.stop() error:" + e.getMessage());
                }
            }
            if (soundTouch != null) {
                soundTouch.release();
                soundTouch = null;
            }
        }

        if(movingStickerDrawer!=null){
            // Sticker animation state restarts with the next run.
            movingStickerDrawer.reset();
        }

        // Clears the first-frame and parked-seek state so that the next run behaves like a fresh
        // start.
        firstFrameRendered = false;

        frameCount = 0;

        seekPending =false;

        pendingSeekTime = 0;

        originalFrameBuffer = null;
        tempFrameBuffer = null;

        previewPosition = 0;

        Logger.debug("DebugEffectEditor","stop set playState PREPARE");
        // Stop lands in PREPARE, which is the state release checks for.
        playState = STATE.PREPARE;

        // The stopped listener fires once on the main looper and is then cleared, so a later stop
        // without a new listener posts nothing.
        if(stoppedListener!=null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Logger.debug("DebugEffectEditor","Stop callback player is " + this);
                    stoppedListener.onPlayerStopped();
                    stoppedListener = null;
                }
            });
        }

        Logger.debug("DebugEffectEditor","Stop finish player is " + this);
    }

    @Override
    public synchronized void release() {

        // Runs stop first, so the decode threads have ended before resources are freed.
        stop();

        Logger.debug("DebugEffectEditor",  "EffectNormalPlayer Release " + this);

        if (playState != STATE.PREPARE) {
            return;
        }

        // The track kept after stop is freed here.
        if (hasAudio && audioTrack != null) {
            audioTrack.release();
        }
        if (videoPrepared) {
            if (displaySurface != null) {
                eglCore.releaseSurface(displaySurface);
                eglCore.release();
            }
            // Renderers are released while the player is still in PREPARE, and the state then
            // falls back to INIT.
            if (textureRenderer != null) {
                textureRenderer.release();
            }
            if (frameDrawer != null) {
                frameDrawer.release();
            }
        }

        Logger.debug("DebugEffectEditor","release set playState INIT");
        playState = STATE.INIT;

        Logger.debug("DebugEffectEditor","Release finish " + this);
    }

    /**
     *  传递特效列表给播放器
     */
    public synchronized void setFilterEffectList(FilterSegmentList list) {

        // Replaces any earlier list; from now on, frames query it by timestamp in milliseconds.
        Logger.debug("DebugEffectEditor","EffectDebug setFilterEffectList");
        list.logSegments();

        filterSegmentList = list;
        haveFilterEffectList = true;
    }

    /**
     *  插入特效，立即生效，直到取消
     */
    public synchronized void setFilterEffect(FilterSegment filterSegment) {
        // The effect applies from the next drawn frame, with its time measured from the last drawn
        // frame's timestamp.
        currentFilterEffect = filterSegment;
        haveFilterEffectForPlay = true;
        filterStartPts = currentVideoPts;
    }

    public synchronized void clearFilterEffect(){
        // Stops the live effect; the filter list, if any, applies again from the next frame.
        haveFilterEffectForPlay = false;
    }

    /**
     * Bytes divided by two times channelCount gives whole frames, because integer division drops
     * any partial frame; scaling by one million over sampleRate gives µs, and tempo stretches the
     * result. For example, 4096 bytes of stereo at 44100 Hz is 1024 frames, or about 23,219 µs;
     * channelCount must be nonzero or the long division throws.
     */
    private long pcmBytesToDurationUs(long pcmBytes) {
        return (long) (((1000000 * (pcmBytes / (channelCount * 2))) * playbackTempo) / sampleRate);
    }

    private long getAudioOutputDelayUs() {
        // audioBytesWritten counts bytes, while getPlaybackHeadPosition counts frames, so
        // frames are scaled by 2 bytes per 16-bit sample times channelCount. For example, 8192
        // bytes written with the head at 1024 stereo frames (4096 bytes) leaves 4096 bytes queued,
        // about 23 ms at 44100 Hz. This needs a non-null audioTrack, which getAudioTimeUs checks
        // first.
        long bytes = audioBytesWritten - audioTrack.getPlaybackHeadPosition() * 2 * channelCount;
        return pcmBytesToDurationUs(bytes);
    }

    /**
     * Receives each decoded PCM buffer on the audio decoder's thread.
     */
    private MagicAudioDecoder.AudioDecodeListener audioDecodeListener = new MagicAudioDecoder.AudioDecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer audioBuffer, MediaCodec.BufferInfo bi) {

            audioBufferLock.lock();
            ((Buffer) audioBuffer).position(bi.offset);
            ((Buffer) audioBuffer).limit(bi.offset + bi.size);
            if (audioChunk == null || audioChunk.length != bi.size) {
                audioChunk = new byte[bi.size];
            }
            audioBuffer.get(audioChunk);
            Logger.debug("DebugEffectEditor",  "DebugVASync onAudioDecode " + "mAudioChunk is " + bi.presentationTimeUs);

            // In MODE_STREAM the byte-array write blocks until the data is queued, so this call
            // paces the decode thread to the playback rate.
            writePcmToAudioTrack(audioChunk, bi);
            audioBufferLock.unlock();
        }

        @Override
        public void onAudioDecodeFinished(boolean endOfStream) {

            // Audio ending alone does not finish the player. onPlaybackFinished is posted only if video
            // has already finished.
            Logger.debug("EffectNormalPlayer","音频解码结束");
            // Also set by onPlaybackFinished, so completion is not signalled twice.
            audioDecodeFinished = true;
            // 针对音频提前结束的场景，不直接停止播放器，而是等待视频结束
            if (videoFinished && audioDecodeFinished) {
                Logger.debug("DebugEffectEditor",  "onAudioDecodeFinished " + "don't set playState FINISH, just set when video finish");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPlaybackFinished();
                    }
                });
            }
        }

        @Override
        public void onAudioFormatChanged(MediaFormat newAudioFormat) {
            sampleRate = newAudioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = newAudioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            if (audioTrack != null) {
                try {
                    audioTrack.stop();
                    audioTrack.release();
                } catch (Exception e) {
                    Log.e("EffectNormalPlayer","error:" + Log.getStackTraceString(e));
                }
            }

            // createAudioTrack also resets audioMinBufferSize, while soundTouchBuffer keeps the
            // size it was first given.
            createAudioTrack();

            if (audioTrack != null) {
                try {
                    audioTrack.play();
                } catch (Exception e) {
                    Log.e("EffectNormalPlayer","error:" + Log.getStackTraceString(e));
                }
            }
            if (soundTouch != null) {
                soundTouch.clear();
                soundTouch.release();
            }
            createSoundTouch();
            if (soundTouch != null) {
                soundTouch.init();
                soundTouch.setTempo(playbackTempo);
            }
        }
    };

    private void writePcmToAudioTrack(byte[] audioChunk, MediaCodec.BufferInfo bi) {
        // SoundTouch output is drained in pieces of up to audioMinBufferSize, and the clock
        // advances by the stretched duration; at tempo 2.0, 4096 stereo bytes at 44100 Hz add
        // about 46,438 µs of source time.
        if (playbackRate != 1.0f || playbackPitch != 1.0f || playbackTempo != 1.0f) {
            if (soundTouch != null) {
                soundTouch.putBytes(audioChunk);
            }
            if (soundTouchBuffer == null) {
                soundTouchBuffer = new byte[audioMinBufferSize];
            }
            if (soundTouch != null) {
                // Loops until SoundTouch has no more processed bytes ready, so leftover input
                // waits for the next chunk.
                for (int read = soundTouch.receiveBytes(soundTouchBuffer); read > 0; read = soundTouch.receiveBytes(soundTouchBuffer)) {
                    if (audioTrack != null) {
                        audioTrack.write(soundTouchBuffer, 0, read);
                        synchronized (timeLock) {
                            audioBytesWritten += read;
                            audioPtsUs += pcmBytesToDurationUs(read);
                        }
                    }
                }
            }
        } else {
            // Direct PCM is written in pieces of at most audioMinBufferSize; for example, a
            // 10,000-byte chunk with a 3528-byte minimum goes out as 3528, 3528 and 2944 bytes.
            int leftSize = audioChunk.length;
            int writtenSize = 0;
            int currentSize = 0;
            do {
                if (leftSize > audioMinBufferSize) {
                    currentSize = audioMinBufferSize;
                    Logger.debug("DebugEffectEditor",  "DebugVASync writePcmToAudioTrack " + " currentSize = mAudioTrackMinBuffer is" + audioMinBufferSize);
                } else {
                    currentSize = leftSize;
                    Logger.debug("DebugEffectEditor",  "DebugVASync writePcmToAudioTrack " + " currentSize = leftSize is" + leftSize);
                }
                // A stopped track gets nothing written, but the offsets still advance, so the loop
                // ends either way.
                if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                    audioTrack.write(audioChunk, writtenSize, currentSize);
                    Logger.debug("DebugEffectEditor",  "DebugVASync writePcmToAudioTrack " + " write audioData.length:" + audioChunk.length);
                    synchronized (timeLock) {
                        audioBytesWritten += currentSize;
                        audioPtsUs += pcmBytesToDurationUs(currentSize);
                        // The clock never lags the decoder timestamp; for example, after a seek it
                        // jumps from 1,000,000 to a buffer stamped 1,200,000, but it is never
                        // moved back.
                        if (audioPtsUs < bi.presentationTimeUs) {
                            audioPtsUs = bi.presentationTimeUs;
                            Logger.debug("DebugEffectEditor",  "DebugVASync writePcmToAudioTrack " + " mCurrentTimeUs < bi.presentationTimeUs mCurrentTimeUs = bi.presentationTimeUs is" + audioPtsUs);
                        }
                        Logger.debug("DebugEffectEditor",  "DebugVASync writePcmToAudioTrack " + " set mCurrentTimeUs :" + audioPtsUs + " pcmBufferSizeToDurationUs:  " + pcmBytesToDurationUs(currentSize));
                    }
                }
                writtenSize += currentSize;
                leftSize -= currentSize;
            } while (leftSize > 0);
        }
    }

    private void createSoundTouch() {
        // Channel count, sample rate and the current tempo and rate configure the stretcher, and
        // pitch is applied separately.
        soundTouch = new SoundTouch(0, channelCount, sampleRate, 2, playbackTempo, playbackRate);
        soundTouch.setPitch(playbackPitch);
    }

    /**
     * Two channels map to stereo, and every other count uses the mono layout; output is 16-bit PCM
     * in stream mode at full volume.
     */
    private void createAudioTrack() {

        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channelCount == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }
        audioMinBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (audioMinBufferSize <= 0) {
            // The fallback is 100 ms of 16-bit PCM; for example, 44100 Hz stereo gives 44100 × 2 ×
            // 2 × 100 / 1000 = 17,640 bytes.
            audioMinBufferSize = sampleRate * channelCount * 2 * 100 / 1000;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, audioMinBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(1.0f, 1.0f);

    }

    /**
     * Receives decoded frames on the provider's thread, paces them against the audio clock, runs
     * the effect chain and presents the result.
     */
    private TextureProvider.TextureProviderListener frameListener = new TextureProvider.TextureProviderListener() {
        @Override
        public void onFrameProvide(TextureProvider.TextureFrame textureFrame) {

            frameLock.lock();

            Logger.debug("DebugEffectEditor","onFrameProvide check isStopping :"+stopping);

            // While stopping, the frame is only handed back to the provider.
            if(!stopping) {

                // Any delivered frame ends the seeking state, so getCurrentPosition returns to the
                // clock.
                seeking = false;

                // A parked seek takes priority: this frame is not drawn, and seekToPending runs
                // with frameLock still held.
                if (seekPending) {//单独处理队列中可能有的seek消息

                    seekPending = false;

                    // Zeroing the preview position lets the parked seek supersede the preview
                    // seek.
                    previewPosition = 0;

                    Logger.debug("DebugEffectEditor","onFrameProvide seekToForPenddingSeek(penddingSeekTime) penddingSeekTime is" + pendingSeekTime);

                    seekToPending(pendingSeekTime);
                    frameLock.unlock();
                    pendingSeekTime = 0;
                    return;
                }

                lastVideoPts = textureFrame.timestampUs;

                Logger.debug("DebugEffectEditor","DebugVASync onFrameProvide " + "textureFrame pts is " + textureFrame.timestampUs);
                Logger.debug("DebugEffectEditor","onFrameProvide check processVideoSyn  mPlayState is " + playState);

                // Only frames delivered while playing are paced; paused or seek frames are drawn
                // at once.
                if(playState == STATE.PLAY) {//当前为播放/起播中的情况，根据时钟同步
                    processVideoSync(textureFrame);
                }


                float[] transformMatrix = videoProvider.getDrawMatrix();

                // This thread owns the context from here until makeNothingCurrent after the swap.
                eglCore.makeCurrent(displaySurface);

                // Draws the provider texture through its matrix into textureRenderer's own output
                // texture.
                textureRenderer.setTextureId(textureFrame.textureId);
                textureRenderer.draw(transformMatrix);

                currentVideoPts = textureFrame.timestampUs;

                int outputTextureId = textureRenderer.getOutputTextureId();

                // The sticker pass draws into originalFrameBuffer and returns that buffer's
                // texture for the next stage.
                if(movingStickerDrawer!=null){
                    if(originalFrameBuffer == null) {
                        originalFrameBuffer = new DoubleFramebuffer(textureRenderer.getWidth(), textureRenderer.getHeight(), false);
                    }
                    outputTextureId = movingStickerDrawer.glProcessToFbo(originalFrameBuffer,textureRenderer.getOutputTextureId(),textureFrame.timestampUs);
                }

                // For the live effect, time is measured from filterStartPts; for example, an
                // effect started at 3,000,000 µs gives 500 ms for a frame at 3,500,000 µs.
                if (haveFilterEffectForPlay) {
                    Logger.debug("DebugEffectEditor","EffectDebug haveFilterEffectForPlay pts : " + textureFrame.timestampUs + " Filter: " + currentFilterEffect.type);
                    EffectLibrary.getInstance().setEffectTime((textureFrame.timestampUs - filterStartPts) / 1000);
                    filterRenderer.setEffect(filterRenderer.getEffectPath(currentFilterEffect.type));
                    outputTextureId = filterRenderer.process(textureRenderer.getWidth(), textureRenderer.getHeight(), outputTextureId);
                    filterEffectPending = false;
                } else {
                    // Otherwise the list is searched by frame time in milliseconds, and a match
                    // passes its own offset as the effect time.
                    if ((isSeekingEffect || haveFilterEffectList) && filterSegmentList != null) { //播放编辑滤镜
                        Logger.debug("DebugEffectEditor","EffectDebug isSeekingEffect : " + isSeekingEffect + " haveFilterEffectList: " + haveFilterEffectList + " filterEffectList: " + filterSegmentList + " pts: " + textureFrame.timestampUs);
                        ActiveFilter filterResult = filterSegmentList.findActiveFilter(textureFrame.timestampUs / 1000);
                        if (filterResult != null) {
                            EffectLibrary.getInstance().setEffectTime(filterResult.timeOffset);
                            filterRenderer.setEffect(filterRenderer.getEffectPath(filterResult.type));
                            outputTextureId = filterRenderer.process(textureRenderer.getWidth(), textureRenderer.getHeight(), outputTextureId);

                            Logger.debug("DebugEffectEditor","EffectDebug filterSearchResult != null " + textureFrame.timestampUs + " Filter: " + filterResult.type);
                        }
                    }
                }

                int tempWidth = textureRenderer.getWidth();
                int tempHeight = textureRenderer.getHeight();
                // The drawer is created lazily on this GL context and freed by release.
                if (frameDrawer == null) {
                    frameDrawer = FrameDrawer.create();
                    frameDrawer.init();
                }

                if (tempFrameBuffer == null){
                    tempFrameBuffer = new DoubleFramebuffer(textureRenderer.getWidth(),textureRenderer.getHeight(), false);
                }

                // Crop renders into tempFrameBuffer, and the cropped size replaces the frame size
                // for the scaling that follows.
                if (cropEnabled) {
                    float[] outputMat = MatrixUtils.getOriginalMatrix();
                    MatrixUtils.setCropMatrix(outputMat, textureRenderer.getWidth(), textureRenderer.getHeight(), cropX, cropY, cropWidth, cropHeight);
                    outputTextureId = frameDrawer.drawToFramebuffer(true, tempFrameBuffer, outputTextureId, outputMat);
                    tempWidth = cropWidth;
                    tempHeight = cropHeight;
                }

                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

                //默认渲染视口居中
                float[] tempMatrix = MatrixUtils.getOriginalMatrix();
                Logger.debug("DebugEffectEditor","onFrameProvide TYPE_CENTERINSIDE operation tempWidth : " + tempWidth + " tempHeight: " + tempHeight + " mRenderWidth " + renderWidth + " mRenderHeight " + renderHeight);
                MatrixUtils.setScaleTypeMatrix(tempMatrix, MatrixUtils.TYPE_CENTER_INSIDE,
                        tempWidth, tempHeight, renderWidth, renderHeight);

                frameDrawer.drawToScreen(renderWidth, renderHeight, outputTextureId, tempMatrix);

                Logger.debug("DebugEffectEditor","onFrameProvide " + "true" + " draw " + "pts is " + textureFrame.timestampUs + " textureid is " + textureFrame.textureId);

                // The EGL presentation time is in nanoseconds, so microseconds are multiplied by
                // 1000.
                eglCore.setPresentationTime(displaySurface, textureFrame.timestampUs * 1000);
                eglCore.swapBuffers(displaySurface);
                eglCore.makeNothingCurrent();

                frameCount++;
                // The first drawn frame finishes startup: it applies the preview seek, starts the
                // audio decoder and, if playing, starts playback.
                if (frameCount == 1) {//如果首帧

                    Logger.debug("DebugEffectEditor","onFrameProvide have First frame mFrameCount == 1, pts is " + textureFrame.timestampUs);

                    firstFrameRendered = true;

                    long previewSeekUs = previewPosition;

                    if (videoProvider != null) { //激活了视频资源，并接到了首帧

                        // A pending preview position seeks the paused provider there, so the next
                        // frame shown is at the preview point.
                        if (previewPosition != 0) {
                            Logger.debug("DebugEffectEditor","onFrameProvide have First frame pauseSeekTo(previewPosition) previewPosition is" + previewPosition);
                            videoProvider.pauseSeekTo(previewPosition);
                            lastVideoPts = textureFrame.timestampUs;
                            previewPosition = 0;
                        }else if (playState != STATE.PLAY) { //非播放态只渲染一帧
                            videoProvider.pause();
                            lastVideoPts = textureFrame.timestampUs;
                            Logger.debug("DebugEffectEditor","onFrameProvide have First frame pause video frame pts is"+textureFrame.timestampUs);
                        }
                    }

                    // The audio decoder is started only once a frame exists, so audio never runs
                    // ahead of the first picture.
                    if (audioDecoder != null) {
                        audioDecoder.start();
                    }

                    if (audioDecoder != null) {

                        // previewSeekUs was captured before the video branch zeroed
                        // previewPosition; the clock then takes the decoder's actual sample time
                        // after the seek.
                        if (previewSeekUs != 0) {

                            audioDecoder.seekDirectly(previewSeekUs);
                            audioPtsUs = audioDecoder.getSampleTimeAfterSeek();//预防audioDecoder相对于seektime的偏差，以video为基准
                            Logger.debug("DebugEffectEditor","onFrameProvide previewPosition != 0 audio directSeekTo(previewPosition)"+previewSeekUs);
                            previewPosition = 0;
                        }

                        if (playState != STATE.PLAY) {
                            Logger.debug("DebugEffectEditor","onFrameProvide  mPlayState != STATE.PLAY audio pause");
                            audioDecoder.pause();
                        }
                    }

                    // Starts audio output only now, which matches start leaving the track paused
                    // while a seek was parked.
                    if (playState == STATE.PLAY) {
                        Logger.debug("DebugEffectEditor","onFrameProvide mPlayState == STATE.PLAY mTextureProvider.resume()");

                        if (hasAudio) {
                            if (audioDecoder != null) {
                                audioDecoder.resume();
                            }
                            if (audioTrack != null) {
                                audioTrack.play();
                            }
                        }

                        if (videoPrepared) {
                            if (videoProvider != null) {
                                videoProvider.resume();
                            }
                        }
                    } else {
                        Logger.debug("DebugEffectEditor","onFrameProvide have one frame set playState PREPARE");
                        // A paused first frame drops the state to PREPARE, so pause ignores it and
                        // start goes ahead.
                        playState = STATE.PREPARE;
                    }
                }
            }

            Logger.debug("DebugEffectEditor","onFrameProvide releaseTextureFrame ");
            // Every frame that is not a parked-seek trigger goes back to the provider, whether or
            // not it was drawn.
            videoProvider.releaseTextureFrame(textureFrame);

            Logger.debug("DebugEffectEditor","onFrameProvide unlock");
            frameLock.unlock();
        }

        @Override
        public void onFrameProviderFinished(boolean endOfStream) {

            Logger.debug("EffectNormalPlayer","视频解码结束");

            // The player becomes FINISH as soon as video ends, even if audio is still decoding.
            // finishPosition keeps the audio clock because onPlaybackFinished zeroes audioPtsUs.
            videoFinished = true;

            if (videoFinished) {
                Logger.debug("DebugEffectEditor",  "onFrameProviderFinished " + "set playState FINISH");
                playState = STATE.FINISH;
                // Captured before onPlaybackFinished runs on the main looper and zeroes the clock.
                finishPosition = audioPtsUs;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPlaybackFinished();
                    }
                });
            }
        }
    };

    /**
     * Sleeps when video is more than 10 ms ahead of audio; for example, a frame at 2,050,000 µs
     * against audio at 2,000,000 waits 50 ms, while late or nearly on-time frames are drawn at
     * once and never dropped.
     */
    private void processVideoSync(TextureProvider.TextureFrame textureFrame) {
        Logger.debug("DebugEffectEditor",  "processVideoSyn " + "video pts is " + textureFrame.timestampUs);

        long currentTimeUs = 0;
        // getAudioTimeUs adds startTimeUs, so subtracting it again leaves the audio position in
        // microseconds, minus whatever the AudioTrack still holds unplayed.
        currentTimeUs = getAudioTimeUs() - startTimeUs;
        Logger.debug("DebugEffectEditor",  "processVideoSyn " + "mCurrentTimeUs : " + audioPtsUs);

        // Recorded only for logging; seeks and finish reset it to -1.
        if (videoStartPts <= 0) {
            videoStartPts = textureFrame.timestampUs;
        }

        long currentAudioPtsSmallUs = currentTimeUs;
        long currentVideoPtsSmallUs = textureFrame.timestampUs;
        Logger.debug("EffectNormalPlayer", currentAudioPtsSmallUs + " " + currentVideoPtsSmallUs + " " + currentTimeUs + " " + startTimeUs + " " + videoStartPts);

        long diffAvSmallUs = currentVideoPtsSmallUs - currentAudioPtsSmallUs;

        Logger.debug("DebugEffectEditor",  "processVideoSyn currentVideoPtsSmallUs: " + currentVideoPtsSmallUs + " currentAudioPtsSmallUs: " + currentAudioPtsSmallUs);
        if (diffAvSmallUs < 0) {
            return;
        }
        // 视频超前音频超过10ms时等待
        if (diffAvSmallUs > 10000) {
            videoWait(diffAvSmallUs / 1000);
            Logger.debug("DebugEffectEditor",  "processVideoSyn " + "videoWait " + diffAvSmallUs);
        }
    }

    /**
     * Called by the provider when its seek completes; it clears seeking and calls the caller's
     * listener directly rather than posting it.
     */
    private TextureProvider.OnSeekFinishListener providerSeekListener = new TextureProvider.OnSeekFinishListener() {
        @Override
        public void onComplete() {
            seeking = false;
            Logger.debug("DebugEffectEditor",  "OnSeekFinishListener callback set isSeeking " + seeking);
            if (seekFinishListener != null) {
                seekFinishListener.onSeekFinish();
                Logger.debug("DebugEffectEditor",  "OnSeekFinishListener callback " + this);
            }
        }
    };

    /**
     * A timed wait on syncLock; wakeVideoWait ends it early, and an interrupt is logged and also
     * ends it early.
     */
    private void videoWait(long millis) {
        synchronized (syncLock) {
            try {
                syncLock.wait(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void wakeVideoWait() {
        synchronized (syncLock) {
            syncLock.notifyAll();
        }
    }

    @Override
    public void setVolume(float volume) {
        if (null != audioTrack) {
            try {
                audioTrack.setStereoVolume(volume, volume);
            } catch (Exception e) {
                Logger.error("EffectNormalPlayer",  "error:" + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void setMovingSticker(IMovingSticker movingSticker) {
        // Objects that do not also implement IMovingStickerDrawer are ignored, and the previous
        // drawer is kept.
        if(!(movingSticker instanceof IMovingStickerDrawer)){
            return;
        }
        movingStickerDrawer = (IMovingStickerDrawer) movingSticker;
    }

    /**
     * Runs on the main looper; it pauses both decoders, drops queued audio, moves to FINISH and
     * resets the clock, then posts the completion callbacks.
     */
    private synchronized void onPlaybackFinished() {
        Logger.debug("DebugEffectEditor",  "onFinished " + "call this is " + this);

        // While this is set, seekTo parks requests instead of seeking.
        finishing = true;

        if (audioDecoder != null) {
            audioDecoder.pause();
            audioDecodeFinished = true;
        }

        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {

            try {
                audioTrack.pause();
            } catch (IllegalStateException e) {
                Logger.debug("DebugEffectEditor",  "mAudioTrack.pause exception:" + e.getMessage());
            }
            // Flushing after the pause drops any PCM still queued in the track.
            audioTrack.flush();
        }

        if (videoProvider != null) {
            videoProvider.pause();
            videoFinished = true;
        }

        Logger.debug("DebugEffectEditor",  "onFinished " + "set playState FINISH");

        playState = STATE.FINISH;

        // With the clock reset and the state at FINISH, the next start rewinds both decoders to 0.
        videoStartPts = -1;
        audioPtsUs = 0;
        audioBytesWritten = 0;
        startTimeUs = -1;

        // Both end-of-stream flags are cleared so that the next run can signal completion again.
        videoFinished = false;
        audioDecodeFinished = false;

        if (completeListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    completeListener.onCompleted();
                }
            });
        }

        // Uses mediaPlayerSelf because `this` inside the Runnable is not the player.
        if(notifyViewListener!=null){
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyViewListener.onFinished(mediaPlayerSelf);
                }
            });
        }

        finishing = false;

        Logger.debug("DebugEffectEditor",  "onFinished " + "finish");
    }
}
