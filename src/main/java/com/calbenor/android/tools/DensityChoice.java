/*
 * Result of a density selection: the chosen URL, its density and source entry, plus a reason tag,
 * the video id and, from the speed strategy, extra speed data.
 */
package com.calbenor.android.tools;

import com.calbenor.android.base.basefragment.model.detail.VideoDensity;
import com.calbenor.android.base.basefragment.model.detail.VideoSourceInfo;

import java.util.Map;

/**
 * 清晰度选择结果
 */
public class DensityChoice {
	public String reason;
	public String videoId;
	/* 网速相关的附加信息 */
	public Map<String, String> extras;
	public String url;
	public VideoDensity density;
	public VideoSourceInfo sourceInfo;

	public DensityChoice() {
	}

	public DensityChoice(String url, VideoDensity density, VideoSourceInfo sourceInfo) {
		this.url = url;
		this.density = density;
		this.sourceInfo = sourceInfo;
	}
}
