/*
 * Reverses the video of an MP4 file and writes it, with its audio cut or mixed with music, into a
 * new MP4. prepare() opens one extractor per track, wires a decoder to an OES texture, and sets up
 * either an encoder input surface or a pixel-buffer path with its GL renderers; start() then
 * launches decoder, encoder and audio. Each decoded frame is copied into its own texture and
 * prepended to a per-GOP list; at the GOP end the list is drawn, with optional sticker and effect
 * passes, into the encoder. Encoded video and audio meet in synchronized muxer methods that queue
 * samples until every present track has a format and interleave audio by timestamp. Once every
 * present track is done, tryFinish releases resources and posts the result to the main thread.
 */
package com.garbeto.media.shortvideo.reverse;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.encoder.ColorFormatUtils;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.codec.WeakRunnableHandler;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.effect.IMovingSticker;
import com.garbeto.media.movingstick.IMovingStickerDrawer;
import com.garbeto.media.opengl.EglCore;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.opengl.GlPipeline;
import com.garbeto.media.opengl.FrameDrawListener;
import com.garbeto.media.opengl.FrameRenderer;
import com.garbeto.media.opengl.OesSurfaceTexture;
import com.garbeto.media.opengl.GlRenderer;
import com.garbeto.media.shortvideo.effect.ActiveFilter;
import com.garbeto.media.shortvideo.effect.EffectInfo;
import com.garbeto.media.shortvideo.effect.EffectLibrary;
import com.garbeto.media.shortvideo.effect.FalconEffectProcessor;
import com.garbeto.media.shortvideo.effect.FilterSegmentList;
import com.garbeto.media.shortvideo.sample.EncodedData;
import com.garbeto.media.shortvideo.source.VideoSource;
import com.garbeto.media.shortvideo.transcode.AudioComposer;
import com.garbeto.media.shortvideo.transcode.AudioFileComposer;
import com.garbeto.media.shortvideo.transcode.cut.AudioCutTransformer;
import com.garbeto.media.video.DoubleFramebuffer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * API level 18 is where MediaMuxer and MediaCodec encoder input surfaces became available, and
 * both are used here.
 */
@TargetApi(18)
public class Mp4ReverseTranscoder implements SurfaceTexture.OnFrameAvailableListener,
        Mp4ReverseDecoder.VideoDecodeListener,
        Mp4VideoEncoder.EncoderListener, AudioCutTransformer.AudioTransformerListener {
    private Context context;
    private String sourcePath;
    private String destPath;
    /**
     * Passed to MediaUtils.createResizedVideoFormat when the encoder format is built in prepare(),
     * so it must be set before prepare().
     */
    private int bitRate = 3000;
    private OnTranscodeListener transcodeListener;
    /**
     * Listener callbacks are posted through this handler, so progress, finish and interrupt reach
     * the listener on the main looper whichever codec thread raised them.
     */
    private WeakRunnableHandler mainHandler = new WeakRunnableHandler(Looper.getMainLooper());

    private Bitmap overlayBitmap;
    private FrameDrawListener drawListener;
    /**
     * When set and the source has audio, audio goes through AudioFileComposer instead of the plain
     * cutter, and progress follows the slower of video and music.
     */
    private EffectInfo musicEffect;
    /**
     * Holds the copy made in setMovingSticker, so later changes to the caller's sticker do not
     * reach this transcode.
     */
    private IMovingStickerDrawer movingStickerDrawer;
    /**
     * Created lazily at the first sticker frame, sized to the source frame.
     */
    private DoubleFramebuffer fboProcessor;
    private FalconEffectProcessor effectProcessor;
    /**
     * Set by setEffectList; effectInitialized makes initEffects build the effect processor only
     * once.
     */
    private boolean hasEffects;
    private boolean effectInitialized;

    //video
    private MediaExtractor videoExtractor;
    /**
     * Its callbacks (onVideoDecode, onVideoGopEnd, onVideoDecodeFinish) drive all GL work in this
     * class.
     */
    private Mp4ReverseDecoder videoDecoder;
    private Mp4VideoEncoder videoEncoder;
    private EglCore eglCore;
    /**
     * Window surface on either the encoder input surface or previewTexture; the context is made
     * current only around each GL block and released with makeNothingCurrent afterwards.
     */
    private EGLSurface eglSurface;
    private Surface encodeSurface;
    /**
     * The decoder renders into this texture's surface, and its frame-available callback sets
     * frameAvailable.
     */
    private OesSurfaceTexture decodeTexture;
    private OesSurfaceTexture previewTexture;
    /**
     * Copies each OES frame into a separate 2D texture, so a frame survives until its GOP is
     * drawn; those textures are owned here and deleted by deleteTexture.
     */
    private FrameRenderer textureHolder;
    /**
     * Used only on the pixel-buffer path; glRenderer is used only when the encoder gives an input
     * surface.
     */
    private GlPipeline imageRenderer;
    private GlRenderer glRenderer;
    /**
     * Read from the source track format in prepare() and used as the divisor for video progress.
     */
    private long durationUs;
    private int videoWidth;
    private int videoHeight;
    /**
     * True renders frames straight into the encoder's input surface; false reads pixels back and
     * passes them to the encoder as arrays.
     */
    private boolean useEncodeSurface = false;
    /**
     * Reused for every frame; awaitFrame fills it from the SurfaceTexture before textureHolder
     * draws with it.
     */
    private float[] texMatrix = MatrixUtils.createIdentity();
    /**
     * frameLock guards frameAvailable, the handshake between onFrameAvailable and awaitFrame; at
     * most one unconsumed frame is allowed.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;

    //audio
    private MediaExtractor audioExtractor;
    /**
     * Cuts the audio track from zero to the source duration; used unless a music effect is set.
     */
    private AudioCutTransformer audioCutter;
    private float volume = 1.0f;
    /**
     * Starts empty and is replaced by setEffectList; filters are looked up in it by frame time in
     * milliseconds.
     */
    private com.garbeto.media.shortvideo.effect.FilterSegmentList effectList = new FilterSegmentList();

    //audio (effect music)
    private AudioFileComposer audioMixer;

    //muxer
    private MediaMuxer muxer;
    /**
     * Both formats come from the encoder or audio callbacks; the muxer starts only after each
     * present track has one.
     */
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    /**
     * Assigned by startMuxer when tracks are added and used for every later writeSampleData call.
     */
    private int videoTrackIndex;
    private int audioTrackIndex;
    private boolean muxerStarted;
    /**
     * Buffer and info lists are filled and polled in pairs, so the same position in each list is
     * one sample; they hold samples that arrive before the muxer starts, and audio held back while
     * video is still encoding.
     */
    private LinkedList<ByteBuffer> pendingVideoBuffers;
    private LinkedList<MediaCodec.BufferInfo> pendingVideoInfos;
    private LinkedList<ByteBuffer> pendingAudioBuffers;
    private LinkedList<MediaCodec.BufferInfo> pendingAudioInfos;

    /**
     * All start true so an idle transcoder counts as finished; start() requires finished and
     * resets them to false.
     */
    private boolean videoEncodeDone = true;
    private boolean videoDecodeDone = true;
    private boolean audioDone = true;
    private boolean finished = true;
    /**
     * ORed with the interrupt flag of each finishing stage, so one interrupted stage makes the
     * whole run report onInterrupted.
     */
    private boolean interrupted = false;
    /**
     * Frames of the current GOP, newest decode first, each owning a texture until the GOP is drawn
     * or dropped.
     */
    private LinkedList<DecodedFrame> decodedFrames = new LinkedList<>();

    /**
     * Set true only when prepare() reaches its success return; start() does nothing while it is
     * false.
     */
    private boolean prepared;
    private boolean hasVideo;
    private boolean hasAudio;

    /**
     * currentPercent is video progress, maxPercent is music progress, and reportedPercent is the
     * last value posted to the listener.
     */
    private int currentPercent = 0;
    private int reportedPercent;
    private int maxPercent = 0;

    public Mp4ReverseTranscoder(Context context) {
        this.context = context;
    }

    public void setPaths(String sourcePath, String destPath) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setTranscodeListener(OnTranscodeListener transcodeListener) {
        this.transcodeListener = transcodeListener;
    }

    public void setOverlayBitmap(Bitmap overlayBitmap) {
        this.overlayBitmap = overlayBitmap;
    }

    public void setDrawListener(FrameDrawListener drawListener) {
        this.drawListener = drawListener;
    }

    public void setMusicEffect(EffectInfo musicEffect) {
        this.musicEffect = musicEffect;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Only stickers that also implement IMovingStickerDrawer are kept; any other sticker is
     * ignored and leaves the previous drawer in place.
     */
    public void setMovingSticker(IMovingSticker sticker) {
        if (!(sticker instanceof IMovingStickerDrawer)) {
            return;
        }
        this.movingStickerDrawer = ((IMovingStickerDrawer) sticker).copy();
    }

    /**
     * Marks effects on, so every frame drawn in onVideoGopEnd looks up an active filter in this
     * list.
     */
    public synchronized void setEffectList(FilterSegmentList list) {
        this.effectList = list;
        hasEffects = true;
    }

    /**
     * Called from onVideoGopEnd while the EGL context is current, so initGl runs with GL
     * available; the flag keeps it to the first call.
     */
    private void initEffects() {
        if (hasEffects && !effectInitialized) {
            effectInitialized = true;
            effectProcessor = new FalconEffectProcessor(context);
            effectProcessor.initGl();
        }
    }

    /**
     * Returns 10000 on success; 10001 for an empty or missing path, 10002 with no audio or video
     * track, 10005 if the muxer cannot be created, 10003 and 10004 if the decoder or encoder codec
     * cannot be created. Must complete before start(), and leaves no EGL context current.
     */
    public int prepare() {
        Logger.log("Mp4ReverseTranscoder", "Transformer prepare.");
        prepared = false;
        if (TextUtils.isEmpty(sourcePath) || TextUtils.isEmpty(destPath)) {
            Logger.log("Mp4ReverseTranscoder", "Prepare fail, error path");
            return 10001;
        }

        File inputFile = new File(sourcePath);
        if (!inputFile.exists()) {
            Logger.log("Mp4ReverseTranscoder", "Prepare fail, error path");
            return 10001;
        }

        // Extractor or track-selection failures are only printed and leave the index at -1, so a
        // file missing one track goes on with the other.
        int audioTrackIndex = -1;
        try {
            audioExtractor = MediaUtils.createExtractor(sourcePath);
            audioTrackIndex = MediaUtils.selectAudioTrack(audioExtractor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int videoTrackIndex = -1;
        try {
            videoExtractor = MediaUtils.createExtractor(sourcePath);
            videoTrackIndex = MediaUtils.selectVideoTrack(videoExtractor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.log("Mp4ReverseTranscoder", "Prepare fail, no track");
            return 10002;
        }

        try {
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("Mp4ReverseTranscoder", "Prepare fail, fai to start muxer");
            return 10005;
        }

        MediaFormat audioTrackFormat = null;
        MediaFormat videoTrackFormat = null;
        MediaFormat encodeFormat = null;
        if (audioTrackIndex != -1) {
            hasAudio = true;
            Logger.log("Mp4ReverseTranscoder", "Copy audio");
            audioTrackFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            // Records the source audio format and track index under the transcode metadata parent.
            MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "audioFormat",
                    audioTrackFormat.toString());
        }
        MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "audioTrack",
                String.valueOf(audioTrackIndex));

        if (videoTrackIndex != -1) {
            hasVideo = true;
            Logger.log("Mp4ReverseTranscoder", "Copy video");
            videoTrackFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            // The encoder format is derived from the source video format and bitRate.
            encodeFormat = MediaUtils.createResizedVideoFormat(videoTrackFormat, bitRate);
        }

        if (hasAudio) {
            // The cut range is the VideoSource duration times 1000; a duration of 8000 gives a
            // range from 0 to 8,000,000.
            VideoSource videoSource = new VideoSource(sourcePath, false);
            audioCutter = new AudioCutTransformer(audioExtractor, audioTrackFormat);
            audioCutter.cutRange(0L, videoSource.getDuration() * 1000L);
            audioCutter.setListener(this);
            // With music, the composer replaces the cutter at start(); the cutter is still built
            // and given its listener.
            if (musicEffect != null) {
                audioMixer = new AudioFileComposer(
                        context, audioExtractor, musicEffect, videoSource.getDuration()
                );
                audioMixer.setVolumes(volume,
                        musicEffect.speed);
                audioMixer.setComposeListener(audioComposeListener);
                audioMixer.prepare();
                MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"),
                        "music", volume + ":" + musicEffect.speed +
                                "," + musicEffect.startPts + "-" + musicEffect.endPts);
            }
        }

        if (hasVideo) {
            String decodeMime = MediaUtils.getMime(videoTrackFormat);
            videoWidth = videoTrackFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = videoTrackFormat.getInteger(MediaFormat.KEY_HEIGHT);
            durationUs = videoTrackFormat.getLong(MediaFormat.KEY_DURATION);

            MediaCodec decodeCodec;
            try {
                decodeCodec = MediaCodec.createDecoderByType(decodeMime);
            } catch (IOException e) {
                e.printStackTrace();
                Logger.log("Mp4ReverseTranscoder", "Prepare fail, can not init decode MediaCodec");
                return 10003;
            }

            MediaCodec encodeCodec;
            String encodeMime = MediaUtils.getMime(encodeFormat);
            try {
                encodeCodec = MediaCodec.createEncoderByType(encodeMime);
            } catch (IOException e) {
                e.printStackTrace();
                decodeCodec.release();
                Logger.log("Mp4ReverseTranscoder", "Prepare fail, can not init encode MediaCodec");
                return 10004;
            }
            // Configured before getInputSurface because MediaCodec allows creating an input
            // surface only between configure and start.
            encodeCodec.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            videoEncoder = new Mp4VideoEncoder(encodeCodec);
            // If no input surface can be had, a configured codec cannot simply be configured
            // again, so it is released and a new one is created and configured with a color format
            // from ColorFormatUtils.
            try {
                encodeSurface = videoEncoder.getInputSurface();
                useEncodeSurface = true;
            } catch (Throwable e) {
                // no input surface: fall back to feeding the encoder with pixel buffers
                try {
                    encodeCodec.release();
                } catch (Throwable ignore) {
                }
                try {
                    encodeCodec = MediaCodec.createEncoderByType(encodeMime);
                } catch (IOException ignore) {
                }
                useEncodeSurface = false;
                encodeSurface = null;
                int supportedColorFormat = ColorFormatUtils.getSupportedColorFormat();
                encodeFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, supportedColorFormat);
                encodeCodec.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                videoEncoder = new Mp4VideoEncoder(encodeCodec);
                videoEncoder.setColorFormat(supportedColorFormat);
                Logger.log("Mp4ReverseTranscoder", "get encode surface fail:" + Log.getStackTraceString(e));
            }
            MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"),
                    "srf-sup", useEncodeSurface ? "1" : "0");

            // The context is made current here so renderer and texture setup below run with GL
            // available.
            eglCore = new EglCore();
            if (useEncodeSurface && encodeSurface != null) {
                eglSurface = eglCore.createWindowSurface(this.encodeSurface);
            } else {
                // Without an encoder surface the context still needs a window surface to be
                // current, so it draws into an offscreen OesSurfaceTexture surface instead.
                previewTexture = new OesSurfaceTexture();
                eglSurface = eglCore.createWindowSurface(previewTexture.getSurface());
            }
            eglCore.makeCurrent(eglSurface);

            // The frame-available listener is set before the decoder is configured onto this
            // surface, so the first decoded frame is not missed.
            decodeTexture = new OesSurfaceTexture();
            decodeTexture.setOnFrameAvailableListener(this);
            decodeCodec.configure(videoTrackFormat, decodeTexture.getSurface(), null, 0);
            videoDecoder = new Mp4ReverseDecoder(videoExtractor, decodeCodec, durationUs);

            // Input sizes stay the source size while output sizes come from MediaUtils.alignTo16,
            // so the renderers scale between the two.
            int alignWidth = MediaUtils.alignTo16(videoWidth);
            int alignHeight = MediaUtils.alignTo16(videoHeight);
            // On the surface path the draw listener is told the output size and created here,
            // while the context is current.
            if (useEncodeSurface) {
                glRenderer = new GlRenderer();
                glRenderer.setInputSize(videoWidth, videoHeight);
                glRenderer.setOutputSize(alignWidth, alignHeight);
                glRenderer.setOverlay(overlayBitmap);
                glRenderer.init();
                if (drawListener != null) {
                    drawListener.onSizeChanged(alignWidth, alignHeight);
                    drawListener.onCreated();
                }
            } else {
                imageRenderer = new GlPipeline(overlayBitmap);
                imageRenderer.setInputSize(videoWidth, videoHeight);
                videoEncoder.setFrameSize(alignWidth, alignHeight);
                imageRenderer.setOutputSize(alignWidth, alignHeight);
                imageRenderer.setFlip(false);
                if (drawListener != null) {
                    drawListener.onSizeChanged(alignWidth, alignHeight);
                    imageRenderer.setDrawListener(drawListener);
                }
                imageRenderer.init();
            }

            textureHolder = new FrameRenderer();
            textureHolder.setProgram(FrameRenderer.createProgram());
            textureHolder.setSize(videoWidth, videoHeight);

            videoEncoder.setEncoderListener(this);
            videoDecoder.setListener(this);
            // Released after setup; each decode callback binds the context again before its own GL
            // work.
            eglCore.makeNothingCurrent();
        }

        // Fresh queues each prepare; the second pendingAudioInfos assignment replaces the first
        // with another empty list.
        pendingVideoBuffers = new LinkedList<>();
        pendingVideoInfos = new LinkedList<>();
        pendingAudioBuffers = new LinkedList<>();
        pendingAudioInfos = new LinkedList<>();
        pendingAudioInfos = new LinkedList<>();
        prepared = true;
        Logger.log("Mp4ReverseTranscoder", "Transformer prepare success");
        return 10000;
    }

    /**
     * Does nothing unless prepare() succeeded and no run is active. The done flags are reset even
     * for absent tracks because tryFinish ignores flags of tracks that do not exist; the encoder
     * is started in buffer mode when there is no input surface.
     */
    public void start() {
        Logger.log("Mp4ReverseTranscoder", "Transformer start.");
        if (!prepared) {
            Logger.log("Mp4ReverseTranscoder", "Transformer haven't prepared before.");
            return;
        }
        if (!finished) {
            Logger.log("Mp4ReverseTranscoder", "Transformer already in transforming.");
            return;
        }
        muxerStarted = false;
        videoEncodeDone = false;
        videoDecodeDone = false;
        audioDone = false;
        finished = false;
        interrupted = false;
        reportedPercent = 0;
        if (hasVideo) {
            videoDecoder.start();
            videoEncoder.start(!useEncodeSurface);
        }
        if (hasAudio) {
            if (musicEffect != null) {
                audioMixer.start();
            } else {
                audioCutter.start();
            }
        }
    }

    /**
     * Called only from tryFinish, once per run. eglSurface is released through eglCore before
     * eglCore itself, since releasing the surface needs the core.
     */
    private void release() {
        Logger.log("Mp4ReverseTranscoder", "Transformer clear.");
        if (audioExtractor != null) {
            audioExtractor.release();
            audioExtractor = null;
        }
        if (videoExtractor != null) {
            videoExtractor.release();
            videoExtractor = null;
        }
        if (pendingVideoInfos != null) {
            pendingVideoInfos.clear();
            pendingVideoInfos = null;
        }
        if (pendingAudioBuffers != null) {
            pendingAudioBuffers.clear();
            pendingAudioBuffers = null;
        }
        if (pendingAudioInfos != null) {
            pendingAudioInfos.clear();
            pendingAudioInfos = null;
        }
        if (eglSurface != null) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        if (encodeSurface != null) {
            encodeSurface.release();
            encodeSurface = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        if (decodeTexture != null) {
            decodeTexture.release();
            decodeTexture = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
        if (textureHolder != null) {
            textureHolder.release();
            textureHolder = null;
        }
    }

    /**
     * Video decode -> VideoDecodeListener.
     * @param timestampUs timestamp of each frame
     */
    @Override
    public void onVideoDecode(long timestampUs) {
        // textureHolder is null after release, so decode callbacks that arrive after finishing
        // return here.
        if (textureHolder == null) {
            return;
        }
        // Binds the context, waits for the decoder's frame to reach decodeTexture, then copies it
        // into a new texture with the updated transform.
        eglCore.makeCurrent(eglSurface);
        awaitFrame(texMatrix);
        int drawTextureId = textureHolder.drawToTexture(texMatrix);
        eglCore.makeNothingCurrent();

        DecodedFrame frame = new DecodedFrame();
        frame.timestampUs = timestampUs;
        frame.textureId = drawTextureId;
        // prepend so the frames of a GOP are encoded in reverse order
        decodedFrames.add(0, frame);
    }

    /**
     * Waits until the decoder's SurfaceTexture has a new frame, then updates it into texMatrix.
     */
    private void awaitFrame(float[] texMatrix) {
        // Waits in 500 ms slices and re-checks the flag; an interrupt is only printed, so the loop
        // keeps waiting until a frame arrives.
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    frameLock.wait(500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared before updateTexImage so the decoder's next frame can set it again without
            // onFrameAvailable throwing.
            frameAvailable = false;
        }
        decodeTexture.updateTexImage(texMatrix);
    }

    /**
     * Video decode -> SurfaceTexture.OnFrameAvailableListener
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Throws if the previous frame was not consumed yet, since the SurfaceTexture would
        // overwrite it before awaitFrame reads it.
        synchronized (frameLock) {
            if (frameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Video decode -> VideoDecodeListener.
     */
    @Override
    public void onVideoGopEnd() {
        // Draws the whole GOP while the context is bound, walking decodedFrames from its head,
        // which holds the newest decode, so frames leave in reverse decode order.
        eglCore.makeCurrent(eglSurface);

        for (DecodedFrame frame : decodedFrames) {
            int newTextureId = frame.textureId;
            if (movingStickerDrawer != null) {
                if (fboProcessor == null) {
                    fboProcessor = new DoubleFramebuffer(videoWidth, videoHeight, false);
                }
                // The sticker draws into the lazily built double framebuffer and returns the
                // texture holding the result for this frame's timestamp.
                newTextureId = movingStickerDrawer.glProcessToFbo(
                        fboProcessor, newTextureId, frame.timestampUs);
            }

            if (hasEffects) {
                initEffects();
                // Frame time is converted to milliseconds for the lookup; 2,500,000 µs looks up
                // 2500. The time offset is set before the effect is chosen.
                ActiveFilter filter = effectList.findActiveFilter(frame.timestampUs / 1000L);
                if (filter != null) {
                    EffectLibrary.getInstance().setTimeOffset(filter.timeOffset);
                    effectProcessor.setEffect(effectProcessor.getEffectPath(filter.type));

                    // The effect renders at the output size of whichever renderer is active, so
                    // its texture matches what that renderer draws.
                    newTextureId = useEncodeSurface
                            ? effectProcessor.process(glRenderer.getWidth(), glRenderer.getHeight(), newTextureId)
                            : effectProcessor.process(imageRenderer.getOutputWidth(), imageRenderer.getOutputHeight(), newTextureId);
                }
            }

            if (useEncodeSurface) {
                glRenderer.setTextureId(newTextureId);
                glRenderer.draw();
                if (drawListener != null) {
                    drawListener.onDraw();
                }
                // EGL presentation time is in nanoseconds, so 40,000 µs becomes 40,000,000;
                // swapBuffers then hands the frame to the encoder.
                eglCore.setPresentationTime(eglSurface, frame.timestampUs * 1000L);
                eglCore.swapBuffers(eglSurface);
            } else {
                imageRenderer.setTextureId(newTextureId);
                imageRenderer.draw();
                if (imageRenderer.hasOutput()) {
                    // The readback is copied into a new heap buffer so array() is available. It is
                    // read as little-endian ints and written in the buffer's default big-endian
                    // order, so each pixel's four bytes are reversed: bytes 01 02 03 04 read as
                    // 0x04030201 and are written as 04 03 02 01.
                    ByteBuffer outputBuffer = imageRenderer.getOutputBuffer();
                    ByteBuffer buffer = ByteBuffer.allocate(outputBuffer.capacity());
                    buffer.asIntBuffer().put(
                            outputBuffer.order(ByteOrder.LITTLE_ENDIAN)
                                    .asIntBuffer()
                    );
                    videoEncoder.encodeFrame(
                            buffer.array(),
                            frame.timestampUs,
                            imageRenderer.getOutputWidth(),
                            imageRenderer.getOutputHeight()
                    );
                }
            }
            // Only the frame's own copied texture is deleted here; textures from the sticker and
            // effect passes are not.
            deleteTexture(frame.textureId);
        }
        // Cleared so the next GOP starts with an empty list.
        decodedFrames.clear();
        eglCore.makeNothingCurrent();
    }

    /**
     * Needs a current context; every caller binds eglSurface first.
     */
    private void deleteTexture(int drawTextureId) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glDeleteTextures(1, new int[]{drawTextureId}, 0);
    }

    /**
     * Video decode -> VideoDecodeListener.
     */
    @Override
    public void onVideoDecodeFinish(boolean decodeInterrupted) {
        // Frames of a GOP that never reached onVideoGopEnd are dropped undrawn, then the encoder
        // is stopped with the interrupt flag.
        if (decodeInterrupted) {
            Logger.log("Mp4ReverseTranscoder", "Video decode interrupted.");
        } else {
            Logger.log("Mp4ReverseTranscoder", "Video decode finish.");
        }
        releaseDecodedFrames();
        videoDecodeDone = true;
        videoEncoder.stop(decodeInterrupted);
    }

    private void releaseDecodedFrames() {
        eglCore.makeCurrent(eglSurface);
        for (DecodedFrame frame : decodedFrames) {
            deleteTexture(frame.textureId);
        }
        decodedFrames.clear();
        eglCore.makeNothingCurrent();
    }

    /**
     * Video encode -> EncoderListener
     */
    @Override
    public void onVideoData(ByteBuffer outBuffer, MediaCodec.BufferInfo info) {
        // Samples without bytes are skipped, so they neither reach the muxer nor change progress.
        if (info.size <= 0) {
            return;
        }
        writeVideoSample(outBuffer, info);
        // Progress is the timestamp's share of the duration in long arithmetic: 2,500,000 × 100 /
        // 10,000,000 gives 25.
        currentPercent = (int) (info.presentationTimeUs * 100L / durationUs);
        if (musicEffect != null && hasAudio) {
            // With background music, video progress is reported only while it does not exceed the
            // music progress, and onProgress below reports music progress only while it does not
            // exceed video progress, so the bar follows the slower of the two. Without an audio
            // track no music is mixed, so video progress is reported alone.
            if (currentPercent <= maxPercent) {
                reportProgress(currentPercent);
            }
        } else {
            reportProgress(currentPercent);
        }
    }

    /**
     * Posts only when the value moves by at least one point. The runnable reads reportedPercent
     * when it runs, so it may post a newer value than the one that triggered it.
     */
    private void reportProgress(int progress) {
        if (Math.abs(progress - reportedPercent) >= 1) {
            reportedPercent = progress;
            Logger.log("Mp4ReverseTranscoder", "Progress: " + reportedPercent);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (transcodeListener != null) {
                        transcodeListener.onProgress(reportedPercent);
                    }
                }
            });
        }
    }

    /**
     * Video encode -> EncoderListener
     */
    @Override
    public void onVideoFormatChange(MediaFormat mf) {
        Logger.log("Mp4ReverseTranscoder", "Video format arrive.");
        // The muxer starts only after every present track has a format; until then startMuxer
        // returns without action.
        videoFormat = mf;
        startMuxer();
    }

    /**
     * Video encode -> EncoderListener
     */
    @Override
    public void onEncodeFinished(boolean encodeInterrupted) {
        // With no more video to interleave against, all queued audio is written before the finish
        // check.
        if (encodeInterrupted) {
            Logger.log("Mp4ReverseTranscoder", "Video encode interrupted.");
        } else {
            Logger.log("Mp4ReverseTranscoder", "Video encode finish.");
        }
        videoEncodeDone = true;
        interrupted |= encodeInterrupted; //if decoder success but encoder interrupted encode interrupted
        if (hasAudio) {
            flushPendingAudio();
        }
        tryFinish();
    }

    /**
     * Audio cut -> AudioCutTransformer.AudioTransformerListener
     */
    @Override
    public void onAudioData(ByteBuffer outBuffer, MediaCodec.BufferInfo info) {
        // Once video is done or absent, audio goes to writeAudioSample, which still queues it if
        // the muxer has not started.
        if (info.size <= 0) {
            return;
        }
        // While video is still encoding, cut audio is queued and released only by video writes or
        // by the final flush in onEncodeFinished.
        if (hasVideo && !videoEncodeDone) {
            cacheAudioSample(outBuffer, info);
        } else {
            writeAudioSample(outBuffer, info);
        }
    }

    /**
     * Audio cut -> AudioCutTransformer.AudioTransformerListener
     */
    @Override
    public void onAudioFormatChange(MediaFormat mf) {
        Logger.log("Mp4ReverseTranscoder", "Audio format arrive.");
        // Same muxer start check as for the video format.
        audioFormat = mf;
        startMuxer();
    }

    /**
     * Audio cut -> AudioCutTransformer.AudioTransformerListener
     */
    @Override
    public void onAudioFinished(boolean interruptedFromCutter) {
        // Finish of the cutter path; the music path finishes through
        // audioComposeListener.onFinished instead.
        if (interruptedFromCutter) {
            Logger.log("Mp4ReverseTranscoder", "Audio interrupted.");
        } else {
            Logger.log("Mp4ReverseTranscoder", "Audio finish.");
        }
        audioDone = true;
        interrupted |= interruptedFromCutter;
        tryFinish();
    }

    /**
     * Synchronized with the finished flag so that, of the video and audio completion paths, only
     * the first to see every present track done releases resources and posts the result.
     */
    private synchronized void tryFinish() {
        if (!finished &&
                (videoEncodeDone || !hasVideo)
                && (audioDone || !hasAudio)) {
            finished = true;
            release();
            if (interrupted) {
                Logger.log("Mp4ReverseTranscoder", "interrupted.");
                notifyInterrupted();
            } else {
                Logger.log("Mp4ReverseTranscoder", "finish.");
                notifyFinished();
            }
        }
    }

    /**
     * Posted to the main thread; the listener is read when the runnable runs, so a listener set
     * later still receives it.
     */
    private void notifyInterrupted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (transcodeListener != null) {
                    transcodeListener.onInterrupted();
                }
            }
        });
    }

    /**
     * Posted to the main thread like notifyInterrupted.
     */
    private void notifyFinished() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (transcodeListener != null) {
                    transcodeListener.onFinished();
                }
            }
        });
    }

    /**
     * MediaMuxer needs every track added before start, so tracks are added only once all present
     * formats are known, video first. Queued video is then flushed through writeVideoSample, which
     * interleaves earlier queued audio; without video, queued audio is flushed directly.
     */
    private synchronized void startMuxer() {
        if (muxerStarted) {
            return;
        }
        if (
                (videoFormat != null || !hasVideo)
                        && (audioFormat != null || !hasAudio)) {
            if (hasVideo) {
                videoTrackIndex = muxer.addTrack(videoFormat);
            }
            if (hasAudio) {
                audioTrackIndex = muxer.addTrack(audioFormat);
            }
            muxer.start();
            muxerStarted = true;
            Logger.log("Mp4ReverseTranscoder", "Muxer start.");
            if (hasVideo) {
                flushPendingVideo();
            } else if (hasAudio) {
                flushPendingAudio();
            }
            Logger.log("Mp4ReverseTranscoder", "Buffer End");
        }
    }

    /**
     * Before the muxer starts, samples are queued. After it starts, queued audio older than this
     * sample is written first so the muxer receives interleaved, timestamp-ordered samples.
     */
    private synchronized void writeVideoSample(ByteBuffer outBuffer, MediaCodec.BufferInfo info) {
        if (!muxerStarted) {
            cacheVideoSample(outBuffer, info);
            return;
        }
        if (hasAudio) {
            flushAudioUntil(info);
        }
        if (info.size > 0) {
            muxer.writeSampleData(videoTrackIndex, outBuffer, info);
        }
    }

    private synchronized void cacheVideoSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // The sample is stored as the EncodedData's buffer and info, added to both lists in the
        // same order so later polls stay paired.
        EncodedData sampleData = MediaUtils.toEncodedFrame(buffer, info);
        pendingVideoInfos.add(sampleData.info);
        pendingVideoBuffers.add(sampleData.buffer);
    }

    /**
     * Writes queued audio strictly older than the given video sample: with queued times 0, 23000
     * and 46000 and a video time of 40000, the first two are written and 46000 stays queued.
     */
    private synchronized void flushAudioUntil(MediaCodec.BufferInfo info) {
        MediaCodec.BufferInfo cache;
        while ((cache = pendingAudioInfos.peek()) != null &&
                cache.presentationTimeUs < info.presentationTimeUs) {
            ByteBuffer cacheBuffer = pendingAudioBuffers.poll();
            cache = pendingAudioInfos.poll();
            muxer.writeSampleData(audioTrackIndex, cacheBuffer, cache);
        }
    }

    /**
     * Drains the video queue oldest first; the muxer has started, so each sample takes the write
     * branch of writeVideoSample.
     */
    private synchronized void flushPendingVideo() {
        MediaCodec.BufferInfo cache;
        while ((cache = pendingVideoInfos.poll()) != null) {
            ByteBuffer cacheBuffer = pendingVideoBuffers.poll();
            writeVideoSample(cacheBuffer, cache);
        }
    }

    /**
     * After the muxer starts, any queued audio is drained first so earlier samples go out before
     * this one.
     */
    private synchronized void writeAudioSample(ByteBuffer outBuffer, MediaCodec.BufferInfo info) {
        if (!muxerStarted) {
            cacheAudioSample(outBuffer, info);
            return;
        }
        if (info.size > 0) {
            flushPendingAudio();
            muxer.writeSampleData(audioTrackIndex, outBuffer, info);
        }
    }

    private synchronized void cacheAudioSample(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        EncodedData sampleData = MediaUtils.toEncodedFrame(buffer, info);
        pendingAudioInfos.add(sampleData.info);
        pendingAudioBuffers.add(sampleData.buffer);
    }

    /**
     * Drains the whole audio queue oldest first, skipping entries without bytes.
     */
    private synchronized void flushPendingAudio() {
        MediaCodec.BufferInfo cache;
        while ((cache = pendingAudioInfos.poll()) != null) {
            ByteBuffer cacheBuffer = pendingAudioBuffers.poll();
            if (cache.size > 0) {
                muxer.writeSampleData(audioTrackIndex, cacheBuffer, cache);
            }
        }
    }

    /**
     * onFinished, onInterrupted and onProgress are posted through mainHandler and run on the main
     * thread; progress is a whole percent.
     */
    public interface OnTranscodeListener {
        void onFinished();

        void onInterrupted();

        void onError();

        void onProgress(int percent);
    }

    /**
     * One decoded frame: the texture copied from the OES surface and the timestamp the decoder
     * gave it.
     */
    private class DecodedFrame {
        long timestampUs;
        int textureId;
    }

    /**
     * Music path: composed samples go straight to writeAudioSample instead of being held back
     * while video encodes, as cutter samples are in onAudioData.
     */
    private AudioComposer.AudioComposeListener audioComposeListener = new AudioComposer.AudioComposeListener() {
        /**
         * Audio encode -> AudioComposeListener.
         */
        @Override
        public void onAudioCompose(ByteBuffer outBuffer, MediaCodec.BufferInfo info) {
            writeAudioSample(outBuffer, info);
        }

        /**
         * Audio encode -> AudioComposeListener.
         */
        @Override
        public void onFinished(boolean composeInterrupted) {
            if (composeInterrupted) {
                Logger.log("Mp4ReverseTranscoder", "Audio interrupted.");
            } else {
                Logger.log("Mp4ReverseTranscoder", "Audio finish.");
            }
            // Mirrors onAudioFinished for the composer path.
            audioDone = true;
            interrupted |= composeInterrupted;
            tryFinish();
        }

        /**
         * Audio encode -> AudioComposeListener.
         */
        @Override
        public void onAudioFormatChange(MediaFormat mf) {
            Logger.log("Mp4ReverseTranscoder", "Audio format arrive.");
            audioFormat = mf;
            startMuxer();
        }

        @Override
        public void onProgress(float progress) {
            // Music progress as a whole percent: 0.375 gives 37. It is reported only while it does
            // not pass video progress.
            maxPercent = (int) (progress * 100.0F);
            if (maxPercent <= currentPercent) {
                reportProgress(maxPercent);
            }
        }
    };
}
