/*
 * Fires when the event's hand action equals the given code. With invert set it fires when it
 * differs, and so also when the detect result, air data or hand is missing.
 */
package com.uc.falcon.parser.action;

import com.uc.falcon.base.ActionTrigger;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.detector.air.Action;

public class HandActionTrigger implements ActionTrigger {
	private int action;
	private boolean invert;

	public HandActionTrigger(int action, boolean invert) {
		this.action = action;
		this.invert = invert;
	}

	@Override
	public boolean trig(int index, FalconEvent falconEvent) {

		boolean result = (falconEvent.detectResult != null) //
				&& (falconEvent.detectResult.air != null)//
				&& (falconEvent.detectResult.air.hand != null)//
				&& (falconEvent.detectResult.air.hand.action == action);//

		if (invert) return !result;

		return result;

	}

	@Override
	public Action getAction() {
		return Action.HandAction;
	}
}
