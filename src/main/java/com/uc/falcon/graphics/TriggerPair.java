/*
 * Pairs an optional primary action trigger with an optional secondary one. Each trigger method
 * returns false when its trigger has not been set.
 */
package com.uc.falcon.graphics;

import com.uc.falcon.base.ActionTrigger;
import com.uc.falcon.base.model.FalconEvent;

public class TriggerPair {
	private ActionTrigger primaryTrigger;
	private ActionTrigger secondaryTrigger;

	public void setPrimaryTrigger(ActionTrigger trigger) {
		primaryTrigger = trigger;
	}

	public void setSecondaryTrigger(ActionTrigger trigger) {
		secondaryTrigger = trigger;
	}

	public boolean triggerPrimary(int index, FalconEvent event) {
		return primaryTrigger != null && primaryTrigger.trig(index, event);
	}

	public boolean triggerSecondary(int index, FalconEvent event) {
		return secondaryTrigger != null && secondaryTrigger.trig(index, event);
	}

	public long getActionCode() {
		// ORs together the action codes of whichever triggers are set, giving 0 when neither is
		// set.
		long code = primaryTrigger == null ? 0 : primaryTrigger.getAction().getCode();
		code |= secondaryTrigger == null ? 0 : secondaryTrigger.getAction().getCode();
		return code;
	}
}
