/*
 * Cuts an MP4 down to the time segments it keeps and re-encodes it, optionally resizing, rotating,
 * cropping and adding a watermark, overlays, a bottom bar, stickers, timed effects, speed changes
 * or replacement music. Setters configure the job, and prepare() checks the inputs, builds the
 * segments and wires two extractors, a video decoder, a GL pipeline, a video encoder, an audio
 * cutter or composer and a MediaMuxer, returning a 10000-series status code. start() launches the
 * codecs. Decoded frames land in a SurfaceTexture and are redrawn into the encoder, while encoder
 * and audio callbacks feed the muxer, which caches samples until the format of every present track
 * is known. When both streams report done, resources are released and the listener gets onFinished
 * or onInterrupted.
 */
package com.garbeto.media.shortvideo.transcode.cut;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.encoder.ColorFormatUtils;
import com.garbeto.media.codec.Logger;
import com.garbeto.media.codec.MediaUtils;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.effect.IMovingSticker;
import com.garbeto.media.facade.effect.TimeRemapper;
import com.garbeto.media.facade.effect.TransitionConfig;
import com.garbeto.media.movingstick.IMovingStickerDrawer;
import com.garbeto.media.opengl.EglCore;
import com.garbeto.media.opengl.OesSurfaceTexture;
import com.garbeto.media.opengl.FrameDrawListener;
import com.garbeto.media.opengl.GlPipeline;
import com.garbeto.media.opengl.GlRenderer;
import com.garbeto.media.opengl.MatrixUtils;
import com.garbeto.media.opengl.OesTextureRenderer;
import com.garbeto.media.shortvideo.source.VideoSource;
import com.garbeto.media.shortvideo.effect.ActiveFilter;
import com.garbeto.media.shortvideo.effect.EffectInfo;
import com.garbeto.media.shortvideo.effect.EffectLibrary;
import com.garbeto.media.shortvideo.effect.FalconEffectProcessor;
import com.garbeto.media.shortvideo.effect.FilterSegmentList;
import com.garbeto.media.shortvideo.sample.EncodedData;
import com.garbeto.media.shortvideo.transcode.AudioComposer;
import com.garbeto.media.shortvideo.transcode.AudioFileComposer;
import com.garbeto.media.shortvideo.transcode.Mp4VideoEncoder;
import com.garbeto.media.video.DoubleFramebuffer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * API level 18 is where MediaMuxer and encoder input surfaces became available, and both are used
 * here.
 */
@TargetApi(18)
public class Mp4CutTranscoder {


    /**
     * Keeps the context for the effect processor and the music composer; nothing else is built
     * until prepare().
     */
    public Mp4CutTranscoder(Context context) {
        this.context = context;
    }


    public static int sampleIntervalMs = 500;
    /**
     * Requested output size; prepare() fails with 10003 while either value is 0.
     */
    private int targetWidth, targetHeight;
    /**
     * True when the encoder gave an input surface and frames are drawn straight into it; false
     * means frames are rendered off-screen, read back and handed over as byte arrays.
     */
    private boolean useSurfaceEncode;
    private String inputPath, outputPath;
    /**
     * Extra rotation in degrees, added to the source's own rotation to give the output angle.
     */
    private int rotation;
    private EGLSurface eglSurface;
    private int progress;
    /**
     * Last percentage seen from each stream; each stream reports only when it is not ahead of the
     * other, so the listener follows the slower one.
     */
    private int audioProgress = 0, videoProgress = 0;
    private Surface inputSurface;
    private boolean hasAudio, hasVideo;
    private int maxBitrate;
    private boolean hasMusicClip, hasBottomBar;
    private IMovingStickerDrawer stickerDrawer;
    private DoubleFramebuffer fboRenderer;
    private Bitmap bottomBitmap;
    private FrameDrawListener overlayRenderer, bottomOverlayRenderer;
    private Bitmap watermark;
    private EffectInfo musicClip;
    private boolean cropToFill;
    private boolean hasCrop;
    private float cropX, cropY, cropWidth, cropHeight;
    private int sourceWidth, sourceHeight;
    private TransitionConfig timeEffect;
    private TimeRemapper timeMapper;
    private MediaMuxer muxer;
    private boolean muxerStarted;
    private int audioTrackIndex, videoTrackIndex;
    /**
     * All start out true so checkFinished does nothing before a job and the first start() passes
     * its already-running check; start() clears them and each stream's finish callback sets its
     * own flag back.
     */
    private boolean videoDone = true, audioDone = true, finished = true, interrupted = false;
    private boolean prepared;
    /**
     * Sum of the kept segment lengths, used as the divisor for progress percentages.
     */
    private long totalDurationUs;

    /**
     * Guards frameAvailable, the hand-off between the SurfaceTexture frame callback and awaitFrame
     * on the rendering side.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    /**
     * Texture transform, refreshed by updateTexImage for every frame and passed to the offscreen
     * renderer.
     */
    private float[] texMatrix = MatrixUtils.identity();
    private OnTranscodeListener listener;
    private EglCore eglCore;
    private OesSurfaceTexture textureHolder;
    /**
     * Created only when there is no encoder input surface, so that the EGL context still has a
     * window surface to make current.
     */
    private OesSurfaceTexture fallbackTexture;
    private MediaExtractor audioExtractor, videoExtractor;
    private AudioCutTransformer audioCutter;
    private Mp4VideoCutDecoder videoDecoder;
    private Mp4VideoEncoder videoEncoder;
    private GlRenderer encodeRenderer;
    private GlPipeline softwareRenderer;
    private OesTextureRenderer offscreenRenderer;
    private Context context;
    private MediaFormat audioFormat, videoFormat;
    /**
     * Encoded samples that arrive before the muxer starts, kept in arrival order; each buffer list
     * and its BufferInfo list hold entries at matching positions.
     */
    private LinkedList<ByteBuffer> pendingVideoBuffers, pendingAudioBuffers;
    private LinkedList<MediaCodec.BufferInfo> pendingVideoInfos, pendingAudioInfos;

    private String timeRangeDesc;
    /**
     * Selects how setCutRange input is read: true keeps the given range, false removes it from the
     * file.
     */
    private boolean isSingleRange = true;

    private boolean hasEffect;
    private FilterSegmentList effectTimeline = new FilterSegmentList();

    private boolean effectInited;
    private FalconEffectProcessor effectFilter;
    private float volume = 1f;

    /**
     * A non-null remapper replaces any speed effect, because the two are exclusive; null leaves
     * both untouched.
     */
    public void setTimeMapper(TimeRemapper remapper) {
        if (remapper != null) {
            this.timeMapper = remapper;
            timeEffect = null;
        }
    }

    /**
     * Works on the object returned by copy(), reset before use, and drops any time remapper; null
     * is ignored.
     */
    public void setSpeedEffect(TransitionConfig config) {
        if (config != null) {
            timeEffect = config.copy();
            timeEffect.reset();
            timeMapper = null;
        }
    }

    public void setSize(int w, int h) {
        this.targetWidth = w;
        this.targetHeight = h;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }


    public void setCropToFill(boolean v) {
        cropToFill = v;
    }

    /**
     * Marks the crop as active. setupVideoTrack then uses the plain video config and maps this
     * rectangle into texture coordinates against the source dimensions.
     */
    public void setCrop(int x, int y, int w, int h) {
        hasCrop = true;
        // Stored as floats so the crop texture coordinates divide in floating point.
        this.cropX = x;
        this.cropY = y;
        cropWidth = w;
        cropHeight = h;
    }

    private int bottomBarHeight;

    /**
     * The video viewport is shrunk by height pixels to leave room for the bitmap; this only takes
     * effect when the encoder has an input surface.
     */
    public void setBottomBar(Bitmap bitmap, int height) {
        bottomBarHeight = height;
        hasBottomBar = true;
        bottomBitmap = bitmap;
    }

    /**
     * Upper limit on output bitrate, compared with the source bitrate after that value is divided
     * by 1000.
     */
    public void setMaxBitrate(int maxBitrate) {
        this.maxBitrate = maxBitrate;
    }

    public void setPaths(String in, String out) {
        this.inputPath = in;
        this.outputPath = out;
    }

    private ArrayList<CutSegment> timeRanges = new ArrayList<>();
    private List<Long[]> cutRanges = new ArrayList<>();


    /**
     * Ranges to remove in multi-range mode; prepare() validates them through checkCutRanges.
     */
    public void setCutRanges(List<Long[]> ranges) {
        this.cutRanges = ranges;
    }

    private void setTimeRanges(ArrayList<CutSegment> ranges) {
        this.timeRanges = ranges;
    }

    /**
     * In single mode the pair becomes the one segment to keep; otherwise it becomes the one range
     * to cut, replacing any earlier list.
     */
    public void setCutRange(long startMs, long endMs, boolean isSingleRange) {
        this.isSingleRange = isSingleRange;
        if (isSingleRange) {
            ArrayList<CutSegment> segments = new ArrayList<>();
            segments.add(new CutSegment(startMs, endMs));
            setTimeRanges(segments);
        } else {
            List<Long[]> lists = new ArrayList<>();
            lists.add(new Long[]{startMs, endMs});
            setCutRanges(lists);
        }
    }

    public void setWatermark(Bitmap bitmap) {
        this.watermark = bitmap;
    }

    public void setOverlayRenderer(FrameDrawListener renderer) {
        this.overlayRenderer = renderer;
    }

    /**
     * A non-null clip switches audio from cutting the source track to composing it with this
     * music; null keeps the current choice.
     */
    public void setMusic(EffectInfo clip) {
        if (clip != null) {
            this.musicClip = clip;
            hasMusicClip = true;
        }
    }

    /**
     * Given to the music composer as the source volume, and also passed to the audio cutter's
     * setSpeed in setupAudioTrack.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setListener(OnTranscodeListener listener) {
        this.listener = listener;
    }

    /**
     * Checks that every cut range is a valid [start, end] pair and that the ranges are ordered.
     */
    private boolean checkCutRanges() {
        // Null or empty lists pass. Each pair needs 0 <= start <= end, and no end may fall below
        // the previous end. Starts are not compared with earlier ends, so [[0,100],[50,200]]
        // passes.
        boolean validate = true;
        if (cutRanges != null && cutRanges.size() != 0) {
            long index = 0;
            for (int i = 0; i < cutRanges.size(); i++) {
                Long[] range = cutRanges.get(i);
                if (range == null || range.length != 2) {
                    validate = false;
                    break;
                }
                if (range[0] > range[1] || range[0] < 0) {
                    validate = false;
                    break;
                }
                if (range[1] < index) {
                    validate = false;
                    break;
                }
                index = range[1];
            }
        }
        return validate;
    }

    /**
     * Builds the segments to keep; in multi-range mode the cut ranges are removed and the gaps between them kept.
     */
    private void buildTimeRanges(long durationUs) {
        if (timeRanges == null) {
            timeRanges = new ArrayList<>();
        }

        // Reset so that every call recomputes the total from the segments it builds.
        totalDurationUs = 0;

        // Single mode keeps the segments already set, or the whole file when none were set.
        if (isSingleRange) {
            if (timeRanges.size() != 0) {
                for (CutSegment segment : timeRanges) {
                    timeRangeDesc+= (";" + segment.startUs + "-" + segment.endUs);
                    totalDurationUs += segment.durationUs;
                }
            } else {
                timeRanges.add(new CutSegment(0, durationUs));
                timeRangeDesc+= (0 + "-" + durationUs);
                totalDurationUs += durationUs - 0;
            }
        } else {
            // Keeps the gaps around the cut ranges, whose values are compared directly with
            // durationUs. With durationUs 10,000,000 and cuts [2,000,000, 3,000,000] and
            // [5,000,000, 6,000,000]: i=0 keeps [0, 2,000,000] and sets lastEnd to 3,000,000; i=1
            // keeps [3,000,000, 5,000,000] and, being last, also keeps [6,000,000, 10,000,000].
            // totalDurationUs ends at 8,000,000.
            long lastEnd = 0;
            for (int i = 0; i < cutRanges.size(); i++) {

                Long[] range = cutRanges.get(i);
                // A first cut that starts at 0 leaves nothing before it, so only its end is
                // recorded.
                if (i == 0 && 0 == range[0]) {
                    lastEnd = range[1];
                    if (cutRanges.size() - 1 == i) {
                        // A last cut that reaches the end of the file adds no trailing segment.
                        if (range[1] < durationUs) {
                            timeRanges.add(new CutSegment(range[1], durationUs));
                            totalDurationUs += durationUs - range[1];
                            timeRangeDesc+= ("," + range[1] + "-" + durationUs);
                        }
                    }
                } else {
                    timeRanges.add(new CutSegment(lastEnd, range[0]));
                    totalDurationUs += range[0] - lastEnd;
                    timeRangeDesc+= ("," + lastEnd + "-" + range[0]);
                    lastEnd = range[1];
                    if (cutRanges.size() - 1 == i) {
                        if (range[1] < durationUs) {
                            timeRanges.add(new CutSegment(range[1], durationUs));
                            totalDurationUs += durationUs - range[1];
                            timeRangeDesc+= ("," + range[1] + "-" + durationUs);
                        }
                    }
                }
            }

        }
    }

    public synchronized void setEffectTimeline(FilterSegmentList timeline) {
        this.effectTimeline = timeline;
        hasEffect = true;
    }

    /**
     * Creates the effect processor once, the first time it is needed. initGl needs the EGL context
     * current, which holds at both call sites: inside setupVideoTrack and after makeCurrent in
     * onVideoDecode.
     */
    private void initEffect() {
        if (!hasEffect || effectInited) {
            return;
        }
        effectInited = true;
        effectFilter = new FalconEffectProcessor(context);
        effectFilter.initGl();
    }

    /**
     * Returns 10000 on success, or an error code: 10003 size, 10001 path or missing input, 10002
     * cut ranges, 10004 no track, 10007 muxer, or whatever setupVideoTrack returns.
     */
    public int prepare() {

        Logger.info(TAG, "prepare start.");

        // Cleared first, so that a failed call leaves start() refusing to run.
        prepared = false;
        int result;

        if (targetHeight == 0 || targetWidth == 0) {
            Logger.info(TAG, "Prepare fail, error size");
            return 10003;
        }

        if (TextUtils.isEmpty(inputPath) || TextUtils.isEmpty(outputPath)) {
            Logger.info(TAG, "Prepare fail, error path");
            return 10001;
        }

        if (!new File(inputPath).exists()) {
            Logger.info(TAG, "Prepare fail, error input file");
            return 10001;
        }

        if (!checkCutRanges()) {
            Logger.info(TAG, "Prepare fail, error time");
            return 10002;
        }

        // Audio and video use separate extractors on the same file so that each track can be read
        // and seeked on its own; a failure here only leaves that track's index at -1.
        int audioTrackIndex = -1;
        try {
            audioExtractor = MediaUtils.createExtractor(inputPath);
            audioTrackIndex = MediaUtils.selectAudioTrack(audioExtractor);
        } catch (Exception e) {
            Logger.error(TAG, "get audio track error:" + Log.getStackTraceString(e));
        }

        int videoTrackIndex = -1;
        try {
            videoExtractor = MediaUtils.createExtractor(inputPath);
            videoTrackIndex = MediaUtils.selectVideoTrack(videoExtractor);
        } catch (Exception e) {
            Logger.error(TAG, "get video track error:" + Log.getStackTraceString(e));
        }

        if (audioTrackIndex == -1 && videoTrackIndex == -1) {
            Logger.info(TAG, "Prepare fail, no track");
            return 10004;
        }

        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.info(TAG, "Prepare fail, fai to start muxer");
            return 10007;
        }

        // Video is set up before audio because it builds timeRanges, totalDurationUs and
        // timeRangeDesc, which the audio cutter then receives.
        if ((result = setupVideoTrack(videoTrackIndex)) != 10000) {
            return result;
        }

        setupAudioTrack(audioTrackIndex);

        // The queues exist before start() so that callbacks arriving before the muxer starts can
        // cache their samples.
        pendingVideoBuffers = new LinkedList<>();
        pendingVideoInfos = new LinkedList<>();
        pendingAudioBuffers = new LinkedList<>();
        pendingAudioInfos = new LinkedList<>();

        prepared = true;
        Logger.info(TAG, "prepare success");
        return 10000;
    }

    /**
     * Needs a successful prepare() and no job in progress. The encoder starts in buffer mode when
     * there is no input surface. Audio runs through the composer when music is set, and through
     * the cutter otherwise.
     */
    public void start() {
        Logger.info(TAG, "start.");
        if (!prepared) {
            Logger.info(TAG, "It haven't prepared before.");
            return;
        }
        if (!finished) {
            Logger.info(TAG, "Transformer already in transforming.");
            return;
        }
        muxerStarted = false;
        videoDone = false;
        videoDecoderDone = false;
        audioDone = false;
        finished = false;
        interrupted = false;
        progress = 0;
        if (hasVideo) {
            videoDecoder.start();
            videoEncoder.startEncoding(!useSurfaceEncode);
        }
        if (hasAudio) {
            if (hasMusicClip) {
                audioComposer.start();
            } else {
                audioCutter.start();
            }
        }
    }

    /**
     * Only the video decoder is stopped directly. Its onDecodeFinished then stops the encoder with
     * the interrupted flag, so video winds down through the normal callbacks. Whichever audio
     * workers exist are stopped too.
     */
    public void stop() {
        Logger.info(TAG, "stop.");
        if (!videoDecoderDone && hasVideo && videoDecoder != null) {
            videoDecoder.stopDecode();
        }
        if (!audioDone && hasAudio) {
            if (audioCutter != null) {
                audioCutter.stop();
            }
            if (audioComposer != null) {
                audioComposer.stop();
            }
        }
    }

    /**
     * Without an audio track it only records metadata. The composer mixes the source track with
     * the music over the source's full duration, while the cutter keeps only timeRanges.
     */
    private void setupAudioTrack(int audioTrackIndex) {

        MediaFormat audioOutputFormat = null;
        if (audioTrackIndex != -1) {
            hasAudio = true;
            audioOutputFormat = audioExtractor.getTrackFormat(audioTrackIndex);
            Logger.info(TAG, "Copy audio, format:" + audioOutputFormat);
            MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "audioFormat", audioOutputFormat.toString());
        }

        MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "audioTrack", String.valueOf(audioTrackIndex));

        if (hasAudio) {
            if (hasMusicClip) {
                VideoSource source = new VideoSource(inputPath, false);
                audioComposer = new AudioFileComposer(context, audioExtractor, musicClip, source.getDurationMs());
                audioComposer.setComposeListener(audioComposeListener);
                audioComposer.setVolumes(volume, musicClip.speed);
                audioComposer.prepare();

                MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "music",
                        volume + ":" + musicClip.speed + "," + musicClip.startPts + "-" + musicClip.endPts);


            } else {
                audioCutter = new AudioCutTransformer(audioExtractor, audioOutputFormat);
                audioCutter.setSegments(timeRanges);
                audioCutter.setListener(audioCutListener);
                audioCutter.setSpeed(volume);
                // MP3 input is processed synchronously
                if (audioOutputFormat.getString(MediaFormat.KEY_MIME).equals("audio/mpeg")) {
                    audioCutter.setSynchronous(true);
                }
                MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "audio", volume + timeRangeDesc);
            }
        }
    }

    /**
     * Reads the source's size, rotation and bitrate, builds the kept segments, then creates and
     * wires the decoder, encoder, EGL surfaces and renderers. Returns 10000, 10005 for the
     * decoder, 10006 for the encoder, or 10008 when the input has no video track. On success it
     * leaves the EGL context not current.
     */
    private int setupVideoTrack(int videoTrackIndex) {

        VideoSource source = new VideoSource(inputPath, false);
        sourceWidth = source.getWidth();
        sourceHeight = source.getHeight();
        buildTimeRanges(source.getDurationMs() * 1000);

        int originAngle = source.getRotation();
        int srcBitrate = source.getBitrate();
        // Kept in the unit that maxBitrate is compared against; the smaller of the two becomes the
        // output bitrate.
        srcBitrate /= 1000;

        // Output angle, wrapped to under 360; for example, rotation 90 on a source tagged 270
        // gives 0.
        int dstAngle = (rotation + originAngle) % 360;

        MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "org-size", sourceWidth + "x" + sourceHeight);
        MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "deg-br", originAngle + "-" + srcBitrate);

        int dstBitrate = srcBitrate > maxBitrate ? maxBitrate : srcBitrate;

        VideoConfig config;
        // Crop and bottom bar use the config built straight from the target size; otherwise the
        // fitted variant, which also receives rotation and cropToFill, is used.
        if (hasCrop || hasBottomBar) {
            config = MediaUtils.buildVideoConfig(source, targetWidth, targetHeight, dstBitrate);
        } else {
            config = MediaUtils.buildFittedVideoConfig(source, targetWidth, targetHeight, dstBitrate, rotation, cropToFill);
        }

        if (videoTrackIndex != -1) {
            hasVideo = true;
            MediaFormat videoOutputFormat = videoExtractor.getTrackFormat(videoTrackIndex);
            // The rotation tag goes into the extracted track format, which is the format later
            // used to configure the decoder.
            if (rotation > 0) {
                videoOutputFormat.setInteger(MediaFormat.KEY_ROTATION, dstAngle);
            }

            Logger.info(TAG, "Copy video format:" + videoOutputFormat);
            MediaFormat outputVideoFormat = MediaUtils.createVideoFormat(config);

            MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "vid-form", videoOutputFormat.toString());

            if (hasVideo) {
                MediaCodec videoDecoder;
                MediaCodec videoEncoder;
                //init decoder, encoder, surface, egl, renderer.
                try {
                    videoDecoder = MediaCodec.createDecoderByType(MediaUtils.getMime(videoOutputFormat));
                } catch (IOException e) {
                    Logger.info(TAG, "Prepare video fail, can not init decode MediaCodec:" + Log.getStackTraceString(e));
                    return 10005;
                }

                try {
                    videoEncoder = MediaCodec.createEncoderByType(MediaUtils.getMime(outputVideoFormat));
                } catch (IOException e) {
                    videoDecoder.release();
                    Logger.info(TAG, "Prepare fail, can not init encode MediaCodec:" + Log.getStackTraceString(e));
                    return 10006;
                }

                videoEncoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                this.videoEncoder = new Mp4VideoEncoder(videoEncoder);

                // fall back to buffer input when the encoder offers no input surface
                try {
                    inputSurface = this.videoEncoder.getInputSurface();
                    useSurfaceEncode = true;
                } catch (Throwable th) {
                    // The first encoder is released, and a new one is configured with the default
                    // color format, so frames must be handed over as byte data in that format.
                    try {
                        videoEncoder.release();
                    } catch (Throwable t) {
                    }
                    try {
                        videoEncoder = MediaCodec.createEncoderByType(MediaUtils.getMime(outputVideoFormat));
                    } catch (IOException e) {
                    }
                    inputSurface = null;
                    useSurfaceEncode = false;
                    int captureFormat = ColorFormatUtils.getDefaultColorFormat();
                    outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, captureFormat);
                    videoEncoder.configure(outputVideoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    this.videoEncoder = new Mp4VideoEncoder(videoEncoder);
                    this.videoEncoder.setColorFormat(captureFormat);
                    Logger.info(TAG, "get encode surface fail:" + Log.getStackTraceString(th));
                }

                MetaDataBuilder.getInstance().put(MetaDataBuilder.getInstance().getParent("key_desc_parent_transcode"), "srf-sup", useSurfaceEncode ? "1" : "0");

                // The EGL context needs a current surface: the encoder's input surface when one
                // exists, otherwise a surface on a spare SurfaceTexture that serves only as a
                // render target.
                eglCore = new EglCore();

                if (useSurfaceEncode && inputSurface != null) {
                    eglSurface = eglCore.createWindowSurface(inputSurface);
                } else {
                    fallbackTexture = new OesSurfaceTexture();
                    eglSurface = eglCore.createWindowSurface(fallbackTexture.getSurface());
                }

                eglCore.makeCurrent(eglSurface);

                // The decoder renders into this SurfaceTexture; its frame callback sets
                // frameAvailable, which awaitFrame waits on.
                textureHolder = new OesSurfaceTexture();
                textureHolder.setFrameListener(frameAvailableListener);
                videoDecoder.configure(videoOutputFormat, textureHolder.getSurface(), null, 0);
                this.videoDecoder = new Mp4VideoCutDecoder(videoExtractor, videoDecoder);
                this.videoDecoder.setSegments(timeRanges);

                // Copies each external OES frame into an ordinary texture at source size, which
                // the later stages read.
                offscreenRenderer = new OesTextureRenderer();
                offscreenRenderer.setTextureId(textureHolder.getTextureId());
                offscreenRenderer.setSize(sourceWidth, sourceHeight);
                // Before Lollipop the frame is counter-rotated by the source angle at this stage.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    offscreenRenderer.setRotation(-originAngle);
                }
                offscreenRenderer.init();

                // Encoder frame dimensions, rounded by alignTo16 and shared by the renderers and
                // overlays below.
                int w = MediaUtils.alignTo16(config.width);
                int h = MediaUtils.alignTo16(config.height);

                if (useSurfaceEncode) {
                    encodeRenderer = new GlRenderer();
                    // Renderer input size: a square for cropToFill, swapped source dimensions when
                    // the output is turned 90 or 270 degrees, otherwise the source size. The
                    // branches below may override it.
                    if (cropToFill) {
                        encodeRenderer.setSize( w, w);
                    } else if (dstAngle == 90 || dstAngle == 270) {
                        encodeRenderer.setSize(sourceHeight, sourceWidth);
                    } else {
                        encodeRenderer.setSize(sourceWidth, sourceHeight);
                    }

                    encodeRenderer.setOutputSize(w, h);

                    // The bottom bar draws at full target size, while the video renderer is
                    // flipped and limited to the target height minus the bar height.
                    if (hasBottomBar) {
                        bottomOverlayRenderer = new FrameDrawListener();
                        bottomOverlayRenderer.setSize(targetWidth, targetHeight);
                        bottomOverlayRenderer.setBitmap(bottomBitmap);
                        bottomOverlayRenderer.init();

                        encodeRenderer.setFlip(true);
                        encodeRenderer.setViewport(0, 0, targetWidth, targetHeight - bottomBarHeight);
                        encodeRenderer.setSize(targetWidth, targetHeight - bottomBarHeight);
                        encodeRenderer.setOutputSize(targetWidth, targetHeight - bottomBarHeight);
                    }

                    // rw and rh hold the source sides chosen by the angle; with dstAngle 90 or
                    // 270, rw is the source width. x is divided by rh, and y, flipped to count
                    // from the bottom, by rw. Source 1920x1080 at 90 degrees with crop
                    // (0,420,1080,1080): x is 0 and y is 1500, giving corners (0,0.78125),
                    // (0,0.21875), (1,0.78125) and (1,0.21875).
                    if (hasCrop) {
                        int rw, rh;
                        if (dstAngle == 90 || dstAngle == 270) {
                            rw = sourceWidth;
                            rh = sourceHeight;
                        } else {
                            rw = sourceHeight;
                            rh = sourceWidth;
                        }

                        int wi = 0, hi = 0;
                        wi = MediaUtils.alignTo16(w);
                        hi = MediaUtils.alignTo16(h);

                        // texture coordinates of the crop rectangle, y measured from the bottom
                        float x = cropX;
                        float y = rw - cropY;
                        float texCoords[] = {
                                x / rh, y / rw,
                                x / rh, (y - cropHeight) / rw,
                                (x + cropWidth) / rh, y / rw,
                                (x + cropWidth) / rh, (y - cropHeight) / rw
                        };

                        encodeRenderer.setTexCoords(MatrixUtils.fromArray(texCoords));
                        encodeRenderer.setFlip(true);
                        // Viewport spans the aligned short side by the long side.
                        encodeRenderer.setViewport(0, 0,  Math.min(wi, hi), Math.max(wi, hi));
                    } else if (cropToFill) {
                        // Scales the source's long side to the encoder size, then centres the
                        // frame by shifting the viewport half the difference of the two sides. A
                        // landscape source turned 90 or 270 degrees, or a portrait source at 0,
                        // shifts horizontally; every other case shifts vertically.
                        int rw, rh;
                        if (sourceWidth > sourceHeight) {
                            rh = MediaUtils.alignTo16(sourceHeight * w / sourceWidth);
                            rw = w;
                        } else {
                            rw = MediaUtils.alignTo16(sourceWidth * h / sourceHeight);
                            rh = h;
                        }

                        encodeRenderer.setFlip(true);
                        if ((sourceWidth > sourceHeight && (dstAngle == 90 || dstAngle == 270)) || (sourceWidth < sourceHeight && dstAngle == 0)) {
                            encodeRenderer.setViewport(Math.abs(rw - rh) / 2, 0, Math.min(rw, rh), Math.max(rw, rh));
                        } else {
                            encodeRenderer.setViewport(0, Math.abs(rw - rh) / 2, Math.max(rw, rh), Math.min(rw, rh));
                        }
                    } else {
                        // Plain path: renderer input matches the rotated source size.
                        if (dstAngle == 90 || dstAngle == 270) {
                            encodeRenderer.setSize(sourceHeight, sourceWidth);
                        } else {
                            encodeRenderer.setSize(sourceWidth, sourceHeight);
                        }
                    }

                    // Starts from the offscreen texture; onVideoDecode replaces it per frame with
                    // the sticker or effect output.
                    encodeRenderer.setInputTexture(offscreenRenderer.getTextureId());
                    encodeRenderer.setBitmap(watermark);
                    encodeRenderer.prepare();

                    // Initialised here while the context is current, so the first frame does not
                    // pay for it.
                    initEffect();

                    if (overlayRenderer != null) {
                        overlayRenderer.setSize(w, h);
                        overlayRenderer.init();
                    }
                } else {
                    // Without an input surface, a GlPipeline renders off-screen and its pixels are
                    // read back for the encoder. Sizes and the cropToFill viewport follow the
                    // surface path, with both axes flipped.
                    softwareRenderer = new GlPipeline(offscreenRenderer.getTextureId(), watermark);
                    if (dstAngle == 90 || dstAngle == 270) {
                        if (cropToFill) {
                            softwareRenderer.setSize(h, w);
                        } else {
                            softwareRenderer.setSize(sourceHeight, sourceWidth);
                        }
                    } else {
                        if (cropToFill) {
                            softwareRenderer.setSize(h, h);
                        } else {
                            softwareRenderer.setSize(sourceWidth, sourceHeight);
                        }
                    }
                    softwareRenderer.setOutputSize(w, h);

                    if (cropToFill) {
                        int rw, rh;
                        if (sourceWidth > sourceHeight) {
                            rh = MediaUtils.alignTo16(sourceHeight * w / sourceWidth);
                            rw = w;
                        } else {
                            rw = MediaUtils.alignTo16(sourceWidth * h / sourceHeight);
                            rh = h;
                        }

                        softwareRenderer.setFlipVertical(true);
                        softwareRenderer.setFlipHorizontal(true);
                        if ((sourceWidth > sourceHeight && (dstAngle == 90 || dstAngle == 270))
                                || (sourceWidth < sourceHeight && dstAngle == 0)) {
                            softwareRenderer.setViewport(Math.abs(rw - rh) / 2, 0, Math.min(rw, rh), Math.max(rw, rh));
                        } else {
                            softwareRenderer.setViewport(0, Math.abs(rw - rh) / 2, Math.max(rw, rh), Math.min(rw, rh));
                        }
                    }

                    // The encoder needs the frame size because it receives raw arrays rather than
                    // a surface.
                    this.videoEncoder.setSize(w, h);
                    softwareRenderer.setFlip(false);
                    if (overlayRenderer != null) {
                        overlayRenderer.setSize(w, h);
                        softwareRenderer.setOverlay(overlayRenderer);
                    }
                    softwareRenderer.init();
                }

                // Listeners are attached last; releasing the context lets the decode callback
                // thread make it current later.
                this.videoEncoder.setListener(encoderListener);
                this.videoDecoder.setListener(decoderListener);
                eglCore.makeNothingCurrent();
            }
        } else {
            return 10008;
        }

        return 10000;
    }

    /**
     * Runs once, from checkFinished. The EGL surface is destroyed before the core that owns it is
     * released.
     */
    private void releaseResources() {
        Logger.info(TAG, "clear.");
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

        if (fboRenderer != null) {
            fboRenderer.release();
            fboRenderer = null;
        }

        if (stickerDrawer != null) {
            stickerDrawer.glCleanResource();
            stickerDrawer = null;
        }

        if (eglSurface != null) {
            eglCore.destroySurface(eglSurface);
            eglSurface = null;
        }

        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (muxer != null) {
            muxer.release();
            muxer = null;
        }

        if (textureHolder != null) {
            textureHolder.release();
            textureHolder = null;
        }

        if (fallbackTexture != null) {
            fallbackTexture.release();
            fallbackTexture = null;
        }

        if (offscreenRenderer != null) {
            offscreenRenderer.release();
            offscreenRenderer = null;
        }
    }

    /**
     * Blocks until the frame callback has flagged a new frame, rechecking every 500 ms and
     * carrying on after an interrupt. It then clears the flag and latches the frame, filling
     * matrix with its transform. updateTexImage runs outside the lock and needs the EGL context
     * current.
     */
    private void awaitFrame(float[] matrix) {
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    frameLock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            frameAvailable = false;
        }
        textureHolder.updateTexImage(matrix);
    }

    /**
     * Forwards a value only when it differs from the last one reported, so 42 after 41 goes out
     * but a repeated 41 does not. Synchronized because audio and video callbacks both call it.
     */
    private synchronized void notifyProgress(int p) {
        if (Math.abs(p - progress) >= 1) {
            progress = p;
            Logger.info(TAG, "Progress: " + progress);
            if (listener != null) {
                listener.onProgress(progress);
            }
        }
    }

    /**
     * Once every present stream is done, it sets finished, frees resources and sends exactly one
     * of onInterrupted or onFinished. Being synchronized, two streams finishing together cannot
     * both get through.
     */
    private synchronized void checkFinished() {
        if (!finished) {
            if ((videoDone || !hasVideo) && (audioDone || !hasAudio)) {
                finished = true;
                releaseResources();
                if (interrupted) {
                    Logger.info(TAG, "interrupted.");
                    notifyInterrupted();
                } else {
                    Logger.info(TAG, "finish.");
                    notifyFinished();
                }
            }
        }
    }

    private void notifyInterrupted() {
        if (listener != null) {
            listener.onInterrupted();
        }
    }

    private void notifyFinished() {
        if (listener != null) {
            listener.onFinished();
        }
    }

    /**
     * Each decoded frame must be consumed by awaitFrame before the next arrives; a new frame while
     * the flag is still set throws instead of overwriting it.
     */
    private SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (frameLock) {
                if (frameAvailable) {
                    throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
                }
                frameAvailable = true;
                frameLock.notifyAll();
            }
        }
    };

    /**
     * Starts the muxer once the formats of all present tracks are known.
     */
    private synchronized void startMuxerIfReady() {
        // A track absent from the input needs no format. If the muxer rejects the audio format,
        // audio is dropped and the file is written with video only.
        if (muxerStarted || (videoFormat == null && hasVideo) || (audioFormat == null && hasAudio)) {
            return;
        }

        if (hasVideo) {
            videoTrackIndex = muxer.addTrack(videoFormat);
        }
        if (hasAudio) {
            try {
                audioTrackIndex = muxer.addTrack(audioFormat);
            } catch (Exception e) {
                Logger.error(TAG, "audio track error:" + Log.getStackTraceString(e));
                audioTrackIndex = 0;
                audioFormat = null;
                hasAudio = false;
            }
        }
        muxer.start();
        muxerStarted = true;
        Logger.info(TAG, "Muxer start.");

        // With video present, only cached video is written here. Cached audio stays queued, to be
        // interleaved by writeAudioBefore as video arrives or flushed when video ends.
        if (hasVideo) {
            writePendingVideo();
        } else {
            if (hasAudio) {
                flushPendingAudio();
            }
        }
        Logger.info(TAG, "Buffer End");

    }

    /**
     * Applies the time remapper, then caches until the muxer starts. After that it writes queued
     * audio older than this sample, then any cached video, then this sample if it carries data, so
     * samples go out roughly in time order.
     */
    private synchronized void writeVideoSample(ByteBuffer bb, MediaCodec.BufferInfo info) {
        if (timeMapper != null) {
            info.presentationTimeUs = timeMapper.remapTime(info.presentationTimeUs);
        }
        if (!muxerStarted) {
            cacheVideoSample(bb, info);
            return;
        }

        if (hasAudio) {
            writeAudioBefore(info);
        }

        writePendingVideo();
        if (info.size > 0) {
            muxer.writeSampleData(videoTrackIndex, bb, info);
        }
    }

    /**
     * Stores the frame built by toEncodedFrame, with the buffer and info queued at matching
     * positions.
     */
    private synchronized void cacheVideoSample(ByteBuffer bb, MediaCodec.BufferInfo info) {
        EncodedData data = MediaUtils.toEncodedFrame(bb, info);
        pendingVideoInfos.add(data.info);
        pendingVideoBuffers.add(data.buffer);
    }

    /**
     * Writes queued audio strictly older than the video sample: with audio at 0, 23,000 and 46,000
     * and video at 40,000, the first two go out and 46,000 waits.
     */
    private synchronized void writeAudioBefore(MediaCodec.BufferInfo info) {
        while (true) {
            MediaCodec.BufferInfo pendingInfo = pendingAudioInfos.peek();
            if (pendingInfo != null && pendingInfo.presentationTimeUs < info.presentationTimeUs) {
                ByteBuffer buffer1 = pendingAudioBuffers.poll();
                pendingInfo = pendingAudioInfos.poll();
                muxer.writeSampleData(audioTrackIndex, buffer1, pendingInfo);
            } else {
                break;
            }
        }
    }


    /**
     * Drains all cached video in arrival order, skipping entries without data.
     */
    private synchronized void writePendingVideo() {
        while (true) {
            MediaCodec.BufferInfo info = pendingVideoInfos.poll();
            if (info != null) {
                ByteBuffer buffer = pendingVideoBuffers.poll();
                if (info.size > 0) {
                    muxer.writeSampleData(videoTrackIndex, buffer, info);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Before the muxer starts, everything is cached, and the later flush filters out empty or
     * negative-time samples. After that, such samples are dropped here, and cached audio is
     * written first so that order holds.
     */
    private synchronized void writeAudioSample(ByteBuffer bb, MediaCodec.BufferInfo info) {
        if (!muxerStarted) {
            cacheAudioSample(bb, info);
            return;
        }

        if (info.size == 0) {
            return;
        }
        if (info.presentationTimeUs < 0) {
            return;
        }
        flushPendingAudio();
        muxer.writeSampleData(audioTrackIndex, bb, info);
    }

    private synchronized void cacheAudioSample(ByteBuffer bb, MediaCodec.BufferInfo info) {
        EncodedData data = MediaUtils.toEncodedFrame(bb, info);
        pendingAudioInfos.add(data.info);
        pendingAudioBuffers.add(data.buffer);
    }

    /**
     * Writes all remaining cached audio; it is also called when video ends so that no audio is
     * left behind.
     */
    private synchronized void flushPendingAudio() {
        while (true) {
            MediaCodec.BufferInfo info = pendingAudioInfos.poll();
            if (info != null) {
                ByteBuffer buffer = pendingAudioBuffers.poll();
                if (info.size > 0 && info.presentationTimeUs >= 0) {
                    muxer.writeSampleData(audioTrackIndex, buffer, info);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Video progress is reported only when there is no audio or it does not run ahead of audio.
     */
    private Mp4VideoEncoder.EncoderListener encoderListener = new Mp4VideoEncoder.EncoderListener() {
        @Override
        public void onVideoData(ByteBuffer bb, MediaCodec.BufferInfo info) {
            writeVideoSample(bb, info);
            videoProgress = toProgress(info.presentationTimeUs);
            Logger.info(TAG,"onVideoData mVideoProgress="+videoProgress);
            if (!hasAudio || videoProgress <= audioProgress) {
                notifyProgress(videoProgress);
            }
        }

        @Override
        public void onVideoFormatChange(MediaFormat outputFormat) {
            Logger.info(TAG, "Video format arrive:" + outputFormat);
            videoFormat = outputFormat;
            startMuxerIfReady();
        }

        @Override
        public void onEncodeFinished(boolean encodeInterrupted) {
            if (encodeInterrupted) {
                Logger.info(TAG, "Video encode interrupted.");
            } else {
                Logger.info(TAG, "Video encode finish.");
            }
            videoDone = true;
            // Each stream adds its flag when it finishes, so the job reports interrupted when
            // either stream was interrupted.
            interrupted |= encodeInterrupted;
            if (hasAudio) {
                flushPendingAudio();
            }
            checkFinished();
        }
    };

    /**
     * Lets stop() skip a decoder that has already finished; start() clears it.
     */
    private boolean videoDecoderDone = true;
    private Mp4VideoCutDecoder.DecoderListener decoderListener = new Mp4VideoCutDecoder.DecoderListener() {
        @Override
        public void onVideoDecode(MediaCodec.BufferInfo info) {
            long time = info.presentationTimeUs;
            // Once a frame passes the effect's end while the effect is incomplete, the effect
            // advances, the decoder seeks back to its start, and the call returns without drawing.
            // Otherwise the time is remapped, and decoding is aborted once it passes the last
            // segment's end; with segments from 1,000,000 to 9,000,000, any remapped time beyond
            // 9,000,000 aborts.
            if (timeEffect != null) {
                time = info.presentationTimeUs;
                if (time > timeEffect.getEnd() && !timeEffect.isComplete()) {
                    timeEffect.advance();
                    videoDecoder.seek(timeEffect.getStart());
                    return;
                }
                time = timeEffect.remapTime(time);
                CutSegment mStartSegment = timeRanges.get(0);
                CutSegment mEndSegment = timeRanges.get(timeRanges.size() - 1);
                if (time - mStartSegment.startUs > mEndSegment.endUs - mStartSegment.startUs) {
                    videoDecoder.abort();
                }
            }
            // The context is made current on this thread for the frame and released at the end.
            eglCore.makeCurrent(eglSurface);
            awaitFrame(texMatrix);
            offscreenRenderer.draw(texMatrix);
            int texture = offscreenRenderer.getTextureId();
            // Stickers draw into a double framebuffer, created on first use at the offscreen
            // renderer's size, using the original presentation time.
            if (stickerDrawer != null) {
                if (fboRenderer == null) {
                    fboRenderer = new DoubleFramebuffer(offscreenRenderer.getWidth(), offscreenRenderer.getHeight(), false);
                }
                texture = stickerDrawer.glProcessToFbo(fboRenderer, offscreenRenderer.getTextureId(), info.presentationTimeUs);
            }

            // Effects run only on the surface path, and the active filter is looked up with the
            // time in milliseconds.
            if (hasEffect && useSurfaceEncode) {
                initEffect();

                ActiveFilter active = effectTimeline.findActiveFilter(time / 1000);
                if (active != null) {
                    EffectLibrary.getInstance().setTimeOffset(active.timeOffset);
                    effectFilter.setEffect(effectFilter.getEffectPath(active.type));
                    texture = effectFilter.process(encodeRenderer.getWidth(), encodeRenderer.getHeight(), texture);
                }
            }

            if (useSurfaceEncode) {
                encodeRenderer.setInputTexture(texture);
                encodeRenderer.draw();

                if (overlayRenderer != null) {
                    overlayRenderer.draw();
                }

                if (bottomOverlayRenderer != null) {
                    bottomOverlayRenderer.draw();
                }

                // Time is in microseconds here and is scaled to the nanoseconds EGL expects;
                // swapBuffers then hands the frame to the encoder.
                eglCore.setPresentationTime(eglSurface, time * 1000);

                eglCore.swapBuffers(eglSurface);
            } else {
                // The read-back buffer is viewed as little-endian ints and written into a new heap
                // buffer whose int view is big-endian by default. This reverses the byte order
                // inside each 4-byte pixel before the array goes to the encoder.
                softwareRenderer.renderFrame();
                if (softwareRenderer.hasFrame()) {
                    ByteBuffer bb = softwareRenderer.readFrame();
                    ByteBuffer newBb = ByteBuffer.allocate(bb.capacity());
                    IntBuffer newIb = newBb.asIntBuffer();
                    newIb.put(bb.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer());
                    videoEncoder.encodeFrame(newBb.array(), time, softwareRenderer.getWidth(), softwareRenderer.getHeight());
                }
            }
            eglCore.makeNothingCurrent();
        }

        @Override
        public void onDecodeFinished(boolean decodeInterrupted) {
            if (decodeInterrupted) {
                Logger.info(TAG, "Video decode interrupted.");
            } else {
                Logger.info(TAG, "Video decode finish.");
            }
            videoDecoderDone = true;
            videoEncoder.stopEncoding(decodeInterrupted);
        }
    };

    /**
     * Only drawers are accepted, and the job uses the drawer's copy(); any other type is ignored.
     */
    public void setMovingSticker(IMovingSticker v) {
        if (!(v instanceof IMovingStickerDrawer)) {
            return;
        }

        this.stickerDrawer = ((IMovingStickerDrawer) v).copy();
    }


    private AudioCutTransformer.AudioTransformerListener audioCutListener = new AudioCutTransformer.AudioTransformerListener() {

        // Starts at 0, so a sample at time 0, or any sample not later than the previous one, is
        // dropped.
        private long lastTs;

        @Override
        public void onAudioData(ByteBuffer bb, MediaCodec.BufferInfo info) {
            if (info.presentationTimeUs <= lastTs) {
                //丢掉无用的数据
                return;
            }
            lastTs = info.presentationTimeUs;
            writeAudioSample(bb, info);
            // Audio progress is reported only when it does not run ahead of video.
            audioProgress =  toProgress(info.presentationTimeUs);
            if (audioProgress <= videoProgress) {
                notifyProgress(audioProgress);
            }
        }

        @Override
        public void onAudioFormatChange(MediaFormat outputFormat) {
            Logger.info(TAG, "Audio format arrive:" + outputFormat);
            audioFormat = outputFormat;
            startMuxerIfReady();
        }

        @Override
        public void onAudioFinished(boolean audioInterrupted) {
            if (audioInterrupted) {
                Logger.info(TAG, "Audio interrupted.");
            } else {
                Logger.info(TAG, "Audio finish.");
            }
            audioDone = true;
            interrupted |= audioInterrupted;
            checkFinished();
        }
    };

    private AudioFileComposer audioComposer;
    private AudioComposer.AudioComposeListener audioComposeListener = new AudioComposer.AudioComposeListener() {
        @Override
        public void onAudioCompose(ByteBuffer bb, MediaCodec.BufferInfo info) {
            // Empty buffers are skipped before they reach the muxer path.
            if (info.size > 0) {
                writeAudioSample(bb, info);
            }
        }

        @Override
        public void onFinished(boolean composeInterrupted) {
            // The log line reflects the job-wide flag; the composer's own flag is added on the
            // line after it.
            if (interrupted) {
                Logger.info(TAG, "Audio interrupted.");
            } else {
                Logger.info(TAG, "Audio finish.");
            }
            audioDone = true;
            interrupted |= composeInterrupted;
            checkFinished();
        }

        @Override
        public void onAudioFormatChange(MediaFormat outputFormat) {
            Logger.info(TAG, "Audio format arrive:" + outputFormat);
            audioFormat = outputFormat;
            startMuxerIfReady();
        }

        @Override
        public void onProgress(float progress) {
            audioProgress = (int) (progress * 100);
            Logger.info(TAG, "mAudioProgress:" + audioProgress);
            if (audioProgress <= videoProgress) {
                notifyProgress(audioProgress);
            }
        }
    };


    /**
     * Measures from the first kept segment's start against the total kept length. With the first
     * segment at 2,000,000, a total of 8,000,000 and time 6,000,000, the result is 4,000,000 * 100
     * / 8,000,000 = 50. totalDurationUs must be non-zero, because long division by zero throws
     * ArithmeticException.
     */
    private int toProgress(long timeUs) {
        // normalized timeUs
        long relativeTime = timeUs - timeRanges.get(0).startUs;
        int progress = (int) (relativeTime * 100 / totalDurationUs);

        return progress;
    }

    /**
     * Gets whole-number percentages during a job; when a job ends, checkFinished calls
     * onInterrupted or onFinished once.
     */
    public interface OnTranscodeListener {
        void onProgress(int progress);

        void onError();

        void onFinished();

        void onInterrupted();
    }

    private static final String TAG = "Mp4Transcoder";
}
