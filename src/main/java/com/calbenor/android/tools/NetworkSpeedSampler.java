/*
 * Keeps a rolling window of per-video speed samples and an average over it, as a lazily created
 * singleton. The window size and the minimum play duration come from runtime config.
 * SpeedDensityStrategy reads getAverageSpeed, which stays 0 until the window first fills.
 */
package com.calbenor.android.tools;

import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.log.DebugLog;

import java.util.LinkedHashMap;

public class NetworkSpeedSampler {

	// 采样平均网速(kB/s)
	private int averageSpeed;

	/* 采样视频队列, 值为采样网速(KBps) */
	private LinkedHashMap<String, Integer> samples = new LinkedHashMap<>();
	/* 至少采样多少个视频 */
	private int minVideoCount = 2;
	/* 至少视频播放多长时间 */
	private int minVideoDuration =  3;

	private NetworkSpeedSampler() {
		setMinVideoCount(RunTime.getInt("net_sample_min_video_count", 2));
		setMinVideoDuration(RunTime.getInt("net_sample_min_video_duration", 3));
	}

	public static NetworkSpeedSampler getInstance() {
		return SamplerHolder.INSTANCE;
	}

	public void setMinVideoCount(int count) {
		// Values outside 1 to 10 keep the current count, default 2.
		if (count > 0 && count <= 10) {
			this.minVideoCount = count;
		}
	}

	public void setMinVideoDuration(int duration) {
		if (duration > 0 && duration <= 15) {
			this.minVideoDuration = duration;
		}
	}

	public int getMinVideoDuration() {
		return minVideoDuration;
	}

	/**
	 * 添加网速采样
	 * @param vid videoId
	 * @param speedInKBps 采样网速, KBps为单位
	 */
	public void addSample(String vid, int speedInKBps) {
		// Zero or negative samples are dropped and never enter the average.
		if (speedInKBps <= 0) {
			return;
		}

		// Re-adding an existing video id replaces its value without moving it in insertion order.
		samples.put(vid, speedInKBps);
		if (samples.size() > minVideoCount) {
			// Evicts the oldest entry, so with a window of 2 the samples 100, 200, 300 leave 200
			// and 300.
			samples.remove(samples.entrySet().iterator().next().getKey());
		}
		DebugLog.debug("Video-Density-Sample", "当前采样网速:" + speedInKBps + "KBps"
				+ ", 当前采样视频数:" + samples.size());
		// 采样够了, 就计算平均网速
		if (samples.size() == minVideoCount) {
			int totalSpeed = 0;
			for (Integer speed : samples.values()) {
				totalSpeed += speed;
			}
			// Integer division: samples 200 and 301 give 250.
			averageSpeed = totalSpeed / samples.size();
			DebugLog.info("Video-Density-Sample", "平均采样网速:" + averageSpeed + "kBps");
		}
	}

	public int getAverageSpeed() {
		return averageSpeed;
	}

	private static class SamplerHolder {
		private static NetworkSpeedSampler INSTANCE = new NetworkSpeedSampler();
	}
}
