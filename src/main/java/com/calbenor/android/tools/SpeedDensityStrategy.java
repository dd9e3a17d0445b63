/*
 * Chooses a density from measured network speed. It converts the sampler's average to kbps, scales
 * it by compFactor and takes the first source among HD, SD and LD whose bit rate is below that
 * value. It defers to DefaultDensityStrategy when a preload URL exists, when no average is known
 * yet, or when no source has a URL.
 */
package com.calbenor.android.tools;

import android.text.TextUtils;

import com.calbenor.android.base.basefragment.model.detail.IVideoSource;
import com.calbenor.android.base.basefragment.model.detail.VideoSourceInfo;
import com.calbenor.base.util.log.DebugLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SpeedDensityStrategy implements IVideoDensityStrategy {

    private IVideoDensityStrategy fallback = new DefaultDensityStrategy();
    private float compFactor = 0.8f;

    public void setCompFactor(float compFactor) {
        // Factors outside (0, 2] are ignored, leaving the current value, default 0.8.
        if (compFactor > 0 && compFactor <= 2) {
            this.compFactor = compFactor;
        }
    }

    @Override
    public DensityChoice select(IVideoSource source, String context) {
        DensityChoice choice;
        if (source == null) {
            return null;
        }

        int averageSpeed = NetworkSpeedSampler.getInstance().getAverageSpeed();
        if (!TextUtils.isEmpty(source.getPreLoadUrl()) || averageSpeed <= 0) { // 有预加载地址或未统计到网速，则使用默认策略
            return fallback.select(source, context);
        }

        List<VideoSourceInfo> sourceInfos = Arrays.asList(
                source.getHdVideoSource(),
                source.getSdVideoSource(),
                source.getLdVideoSource());

        // The average is in kilobytes per second, so multiplying by 8 gives kilobits: 250 KBps
        // with factor 0.8 gives 1600 kbps.
        int adjustedSpeed = (int) (averageSpeed * 8 * compFactor);
        choice = pickBySpeed(adjustedSpeed, sourceInfos);

        if (choice != null) {
            DebugLog.debug("Video-Density-Selector",
									(context == null ? "" : context)
									+ ", 根据网速" + adjustedSpeed + "kbps 选择"
									+ choice.density + ", 视频比特率:"
									+ choice.sourceInfo.bitRate  + "kbps, 比对因子:"
									+ compFactor + ", videoId:" + source.getVideoId());
            choice.videoId = source.getVideoId();
            // Extras record the raw average speed and the factor that was used.
            choice.extras = new HashMap<>();
            choice.extras.put("speed", String.valueOf(averageSpeed));
            choice.extras.put("comp_factor", String.valueOf(compFactor));
            return choice;
        } else {
            return fallback.select(source, context);
        }
    }

    private DensityChoice pickBySpeed(int speed, List<VideoSourceInfo> sourceInfos) {
        VideoSourceInfo choiceSource = null;
        DensityChoice choice = null;
        // The list is ordered HD, SD, LD, so the first entry with a URL and a bit rate strictly
        // below the speed wins, starting from HD.
        for (VideoSourceInfo info : sourceInfos) {
            if (info != null && !TextUtils.isEmpty(info.playUrl)
                    && speed > info.bitRate) {
                choiceSource = info;
                break;
            }
        }
        if (choiceSource == null && !sourceInfos.isEmpty()) {
            // 没有满足条件的就选列表中最后一个可用的
            for (VideoSourceInfo info : sourceInfos) {
                if (info != null && !TextUtils.isEmpty(info.playUrl)) {
                    choiceSource = info;
                }
            }
        }
        // choice stays null only when no entry has a URL, which makes select use the fallback.
        if (choiceSource != null) {
            choice = new DensityChoice(choiceSource.playUrl, choiceSource.density, choiceSource);
            choice.reason = "by_speed";
        }
        return choice;
    }

}
