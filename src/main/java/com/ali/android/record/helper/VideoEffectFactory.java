/*
 * Builds a VideoEffectProcessor from a recording's info, its effect choice, an optional overlay
 * bitmap and a target size, and returns it unstarted, so the caller must start it. Album
 * recordings additionally get their stored filter.
 */
package com.ali.android.record.helper;

import android.graphics.Bitmap;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.VideoEffectInfo;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.effect.TimeRemapper;
import com.garbeto.media.facade.effect.TransitionConfig;
import com.garbeto.media.facade.effect.VideoEffectProcessor;
import com.calbenor.base.app.AppHolder;

/**
 * @desc 视频合成
 */
public class VideoEffectFactory {
    /**
     * recordInfo and effectInfo are dereferenced without checks, so both must be non-null.
     */
    public static VideoEffectProcessor createProcessor(RecordInfo recordInfo, VideoEffectInfo effectInfo, Bitmap watermarkBitmap, int targetWidth, int targetHeight) {
        VideoEffectProcessor videoEffectProcessor = new VideoEffectProcessor(AppHolder.getApplication());
        // At most one time effect is applied: when mirrored is false reverse is disabled;
        // otherwise the first of reversedEffect, startIndex and endIndex that is set wins, and
        // none may apply.
        if(!effectInfo.mirrored){
            videoEffectProcessor.disableReverse();
        } else if(effectInfo.reversedEffect) {
            videoEffectProcessor.enableReverse();
        } else if(effectInfo.hasStartIndex()) {
            TimeRemapper remapper = new TimeRemapper();
            remapper.setIndex(effectInfo.startIndex);
            videoEffectProcessor.setTimeRemapper(remapper);
        } else if(effectInfo.hasEndIndex()) {
            TransitionConfig config = new TransitionConfig();
            config.setIndex(effectInfo.endIndex);
            videoEffectProcessor.setTransition(config);
        }
        // A zero or negative dimension leaves the size unset.
        if(targetWidth > 0 && targetHeight > 0) {
            videoEffectProcessor.setSize(targetWidth, targetHeight);
        }

        videoEffectProcessor.setMusicEffect(recordInfo.musicPath, recordInfo.createTime, recordInfo.updateTime);
        videoEffectProcessor.setEffectList(recordInfo.segments);
        videoEffectProcessor.setVolume(recordInfo.speed);
        videoEffectProcessor.setOverlayBitmap(watermarkBitmap);
        // set the filter for videos from the user album
        if(isAlbumRecord(recordInfo)) {
            videoEffectProcessor.setFilterType(FilterType.fromIndex(recordInfo.filterId));
        }
        videoEffectProcessor.setOutputPath(recordInfo.textColor);
        videoEffectProcessor.setSourcePath(recordInfo.videoPath);

        return videoEffectProcessor;
    }

    public static boolean isAlbumRecord(RecordInfo recordInfo) {
        return recordInfo != null && isAlbumSource(recordInfo.draftName);
    }

    public static boolean isAlbumDraft(DraftVideoInfo draftVideoInfo) {
        return draftVideoInfo != null && isAlbumSource(draftVideoInfo.source);
    }

    /**
     * Only the exact lowercase string 'album' counts; a null source gives false.
     */
    public static boolean isAlbumSource(String source) {
        return "album".equals(source);
    }
}
