/*
 * Configures one edit of a source video, and start runs the matching pipeline: reverse
 * transcoding, a time-remap or transition transform, a music-only pass, a full cut transcode, or
 * no encoding at all. Time remap, transition and reverse exclude each other, because each setter
 * clears the other two. Every encoding pipeline writes a temp file beside the output. Its listener
 * then writes MetaDataBuilder's text into the final output, deletes the temp file and forwards the
 * result to EffectProcessorListener. Paths, listener and settings must be set before start.
 */
package com.garbeto.media.facade.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.garbeto.media.annotation.GarbeToAPI;
import com.garbeto.media.codec.BitmapLoader;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.platform.StatsReporter;
import com.garbeto.media.metadata.MetadataWriter;
import com.garbeto.media.opengl.FrameDrawListener;
import com.garbeto.media.shortvideo.effect.EffectInfo;
import com.garbeto.media.shortvideo.effect.FilterSegmentList;
import com.garbeto.media.shortvideo.reverse.Mp4ReverseTranscoder;
import com.garbeto.media.shortvideo.transcode.VideoEffectTransformer;
import com.garbeto.media.shortvideo.transcode.cut.Mp4CutTranscoder;

import java.io.File;

@GarbeToAPI
public class VideoEffectProcessor {

    private Context context;
    private EffectProcessorListener listener;
    private Bitmap overlayBitmap;
    private FrameDrawListener drawListener;
    private EffectInfo musicEffect;

    private TimeRemapper timeRemapper;
    private TransitionConfig transitionConfig;
    private FilterType filterType;
    /**
     * Set only by enableReverse, and cleared by the time remap and transition setters.
     */
    private boolean reverse;

    private float volume;
    private float musicSpeed;

    private int bitrate;
    private int width;
    private int height;

    private String sourcePath;
    /**
     * Always outputPath plus ".tmp"; every encoder writes here before the metadata is added.
     */
    private String tempPath;
    private String outputPath;

    private VideoEffectTransformer effectTransformer;
    private Mp4ReverseTranscoder reverseTranscoder;
    private Mp4CutTranscoder cutTranscoder;

    /**
     * Loaded for the chosen filter type and handed to the encoders as their watermark or overlay
     * bitmap.
     */
    private Bitmap filterBitmap;

    private FilterSegmentList filterSegments;
    /**
     * True only when setEffectList received a non-empty list; the encoders get the segments only
     * then.
     */
    private boolean hasEffectList;

    private IMovingSticker movingSticker;

    private boolean hasBottomBar;
    private Bitmap bottomBar;
    private int bottomBarHeight;

    public VideoEffectProcessor(Context context){
        // Defaults are no effect, unit volume and music speed, bitrate 4000 and a 360 by 640 size,
        // the same values MediaSdkInfo probes with.
        this.timeRemapper = null;
        this.transitionConfig = null;
        this.filterType = FilterType.NONE;
        this.volume = 1;
        this.musicSpeed = 1;
        this.bitrate = 4000;
        this.width = 360;
        this.height = 640;
        filterSegments = new FilterSegmentList();
        this.hasBottomBar = false;
        this.context = context;
    }

    public void setTimeRemapper(TimeRemapper timeRemapper) {
        // A null argument is ignored, so it cannot clear an earlier remapper; disableReverse
        // clears all three modes.
        if (timeRemapper != null) {
            this.timeRemapper = timeRemapper;
            this.transitionConfig = null;
            this.reverse = false;
        }
    }

    public void setTransition(TransitionConfig transitionConfig) {
        if (transitionConfig != null) {
            this.transitionConfig = transitionConfig;
            this.timeRemapper = null;
            this.reverse = false;
        }
    }

    public void enableReverse(){
        this.reverse = true;
        this.timeRemapper = null;
        this.transitionConfig = null;
    }

    public void disableReverse(){
        this.reverse = false;
        this.timeRemapper = null;
        this.transitionConfig = null;
    }

    public void setOverlayBitmap(Bitmap overlayBitmap){
        setOverlayBitmap(overlayBitmap,false);
    }

    public void setOverlayBitmap(Bitmap overlayBitmap,boolean rotate){
        this.overlayBitmap = overlayBitmap;
        if (this.overlayBitmap != null){
            drawListener = new FrameDrawListener();
            drawListener.setBitmap(overlayBitmap,rotate);
        }
    }

    public void setFilterType(FilterType filterType){
        // Null means no filter. A filter bitmap is loaded from the type's path right away, through
        // the context.
        if (filterType == null) {
            filterType = FilterType.NONE;
        }
        this.filterType = filterType;
        if (filterType != FilterType.NONE) {
            this.filterBitmap = BitmapLoader.loadBitmap(context, filterType.getPath());
        } else {
            this.filterBitmap = null;
        }
    }

    public void setMusicEffect(String music, long startPts, long endPts){
        // Takes the current music speed; a null label leaves any earlier music effect in place.
        if (music != null){
            musicEffect = new EffectInfo();
            musicEffect.label = music;
            musicEffect.startPts = startPts;
            musicEffect.endPts = endPts;
            musicEffect.speed = musicSpeed;
        }
    }

    public void setVolume(float volume){
        this.volume = volume;
    }

    public void setMusicSpeed(float musicSpeed){
        this.musicSpeed = musicSpeed;
        // Keeps an existing effect in step, so speed and music may be set in either order.
        if (musicEffect != null){
            musicEffect.speed = musicSpeed;
        }
    }

    public void setSize(int width, int height){
        this.width = width;
        this.height = height;
    }

    public void setSourcePath(String sourcePath){
        this.sourcePath = sourcePath;
    }

    public void setOutputPath(String outputPath){
        this.outputPath = outputPath;
        // E.g. "out.mp4" gives the temp file "out.mp4.tmp".
        this.tempPath = outputPath + ".tmp";
    }

    /**
     * Effect segments for the whole video; an empty or null list leaves the video without them.
     */
    public void setEffectList(FilterSegmentList effectList){
        this.hasEffectList = effectList != null && !effectList.segments.isEmpty();
        // An empty or null list is swapped for a new empty one, so filterSegments is never null.
        this.filterSegments = hasEffectList ? effectList : new FilterSegmentList();
    }

    public void setListener(EffectProcessorListener listener){
        this.listener = listener;
    }

    public void start(){
        // Without a source path the listener gets onError at once and nothing else runs.
        if (TextUtils.isEmpty(sourcePath)){
            if (listener != null){
                listener.onError();
            }
            return;
        }
        // Reverse is checked first. Its transcoder gets the filter, overlay, music, volume, effect
        // list and sticker, but not the size or the bottom bar.
        if (reverse){
            startReverse();
        } else if (!needCut()){
            // With no frame or audio change, only a time remap or a transition needs an encoding
            // pass, through the effect transformer.
            if (timeRemapper != null){
                transformTimeEffect(sourcePath);
            } else if (transitionConfig != null){
                transformCutEffect(sourcePath);
            } else {
                // With nothing to change, the source gets the metadata written straight into the
                // output path, and onFinished arrives without an onStart.
                writeMetadata(sourcePath, outputPath);
                if (listener != null){
                    listener.onFinished(outputPath);
                }
            }
        } else if (tryBackgroundMusicOnly(sourcePath)){
            Log.d("LfMedia", "processorBackgroundMusicOnly");
        } else {
            startCut();
        }
    }

    private boolean needCut() {
        // True when any frame or audio change is configured; a time remap or transition alone does
        // not count.
        return filterType != FilterType.NONE ||
                hasEffectList ||
                overlayBitmap != null ||
                musicEffect != null ||
                volume != 1 ||
                movingSticker != null ||
                hasBottomBar;
    }

    private void startReverse(){
        reverseTranscoder = new Mp4ReverseTranscoder(context);
        reverseTranscoder.setPaths(sourcePath, tempPath);
        reverseTranscoder.setBitRate(bitrate);
        reverseTranscoder.setTranscodeListener(reverseListener);
        reverseTranscoder.setOverlayBitmap(filterBitmap);
        reverseTranscoder.setDrawListener(this.drawListener);
        reverseTranscoder.setMusicEffect(musicEffect);
        reverseTranscoder.setVolume(volume);
        if (hasEffectList){
            reverseTranscoder.setEffectList(filterSegments);
        }
        reverseTranscoder.setMovingSticker(movingSticker);
        // Only a prepare result of 10000 starts the transcoder and sends onStart; any other result
        // reports onError and nothing is started.
        if (reverseTranscoder.prepare() == 10000){
            reverseTranscoder.start();
            if (listener != null){
                listener.onStart();
            }
        } else {
            if (listener != null){
                listener.onError();
            }
        }
    }

    private void startCut() {
        cutTranscoder = new Mp4CutTranscoder(context);
        cutTranscoder.setPaths(sourcePath, tempPath);
        cutTranscoder.setMaxBitrate(bitrate);
        cutTranscoder.setListener(cutListener);
        // The filter bitmap goes in as the watermark and the overlay's draw listener as the
        // overlay renderer; width, height and bitrate are passed on as well.
        cutTranscoder.setWatermark(filterBitmap);
        cutTranscoder.setOverlayRenderer(drawListener);
        cutTranscoder.setSize(width, height);
        cutTranscoder.setMusic(musicEffect);
        cutTranscoder.setVolume(volume);
        cutTranscoder.setTimeMapper(this.timeRemapper);
        cutTranscoder.setSpeedEffect(transitionConfig);
        if (hasEffectList){
            cutTranscoder.setEffectTimeline(filterSegments);
        }
        cutTranscoder.setMovingSticker(movingSticker);
        if (hasBottomBar){
            cutTranscoder.setBottomBar(bottomBar, bottomBarHeight);
        }
        if (cutTranscoder.prepare() == 10000){
            cutTranscoder.start();
            if (listener != null){
                listener.onStart();
            }
        } else {
            if (listener != null){
                listener.onError();
            }
        }
    }

    private void transformTimeEffect(String inputPath){
        effectTransformer = new VideoEffectTransformer(context, inputPath, tempPath);
        effectTransformer.setTimeEffect(timeRemapper);
        effectTransformer.setListener(transformerListener);
        // onStart is sent right after start returns; the run's outcome comes through
        // transformerListener.
        effectTransformer.start();
        if (listener != null){
            listener.onStart();
        }
    }

    private void transformCutEffect(String inputPath){
        effectTransformer = new VideoEffectTransformer(context, inputPath, tempPath);
        effectTransformer.setCutEffect(transitionConfig);
        effectTransformer.setListener(transformerListener);
        effectTransformer.start();
        if (listener != null){
            listener.onStart();
        }
    }

    private boolean tryBackgroundMusicOnly(String inputPath){
        // True only when music or a volume change is the sole setting. E.g. volume 0.5 with no
        // music still qualifies and hands a null music effect to setBgMusic along with the volume.
        boolean backgroundMusice = filterType == FilterType.NONE
                && overlayBitmap == null
                && timeRemapper == null
                && !reverse
                && transitionConfig == null
                && ((musicEffect != null) || (volume != 1))
                && !hasEffectList
                && movingSticker == null
                && !hasBottomBar;
        if (backgroundMusice){
            effectTransformer = new VideoEffectTransformer(context, inputPath, tempPath);
            effectTransformer.setListener(transformerListener);
            effectTransformer.setBgMusic(musicEffect, volume);
            effectTransformer.start();
            if (listener != null){
                listener.onStart();
            }
        }
        return backgroundMusice;
    }

    // Falls back to moving the file into place when writing the metadata fails
    private void writeMetadata(String sourcePath, String outputPath){
        MetadataWriter writer = new MetadataWriter();
        try {
            writer.write(context, sourcePath, outputPath,
                    MetaDataBuilder.getInstance().encode());
        } catch (Exception e){
            File sourceFile = new File(sourcePath);
            File targetFile = new File(outputPath);
            // The target is deleted first so the source file can be moved into its place, and the
            // failure is logged and reported to StatsReporter under add_metadata. When start calls
            // this with sourcePath, the source file itself is the one moved.
            targetFile.delete();
            BitmapLoader.moveFile(sourceFile, targetFile);
            Log.e("LfMedia", Log.getStackTraceString(e));
            StatsReporter.getInstance().getTracker()
                    .sendAction("garbeto_sdk", "action", "add_metadata",
                            "message", Log.getStackTraceString(e));
        }
    }

    private void deleteOutput() {
        // Removes the temp file of a failed or interrupted run and leaves the final output path
        // alone; with no output path set, nothing is deleted.
        if (TextUtils.isEmpty(outputPath)) {
            return;
        }
        File file = new File(tempPath);
        if (file.exists()) {
            file.delete();
        }
    }

    private Mp4CutTranscoder.OnTranscodeListener cutListener = new Mp4CutTranscoder.OnTranscodeListener() {
        @Override
        public void onFinished() {
            // The metadata must be copied from the temp file into the output before the temp file
            // is deleted, and only then is onFinished sent with the output path.
            writeMetadata(tempPath, outputPath);
            BitmapLoader.deleteFile(new File(tempPath));
            if (listener != null){
                listener.onFinished(outputPath);
            }
        }

        @Override
        public void onInterrupted() {
            deleteOutput();
            if (listener != null){
                listener.onInterrupted();
            }
        }

        @Override
        public void onError() {
            deleteOutput();
            if (listener != null){
                listener.onError();
            }
        }

        @Override
        public void onProgress(int percentage) {
            // Percentages are passed on unchanged.
            if (listener != null){
                listener.onProgress(percentage);
            }
        }
    };

    /**
     * Same handling as cutListener, for the reverse transcoder.
     */
    private Mp4ReverseTranscoder.OnTranscodeListener reverseListener = new Mp4ReverseTranscoder.OnTranscodeListener() {
        @Override
        public void onFinished() {
            writeMetadata(tempPath, outputPath);
            BitmapLoader.deleteFile(new File(tempPath));
            if (listener != null){
                listener.onFinished(outputPath);
            }
        }

        @Override
        public void onInterrupted() {
            deleteOutput();
            if (listener != null){
                listener.onInterrupted();
            }
        }

        @Override
        public void onError() {
            deleteOutput();
            if (listener != null){
                listener.onError();
            }
        }

        @Override
        public void onProgress(int percentage) {
            if (listener != null){
                listener.onProgress(percentage);
            }
        }
    };

    /**
     * Shared by the time-effect, transition and music-only transformer runs; the handling matches
     * cutListener.
     */
    private VideoEffectTransformer.OnVideoEffectListener transformerListener = new VideoEffectTransformer.OnVideoEffectListener() {
        @Override
        public void onFinished() {
            writeMetadata(tempPath, outputPath);
            BitmapLoader.deleteFile(new File(tempPath));
            if (listener != null){
                listener.onFinished(outputPath);
            }
        }

        @Override
        public void onInterrupted() {
            deleteOutput();
            if (listener != null){
                listener.onInterrupted();
            }
        }

        @Override
        public void onError() {
            deleteOutput();
            if (listener != null){
                listener.onError();
            }
        }

        @Override
        public void onProgress(int percentage) {
            if (listener != null){
                listener.onProgress(percentage);
            }
        }
    };

    /**
     * Callbacks for one run: onStart fires after the encoder has been started, and onFinished
     * receives the output path, not the temp path.
     */
    public interface EffectProcessorListener{
        void onStart();
        void onProgress(int percentage);
        void onFinished(String path);
        void onInterrupted();
        void onError();
    }
}
