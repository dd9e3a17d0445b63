package com.uc.falcon.base;

import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.detector.air.Action;

public interface ActionTrigger {

	/**
	 * Reports whether this time and event fire the trigger; getAction supplies the action.
	 */
	boolean trig(int trigTime, FalconEvent falconEvent);

	Action getAction();
}
