/*
 * Singleton enum holding a map from integer keys to long time values, and the name of the current
 * activity.
 */
package com.calbenor.android.base.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * 时间管理，统计启动时间
 */
public enum LaunchStatics {
	
	INSTANCE;
	
	@Retention(RetentionPolicy.SOURCE)
	private @interface timeType {
	}
	
	private Map<Integer, Long> timeStatics = new HashMap<>();
	
	private String currentActivityName;
}
