/*
 * Picks a video URL and its density without measuring speed. A non-empty preload URL wins over the
 * play URL. The density comes from the source entry matching that URL, and is SD when no entry
 * matches. The result carries the source's preload strategy as its reason, or "by_default", plus
 * the video id. SpeedDensityStrategy uses this class as its fallback.
 */
package com.calbenor.android.tools;

import android.text.TextUtils;

import com.calbenor.android.base.basefragment.model.detail.IVideoSource;
import com.calbenor.android.base.basefragment.model.detail.VideoDensity;
import com.calbenor.android.base.basefragment.model.detail.VideoSourceInfo;
import com.calbenor.base.util.log.DebugLog;

public class DefaultDensityStrategy implements IVideoDensityStrategy {

    @Override
    public DensityChoice select(IVideoSource source, String context) {
        if (source == null) {
            return null;
        }
        // A null context becomes empty so the log message does not contain the text null.
        if (context == null) {
            context = "";
        }
        String videoUrl;
        String strategyDesc;
        if (!TextUtils.isEmpty(source.getPreLoadUrl())) {  //有预加载地址
            strategyDesc = "根据预加载地址选择:";
            videoUrl = source.getPreLoadUrl();
        } else {
            strategyDesc = "根据网络类型选择:";
            videoUrl = source.getPlayUrl();
        }

        VideoDensity density = VideoDensity.SD;
        VideoSourceInfo sourceInfo = source.matchVideoSource(videoUrl);
        if (sourceInfo != null) {
            density = sourceInfo.density;
        }
        DebugLog.debug("Video-Density-Selector",
                context + "," + strategyDesc + density + ", videoId:" + source.getVideoId());
        // Density can only be null here when a matching entry carries no density, so the available
        // URLs are logged for diagnosis.
        if (density == null) {
            logSources(source);
        }
		// The choice is still returned when density is null.
		DensityChoice choice = new DensityChoice(videoUrl, density, sourceInfo);
		if (!TextUtils.isEmpty(source.getPreLoadStrategy())) {
			choice.reason = source.getPreLoadStrategy();
		} else {
			choice.reason = "by_default";
		}
		choice.videoId = source.getVideoId();
		return choice;
    }

    private void logSources(IVideoSource source) {
        if (source.getHdVideoSource() != null) {
            DebugLog.debug("Video-Density-Selector", "HD url:" + source.getHdVideoSource().playUrl);
        }
        if (source.getSdVideoSource() != null) {
            DebugLog.debug("Video-Density-Selector", "SD url:" + source.getSdVideoSource().playUrl);
        }
        if (source.getLdVideoSource() != null) {
            DebugLog.debug("Video-Density-Selector", "LD url:" + source.getLdVideoSource().playUrl);
        }
        DebugLog.debug("Video-Density-Selector", "playUrl:" + source.getPlayUrl());
    }
}
