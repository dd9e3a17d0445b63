package com.uc.falcon.base;

import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.detector.air.Action;

public interface ActionTrigger {

	/**
	 * Reports whether the event fires the trigger for the face at index, or for any face when index
	 * is -1; getAction supplies the action.
	 */
	boolean trig(int index, FalconEvent falconEvent);

	Action getAction();
}
