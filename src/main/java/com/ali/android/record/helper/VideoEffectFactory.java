package com.ali.android.record.helper;

import android.graphics.Bitmap;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.VideoEffectInfo;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.effect.VideoEffectProcessor;
import com.calbenor.base.app.AppHolder;

/**
 * @desc 视频合成
 */
public class VideoEffectFactory {
    /**
     * recordInfo and effectInfo are dereferenced without checks and must be non-null.
     */
    public static VideoEffectProcessor createProcessor(RecordInfo recordInfo, VideoEffectInfo effectInfo, Bitmap watermarkBitmap, int targetWidth, int targetHeight) {
        VideoEffectProcessor videoEffectProcessor = new VideoEffectProcessor(AppHolder.getApplication());
        // Effect modes are exclusive and are checked in this order; only the first match applies.
        // If hasEffect is set but nothing matches, none of these branches runs.
        if(!effectInfo.hasEffect){
            videoEffectProcessor.b();
        } else if(effectInfo.defaultEffect) {
            videoEffectProcessor.a();
        } else if(effectInfo.hasTimeEffect()) {
            com.garbeto.media.facade.effect.b remapper = new com.garbeto.media.facade.effect.b();
            remapper.a(effectInfo.timeEffects);
            videoEffectProcessor.a(remapper);
        } else if(effectInfo.hasTransitionEffect()) {
            com.garbeto.media.facade.effect.a config = new com.garbeto.media.facade.effect.a();
            config.a(effectInfo.transitionEffects);
            videoEffectProcessor.a(config);
        }
        // Target size is set only when both values are positive; otherwise this call is skipped.
        if(targetWidth > 0 && targetHeight > 0) {
            videoEffectProcessor.a(targetWidth, targetHeight);
        }

        videoEffectProcessor.a(recordInfo.musicPath, recordInfo.musicStartTime, recordInfo.musicEndTime);
        videoEffectProcessor.a(recordInfo.segments);
        videoEffectProcessor.b(recordInfo.speed);
        videoEffectProcessor.a(watermarkBitmap);
        // set the filter for videos from the user album
        if(isAlbumRecord(recordInfo)) {
            videoEffectProcessor.a(FilterType.a(recordInfo.filterIndex));
        }
        videoEffectProcessor.b(recordInfo.outputPath);
        videoEffectProcessor.a(recordInfo.videoPath);

        return videoEffectProcessor;
    }

    public static boolean isAlbumRecord(RecordInfo recordInfo) {
        return recordInfo != null && isAlbumSource(recordInfo.source);
    }

    public static boolean isAlbumDraft(DraftVideoInfo draftVideoInfo) {
        return draftVideoInfo != null && isAlbumSource(draftVideoInfo.source);
    }

    /**
     * The match is exact and case-sensitive, and a null source gives false.
     */
    public static boolean isAlbumSource(String source) {
        return "album".equals(source);
    }
}
