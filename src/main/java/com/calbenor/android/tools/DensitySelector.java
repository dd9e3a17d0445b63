/*
 * Lazily created singleton that delegates selection to a strategy fixed at construction from
 * runtime config. It uses SpeedDensityStrategy when enable_video_density_selection is 1, which is
 * the default, and DefaultDensityStrategy otherwise. selectForPlay and selectForPreload only add a
 * context label that appears in logs.
 */
package com.calbenor.android.tools;

import com.calbenor.android.base.basefragment.model.detail.IVideoSource;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.log.DebugLog;

public class DensitySelector implements IVideoDensityStrategy {

	private IVideoDensityStrategy strategy;

	/**
	 * 通过运行配置选择清晰度策略
 	 */
	private DensitySelector() {
		boolean isSpeedSwitchOn = RunTime.getInt("enable_video_density_selection", 1) == 1;

		if (isSpeedSwitchOn) {
			DebugLog.debug("Video-Density-Selector", "Density switch on");
			strategy = new SpeedDensityStrategy();
			// The config value is in tenths, so the default 8 gives a factor of 0.8; setCompFactor
			// rejects results outside (0, 2], which leaves 0.8 in place.
			int compFactor = RunTime.getInt("video_density_comp_factor", 8);
			((SpeedDensityStrategy)strategy).setCompFactor(compFactor / 10f);
		}
		else {
			DebugLog.debug("Video-Density-Selector", "Density switch off");
			strategy = new DefaultDensityStrategy();
		}
	}

	public static DensitySelector getInstance() {
		return SelectionHolder.INSTANCE;
	}

	@Override
	public DensityChoice select(IVideoSource source, String context) {
		return strategy.select(source, context);
	}

	public DensityChoice selectForPlay(IVideoSource source) {
		return select(source, "选择播放地址");
	}

	public DensityChoice selectForPreload(IVideoSource source) {
		return select(source, "选择预加载地址");
	}

	private static class SelectionHolder {
		private static DensitySelector INSTANCE = new DensitySelector();
	}
}
