/*
 * Plays a media file's video through OpenGL onto a caller-supplied Surface, with its audio through
 * an AudioTrack and optional looping background music through a MediaPlayer. prepare opens a
 * separate extractor for each track and builds the EGL context, the OES texture that receives
 * decoded frames, the renderers and the decoders; start then launches the video decoder and a
 * render thread. Decoder callbacks copy each decoded frame into its own texture, collect the
 * frames in reverse arrival order, and at each group end push them into a bounded queue. The
 * render thread takes frames, paces them against a wall clock, applies sticker and filter effects,
 * and swaps them to the screen. Audio and background music start when the first group ends in
 * START state, and renderLock serialises every thread's use of the shared EGL context.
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
import android.media.MediaPlayer;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.effect.IMovingSticker;
import com.garbeto.media.facade.effect.TimeRemapper;
import com.garbeto.media.facade.effect.TransitionConfig;
import com.garbeto.media.movingstick.IMovingStickerDrawer;
import com.garbeto.media.opengl.EglCore;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.opengl.GlRenderer;
import com.garbeto.media.opengl.FrameRenderer;
import com.garbeto.media.opengl.OesSurfaceTexture;
import com.garbeto.media.shortvideo.effect.ActiveFilter;
import com.garbeto.media.shortvideo.effect.EffectLibrary;
import com.garbeto.media.shortvideo.effect.FalconEffectProcessor;
import com.garbeto.media.shortvideo.effect.FilterSegmentList;
import com.garbeto.media.codec.BitmapLoader;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.video.DoubleFramebuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(18)
public class MagicReversePlayer implements MagicAudioDecoder.AudioDecodeListener, MagicPlayer, MagicVideoReverseDecoder.VideoDecodeListener {

    /**
     * Display-oriented frame size: prepare swaps width and height when the track is rotated 90 or
     * 270 degrees, and the sticker framebuffer, filter processing and renderer input all use it.
     */
    private int videoWidth;
    private int videoHeight;

    /**
     * Output size requested through setRenderSize; prepare passes it to the renderer only when
     * both values are non-zero.
     */
    private int renderWidth;
    private int renderHeight;

    public interface OnCompleteListener {
        void onComplete();
    }

    private enum State {
        INIT, PREPARE, START, PLAY, PAUSE
    }

    private long videoDurationUs;
    private long audioDurationUs;

    private boolean hasAudioTrack;
    private boolean hasVideoTrack;
    private boolean hasBgMusic;

    private Context context;

    private String dataSourcePath;
    private Surface surface;

    private MediaPlayer bgMusicPlayer;
    private long bgMusicStartMs;
    private long bgMusicEndMs;
    private String bgMusicPath;

    private OnErrorListener errorListener;
    private OnCompleteListener completeListener;
    private OnProgressListener progressListener;

    private IMovingStickerDrawer movingStickerDrawer;
    private DoubleFramebuffer fboBuffer;

    private FalconEffectProcessor filterEffectProcessor;
    private boolean haveFilterEffectList;
    private boolean filterEffectInited;
    private FilterSegmentList filterEffectList;

    /**
     * Lifecycle INIT -> PREPARE (prepare) -> START (start) -> PLAY (first group end) <-> PAUSE,
     * and stop returns it to PREPARE so start can be called again.
     */
    private State state;
    /**
     * Set by prepare: 1 when neither track is found, 2 when the video decoder cannot be created, 3
     * when the audio decoder cannot be created or configured; start reports it to the error
     * listener instead of playing.
     */
    private int errorCode;

    private final Object waitLock = new Object();
    /**
     * Pacing clock: a frame is due once the wall time since startNanoTime reaches its pts minus
     * ptsBase. pause and resume reset both values so the time spent paused is not counted.
     */
    private long startNanoTime;
    private long ptsBase;
    /**
     * Pts of the newest audio buffer written to the AudioTrack, used to drop buffers that arrive
     * with an earlier timestamp and to report progress.
     */
    private long lastAudioPtsUs;

    private MagicAudioDecoder audioDecoder;
    private AudioTrack audioTrack;
    private int audioBufferSize;
    private byte[] audioBuffer;

    private MagicVideoReverseDecoder videoDecoder;
    private EglCore eglCore;
    private EGLSurface eglSurface;
    private OesSurfaceTexture oesHolder;
    private GlRenderer glRenderer;
    private FrameRenderer textureDrawer;
    private RenderThread renderThread;

    private Bitmap filterBitmap;

    /**
     * Filled by updateTexImage with the transform of the latest decoded frame and used by
     * copyTexture for that same frame.
     */
    private final float[] drawMatrix = MatrixUtils.getIdentityMatrix();
    private final float[] textureMatrix = MatrixUtils.getIdentityMatrix();

    /**
     * Held around every makeCurrent/makeNothingCurrent pair so the decoder callback thread, the
     * render thread and setFilterType never use the EGL context at the same moment.
     */
    private ReentrantLock renderLock = new ReentrantLock();

    private float volume = 1;
    private float musicVolume = 1;

    /**
     * Frames ready for display, at most 50; put blocks the thread that ends a group while the
     * queue is full, which holds back decoding until the render thread catches up.
     */
    private LinkedBlockingQueue<TextureFrame> frameQueue = new LinkedBlockingQueue<>(50);
    /**
     * Frames of the group currently being decoded, newest first, touched only by the decoder
     * callbacks until onVideoGopEnd moves them to frameQueue.
     */
    private LinkedList<TextureFrame> pendingFrames = new LinkedList<>();
    private long lastRenderPtsUs;

    private class TextureFrame {
        long ptsUs;
        int textureId;
    }

    /**
     * Set by stop and cleared by start; while set the render thread takes no more frames from the
     * queue.
     */
    private boolean stopped = false;

    public MagicReversePlayer(Context context) {
        this.context = context;
        state = State.INIT;
        errorCode = 0;
        filterEffectList = new FilterSegmentList();
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }

    @Override
    public void setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
    }

    @Override
    public void pauseSeek(long seekPts) {

    }

    /**
     * Returns milliseconds derived from the newest written audio pts, so it reads 0 before any
     * audio has been played.
     */
    @Override
    public long getDuration() {
        return lastAudioPtsUs / 1000;
    }

    @Override
    public void setMovingSticker(IMovingSticker sticker) {
        // Stickers that cannot draw themselves are ignored, and any drawer set earlier stays in
        // place.
        if (!(sticker instanceof IMovingStickerDrawer)) {
            return;
        }
        movingStickerDrawer = (IMovingStickerDrawer) sticker;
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
        // Before prepare the renderer does not exist yet and the stored size is applied when it is
        // built.
        if (glRenderer != null) {
            glRenderer.setRenderSize(renderWidth, renderHeight);
        }
    }

    @Override
    public synchronized void prepare() {
        Logger.debug("MagicReversePlayer", "Prepare");
        errorCode = 0;
        // Audio and video each get their own extractor, so each track can be read and positioned
        // independently by its decoder.
        int audioTrackIndex = -1;
        MediaExtractor audioExtractor = null;
        try {
            audioExtractor = MediaUtils.createExtractor(dataSourcePath);
            audioTrackIndex = MediaUtils.selectAudioTrack(audioExtractor);
            if (audioTrackIndex != -1) {
                hasAudioTrack = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int videoTrackIndex = -1;
        MediaExtractor videoExtractor = null;
        try {
            videoExtractor = MediaUtils.createExtractor(dataSourcePath);
            videoTrackIndex = MediaUtils.selectVideoTrack(videoExtractor);
            if (videoTrackIndex != -1) {
                hasVideoTrack = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only when both lookups fail is prepare abandoned; a file with a single track of either
        // kind still plays.
        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.debug("MagicReversePlayer", "Prepare fail, no track");
            errorCode = 1;
            return;
        }

        if (hasVideoTrack) {
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);

            videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

            if (videoFormat.containsKey("rotation-degrees")) {
                int rotation = videoFormat.getInteger("rotation-degrees");
                if (rotation == 90 || rotation == 270) {
                    videoWidth = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    videoHeight = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                }
            }

            videoDurationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);

            // The window surface is created from the caller's Surface, so setSurface must be
            // called before prepare.
            eglCore = new EglCore();
            eglSurface = eglCore.createWindowSurface(surface);
            // The context must be current while OesSurfaceTexture, GlRenderer and FrameRenderer create
            // their GL objects. It is released again before the decoder threads start.
            eglCore.makeCurrent(eglSurface);
            oesHolder = new OesSurfaceTexture();

            String mime = MediaUtils.getMime(videoFormat);
            MediaCodec videoCodec;
            try {
                videoCodec = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.debug("MagicReversePlayer", "Prepare fail, can not init video decode MediaCodec");
                releaseVideoOutput();
                errorCode = 2;
                return;
            }
            // Decoded frames go to the OES texture's surface instead of to a ByteBuffer, so each
            // frame reaches GL as an external texture.
            videoCodec.configure(videoFormat, oesHolder.getSurface(), null, 0);
            glRenderer = new GlRenderer();
            glRenderer.setInputSize(videoWidth, videoHeight);
            if (renderWidth != 0 && renderHeight != 0) {
                glRenderer.setRenderSize(renderWidth, renderHeight);
            }
            // Applies a filter bitmap chosen with setFilterType before prepare; it may be null.
            glRenderer.setFilterBitmap(filterBitmap);
            glRenderer.init();
            textureDrawer = new FrameRenderer();
            textureDrawer.setOesTextureId(oesHolder.getTextureId());
            textureDrawer.setSize(videoWidth, videoHeight);

            // Released so the decoder callback thread and the render thread can make the context
            // current later.
            eglCore.makeNothingCurrent();
            videoDecoder = new MagicVideoReverseDecoder(videoExtractor, videoCodec, videoDurationUs);
            videoDecoder.setVideoDecodeListener(this);
        }

        if (hasAudioTrack) {
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
                audioDurationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
            } else {
                Logger.error("MagicReversePlayer", "no audio duration!");
            }
            String mime = MediaUtils.getMime(audioFormat);
            MediaCodec audioCodec = null;
            try {
                audioCodec = MediaCodec.createDecoderByType(mime);
                audioCodec.configure(audioFormat, null, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                // The failure here belongs to the audio decoder, even though the logged text says
                // video.
                Logger.debug("MagicReversePlayer", "Prepare fail, can not init video decode MediaCodec");
                if (audioCodec != null) {
                    audioCodec.release();
                }
                // Video resources built in the branch above must be freed here because prepare
                // returns without reaching PREPARE, and release only frees them from that state.
                if (hasVideoTrack) {
                    releaseVideoOutput();
                }
                errorCode = 3;
                return;
            }
            int musicSampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int musicChannelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            setupAudioTrack(musicChannelCount,musicSampleRate);
            audioDecoder = new MagicAudioDecoder(audioExtractor, audioCodec);
            audioDecoder.setDecodeListener(this);
        }

        // Background music preparation errors are only printed, so playback still proceeds without
        // music.
        if (hasBgMusic) {
            Logger.debug("MagicReversePlayer", "prepare bg music");
            bgMusicPlayer = new MediaPlayer();
            try {
                bgMusicPlayer.setLooping(true);
                bgMusicPlayer.setDataSource(bgMusicPath);
                bgMusicPlayer.setVolume(musicVolume, musicVolume);
                bgMusicPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        state = State.PREPARE;
    }

    /**
     * Undoes the GL setup of prepare after a decoder failure: the context is made non-current
     * before the surface and context are released.
     */
    private void releaseVideoOutput() {
        eglCore.makeNothingCurrent();
        eglCore.releaseSurface(eglSurface);
        eglCore.release();
        oesHolder.getSurface().release();
        if (textureDrawer != null) {
            textureDrawer.release();
        }
        textureDrawer = null;
        glRenderer = null;
    }

    @Override
    public synchronized void setFilterEffectList(FilterSegmentList list) {
        filterEffectList = list;
        haveFilterEffectList = true;
    }

    @Override
    public FilterSegmentList getFilterEffectList() {
        return filterEffectList;
    }

    /**
     * Creates the effect processor lazily on the render thread, the first time a frame is drawn
     * with a filter list set, so its GL objects belong to the context current there.
     */
    private void initFilterEffectIfNeeded() {
        if (haveFilterEffectList && !filterEffectInited) {
            filterEffectInited = true;
            filterEffectProcessor = new FalconEffectProcessor(context);
            filterEffectProcessor.initGl();
            Logger.debug("MagicReversePlayer", "initFalconFilterEffectIfNeed");
        }
    }

    private void setupAudioTrack(int channels, int sampleRate) {
        // One channel maps to mono and two to stereo; any other count also falls back to the mono
        // mask.
        int audioFormat = AudioFormat.CHANNEL_OUT_MONO;
        if (channels != 1) {
            if (channels == 2) {
                audioFormat = AudioFormat.CHANNEL_OUT_STEREO;
            }
        }
        // the minimum buffer size is computed for at least 44100 Hz
        int minSampleRate = 44100;
        if (sampleRate > minSampleRate) {
            minSampleRate = sampleRate;
        }
        audioBufferSize = AudioTrack.getMinBufferSize(minSampleRate, audioFormat, AudioFormat.ENCODING_PCM_16BIT);
        if (audioBufferSize <= 0) {
            // When getMinBufferSize reports an error, 100 ms of 16-bit audio is used instead, e.g.
            // 44100 * 2 channels * 2 bytes * 100 / 1000 = 17640 bytes.
            audioBufferSize = minSampleRate * channels * (16 / 8) * 100 / 1000;
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, audioFormat,
                AudioFormat.ENCODING_PCM_16BIT, audioBufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(volume, volume);
    }

    @Override
    public void onAudioDecode(ByteBuffer byteBuffer, MediaCodec.BufferInfo bufferInfo) {
        // Buffers earlier than the last written one are dropped so audio never steps backwards.
        if (bufferInfo.presentationTimeUs < lastAudioPtsUs) {
            return;
        }
        byteBuffer.position(bufferInfo.offset);
        byteBuffer.limit(bufferInfo.offset + bufferInfo.size);
        // The copy array is reused while buffer sizes stay the same and reallocated only when the
        // size changes.
        if (audioBuffer == null || audioBuffer.length != bufferInfo.size) {
            audioBuffer = new byte[bufferInfo.size];
        }
        byteBuffer.get(audioBuffer);
        writeAudioBuffer(audioBuffer);
        lastAudioPtsUs = bufferInfo.presentationTimeUs;
        if (progressListener != null) {
            // Audio progress counts down from 1 as the pts grows, measured against the video
            // duration.
            progressListener.onProgress(1 - (lastAudioPtsUs / (double)videoDurationUs));
        }
    }

    /**
     * Writes in chunks no larger than the track buffer, e.g. 40000 bytes with a 17640-byte buffer
     * go out as 17640, 17640 and 4720. A zero-length array still runs the loop once with length 0,
     * and while the track is missing or stopped the chunks are skipped but the offset still
     * advances.
     */
    private void writeAudioBuffer(byte[] audio) {
        int offset = 0;
        int length;
        int remaining = audio.length;
        do {
            if (remaining <= audioBufferSize) {
                length = remaining;
            } else {
                length = audioBufferSize;
            }
            if (audioTrack != null && audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.write(audio, offset, length);
            }
            offset += length;
            remaining -= length;
        } while (remaining > 0);
    }

    @Override
    public void onAudioDecodeFinished(boolean shouldStop) {
        Logger.debug("LfMedia", "音频解码结束");
        // With an audio track, completion is signalled by the end of audio decoding; onVideoFinish
        // covers files without one.
        if (hasAudioTrack) {
            if (completeListener != null) {
                completeListener.onComplete();
            }
        }
    }

    @Override
    public void onAudioFormatChanged(MediaFormat format) {
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception e) {
                Logger.error("MagicReversePlayer", "error:" + Log.getStackTraceString(e));
            }
        }
        setupAudioTrack(channels,sampleRate);
        if (audioTrack != null) {
            try {
                audioTrack.play();
            } catch (Exception e) {
                Logger.error("MagicReversePlayer", "error:" + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void onVideoDecode(long ptsUs) {
        // Nothing is drawn after releaseVideoOutput has cleared the drawer.
        if (textureDrawer == null) {
            return;
        }

        int inputTextureId;
        renderLock.lock();
        // The frame must be latched and copied right away, because the OES surface holds only the
        // latest frame and the next decode would overwrite it.
        eglCore.makeCurrent(eglSurface);
        oesHolder.updateTexImage(drawMatrix);
        inputTextureId = textureDrawer.copyTexture(drawMatrix);
        Logger.debug("DebugEffectEditor", "EffectDebug copyTexture  textureId :" + inputTextureId + " pts: " + ptsUs);
        eglCore.makeNothingCurrent();
        renderLock.unlock();

        TextureFrame textureFrame = new TextureFrame();
        textureFrame.ptsUs = ptsUs;
        textureFrame.textureId = inputTextureId;
        Logger.debug("MagicReversePlayer", "onFrameProvide add a textureFrame id is " + textureFrame.textureId);

        // Inserting at the front reverses the order within a group, e.g. frames decoded at 0, 33
        // and 66 ms are queued as 66, 33, 0.
        pendingFrames.add(0, textureFrame);
    }

    @Override
    public void onVideoGopEnd() {
        // The first group end after start is where playback really begins: audio and music start
        // here, the state becomes PLAY and the pacing clock starts at zero.
        if (state == State.START) {
            if (hasAudioTrack) {
                if (audioDecoder != null) {
                    audioDecoder.start();
                }
                if (audioTrack != null) {
                    audioTrack.play();
                }
            }
            if (hasBgMusic && bgMusicPlayer != null) {
                Logger.debug("MagicReversePlayer", "start bg music");
                bgMusicPlayer.start();
                // Music is started before seeking, so it begins from bgMusicStartMs.
                bgMusicPlayer.seekTo((int) bgMusicStartMs);
            }

            state = State.PLAY;
            startNanoTime = System.nanoTime();
            ptsBase = 0;
            lastAudioPtsUs = 0;
        }

        // Pushes this group's frames to the render thread in their reversed order; an interrupt
        // stops the transfer, and the remaining frames are cleared without being queued.
        for (TextureFrame textureFrame : pendingFrames) {
            try {
                frameQueue.put(textureFrame);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }

        pendingFrames.clear();
    }

    @Override
    public void onVideoFinish() {
        Logger.debug("LfMedia", "视频解码结束");
        if (!hasAudioTrack) {
            // without an audio track, the end of video decoding completes playback
            if (completeListener != null) {
                completeListener.onComplete();
            }
        }
    }

    /**
     * Must run with the EGL context current; stop calls it only after makeCurrent.
     */
    private void deleteTexture(int textureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    /**
     * Decides whether a frame is shown and sleeps until it is due. With ptsBase 0, pts 40000 us
     * and 30 ms elapsed, sleepUs is 10000, so it waits 10 ms and returns true; after 50 ms elapsed
     * sleepMs is -10 and it returns false, so the frame is skipped. Because the division
     * truncates, a frame up to 999 us late still yields 0 and is drawn.
     */
    private boolean processVideoSync(long videoPts) throws InterruptedException {
        // Recorded before the lateness check, so pause and resume rebase the clock on the newest
        // frame taken, whether or not it was drawn.
        lastRenderPtsUs = videoPts;

        long sysDuration = System.nanoTime() - startNanoTime;
        long ptsDuration = videoPts - ptsBase;
        long sleepUs = ptsDuration - sysDuration / 1000;
        long sleepMs = sleepUs / 1000;
        Logger.debug("DebugEffectEditor", "EffectDebug processVideoSyn pts: " + videoPts + " waitTime : " + sleepMs);
        if (ptsDuration == 0) {
            return true;
        } else if (sleepMs < 0) {
            return false;
        } else if (sleepMs == 0) {
            return true;
        }
        waitFor(sleepMs);
        return true;
    }

    /**
     * Uses wait with a timeout, so the sleep ends early if the thread is interrupted, e.g. by
     * quit.
     */
    private void waitFor(long timeMs) throws InterruptedException {
        synchronized (waitLock) {
            waitLock.wait(timeMs);
        }
    }

    private class RenderThread extends Thread {

        private volatile boolean running = true;
        private final AtomicBoolean paused = new AtomicBoolean();

        @Override
        public void run() {
            while (running) {
                try {
                    // The thread blocks on paused until resumeRendering notifies it. An interrupt from
                    // quit() ends the wait, and the running check then exits the loop.
                    synchronized (paused) {
                        if (paused.get()) {
                            try {
                                paused.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // After stop nothing more is taken; the loop keeps running until quit clears
                    // running.
                    if (stopped) {
                        continue;
                    }
                    TextureFrame tf = frameQueue.take();

                    long videoPts = tf.ptsUs;
                    int textureId = tf.textureId;
                    // The texture made by copyTexture is kept apart from textureId, which the
                    // sticker and filter stages may replace, so the copy can be handed back to the
                    // drawer afterwards.
                    int inputTextureId = tf.textureId;
                    boolean drawFrame = processVideoSync(videoPts);
                    Logger.debug("DebugEffectEditor", "EffectDebug take TextureFrame textureId : " + textureId + " pts: " + videoPts + " drawFrame: " + drawFrame);
                    renderLock.lock();
                    eglCore.makeCurrent(eglSurface);
                    Logger.debug("DebugEffectEditor", "EffectDebug drawFrame is  " + drawFrame);
                    if (drawFrame) {
                        if (movingStickerDrawer != null) {
                            // The framebuffer is created lazily on this thread so that it belongs
                            // to the context current here.
                            if (fboBuffer == null) {
                                fboBuffer = new DoubleFramebuffer(videoWidth, videoHeight, false);
                            }
                            textureId = movingStickerDrawer.glProcessToFbo(fboBuffer, textureId, tf.ptsUs);
                        }
                        Logger.debug("DebugEffectEditor", "EffectDebug haveFilterEffectList is  " + haveFilterEffectList);
                        if (haveFilterEffectList) {
                            initFilterEffectIfNeeded();
                            // Filter segments are looked up by pts in milliseconds.
                            ActiveFilter filterSearchResult = filterEffectList.findActiveFilter(videoPts / 1000);
                            if (filterSearchResult != null) {
                                Logger.debug("DebugEffectEditor", "EffectDebug filterSearchResult != null filterSearchResult.relativePts " + filterSearchResult.timeOffset);
                                EffectLibrary.getInstance().setRelativePts(filterSearchResult.timeOffset);
                                filterEffectProcessor.setEffect(filterEffectProcessor.getEffectPath(filterSearchResult.type));
                                Logger.debug("MagicReversePlayer", "haveFilterEffectList glProcess texture id " + textureId);
                                textureId = filterEffectProcessor.process(videoWidth, videoHeight, textureId);
                                Logger.debug("DebugEffectEditor", "EffectDebug filterSearchResult != null " + tf.ptsUs + " Filter: " + filterSearchResult.type);
                            }
                        }
                        glRenderer.setTextureId(textureId);
                        Logger.debug("DebugEffectEditor", "EffectDebug true draw textureFrame id  is  " + textureId);
                        glRenderer.draw();
                        // EGL expects the presentation time in nanoseconds, so the microsecond pts
                        // is scaled by 1000.
                        eglCore.setPresentationTime(eglSurface, videoPts * 1000);
                        eglCore.swapBuffers(eglSurface);
                    }

                    // Runs whether or not the frame was drawn, so every copied texture is handed
                    // back even for skipped frames.
                    textureDrawer.recycleTexture(inputTextureId);
                    eglCore.makeNothingCurrent();
                    renderLock.unlock();

                    // Without audio, progress follows the video pts instead of the audio
                    // callbacks.
                    if (!hasAudioTrack && progressListener != null) {
                        progressListener.onProgress(videoPts / (double)videoDurationUs);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        public void pauseRendering() {
            synchronized (paused) {
                paused.set(true);
            }
        }

        public void resumeRendering() {
            synchronized (paused) {
                paused.set(false);
                paused.notifyAll();
            }
        }

        /**
         * The interrupt wakes the thread from the paused wait, the queue take or the pacing sleep,
         * and the cleared flag then ends the loop.
         */
        public void quit() {
            running = false;
            interrupt();
        }

    }

    @Override
    public synchronized void start() {
        Logger.debug("MagicReversePlayer", "Start");
        stopped = false;
        if (errorCode != 0) {
            if (errorListener != null) {
                errorListener.onError(errorCode);
            }
            return;
        }
        if (state != State.PREPARE) {
            if (errorListener != null) {
                errorListener.onError(4);
            }
            return;
        }
        if (hasVideoTrack) {
            if (videoDecoder != null) {
                // The decoder is started before the render thread exists; frames reach the queue
                // only at a group end, where put blocks while the queue is full.
                videoDecoder.start();
            }
            // A render thread left from an earlier start is told to quit before it is replaced.
            if (renderThread != null) {
                renderThread.quit();
            }
            renderThread = new RenderThread();
            renderThread.start();
        }
        state = State.START;
        // Without video no group end will arrive, so playback is started directly.
        if (!hasVideoTrack) {
            onVideoGopEnd();
        }
    }

    @Override
    public synchronized void pause() {
        Logger.debug("MagicReversePlayer", "Pause");
        if (state != State.PLAY) {
            return;
        }
        if (hasAudioTrack) {
            if (audioDecoder != null) {
                audioDecoder.pause();
            }
            if (audioTrack != null) {
                audioTrack.pause();
                // Flushing discards audio already queued in the track, so resume continues with
                // newly decoded buffers.
                audioTrack.flush();
            }
        }
        if (hasVideoTrack) {
            if (videoDecoder != null) {
                videoDecoder.pause();
            }
            if (renderThread != null) {
                renderThread.pauseRendering();
            }
            // Rebasing here and again in resume makes the next frame due relative to the last
            // frame taken rather than to the original start.
            startNanoTime = System.nanoTime();
            ptsBase = lastRenderPtsUs;
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.pause();
        }

        state = State.PAUSE;
    }

    @Override
    public synchronized void resume() {
        Logger.debug("MagicReversePlayer", "Resume");
        if (state != State.PAUSE) {
            return;
        }
        if (hasAudioTrack) {
            if (audioDecoder != null) {
                audioDecoder.resume();
            }
            if (audioTrack != null) {
                audioTrack.play();
            }
        }
        if (hasVideoTrack) {
            startNanoTime = System.nanoTime();
            ptsBase = lastRenderPtsUs;
            if (videoDecoder != null) {
                videoDecoder.resume();
            }
            if (renderThread != null) {
                renderThread.resumeRendering();
            }
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.start();
        }
        state = State.PLAY;
    }

    @Override
    public synchronized void stop() {
        Logger.debug("MagicReversePlayer", "Stop");
        if (state != State.PLAY && state != State.PAUSE && state != State.START) {
            return;
        }
        stopped = true;

        if (hasAudioTrack) {
            if (audioDecoder != null) {
                audioDecoder.stop();
            }
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                audioTrack.stop();
            }
        }

        if (hasVideoTrack) {
            if (videoDecoder != null) {
                // The listener is detached first so no further frames are copied or queued while
                // the decoder shuts down.
                videoDecoder.setVideoDecodeListener(null);
                videoDecoder.stop();
            }
            Logger.debug("MagicReversePlayer", "Decode Stop");
            if (renderThread != null) {
                renderThread.quit();
                try {
                    // Waiting for the render thread to finish ensures it no longer uses the
                    // context or the queue before leftover textures are deleted on this thread.
                    renderThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.debug("MagicReversePlayer", "Render Stop");
            // Frames still queued own textures that were never recycled, so they are deleted here
            // with the context made current.
            if (frameQueue.size() > 0) {
                eglCore.makeCurrent(eglSurface);
                TextureFrame tf = frameQueue.poll();
                while (tf != null) {
                    deleteTexture(tf.textureId);
                    tf = frameQueue.poll();
                }
                eglCore.makeNothingCurrent();
            }
            Logger.debug("MagicReversePlayer", "Frame Clear");
        }

        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.stop();
        }
        state = State.PREPARE;
    }

    @Override
    public synchronized void release() {
        stop();
        Logger.debug("MagicReversePlayer", "Release");
        // stop leaves the player in PREPARE only if it had been prepared; in INIT, including after
        // a failed prepare, nothing is released.
        if (state != State.PREPARE) {
            return;
        }
        if (hasAudioTrack && audioTrack != null) {
            audioTrack.release();
        }
        if (hasVideoTrack) {
            if (eglSurface != null) {
                eglCore.releaseSurface(eglSurface);
                eglCore.release();
            }
            if (oesHolder != null) {
                oesHolder.getSurface().release();
            }
            if (textureDrawer != null) {
                textureDrawer.release();
            }
        }
        if (hasBgMusic && bgMusicPlayer != null) {
            bgMusicPlayer.release();
        }
        state = State.INIT;
    }

    @Override
    public void setFilterType(Context context, FilterType filterType) {
        // The bitmap is always stored so a later prepare can use it; if the renderer already
        // exists it is updated under the lock with the context current.
        if (filterType != FilterType.NONE) {
            filterBitmap = BitmapLoader.loadBitmap(context, filterType.getPath());
        } else {
            filterBitmap = null;
        }
        if (glRenderer != null) {
            renderLock.lock();
            eglCore.makeCurrent(eglSurface);
            glRenderer.setFilterBitmap(filterBitmap);
            eglCore.makeNothingCurrent();
            renderLock.unlock();
        }
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        // Stored so a track created later by setupAudioTrack uses the same volume.
        if (audioTrack != null) {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    @Override
    public void setMusicVolume(float volume) {
        this.musicVolume = volume;
        // Stored so prepare applies it to a music player created later.
        if (bgMusicPlayer != null) {
            bgMusicPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void setBgMusic(String path, long startRange, long endRange) {
        Logger.debug("MagicReversePlayer", "setBgMusic bg music");
        // A non-null path enables music for the next prepare; a null path disables it and releases
        // any existing player.
        if (path != null) {
            hasBgMusic = true;
            bgMusicPath = path;
            bgMusicStartMs = startRange;
            bgMusicEndMs = endRange;
        } else {
            hasBgMusic = false;
            bgMusicPath = null;
            if (bgMusicPlayer != null) {
                bgMusicPlayer.release();
                bgMusicPlayer = null;
            }
        }
    }

    @Override
    public void setSpeed(float speed) {
    }

    @Override
    public void setSlowEffect(TimeRemapper remapper) {
    }

    @Override
    public TimeRemapper getSlowEffect() {
        return null;
    }

    @Override
    public void setRepeatEffect(TransitionConfig config) {
    }

    @Override
    public TransitionConfig getRepeatEffect() {
        return null;
    }

    @Override
    public void setNoneEffect() {
    }
}
