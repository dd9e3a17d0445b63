/*
 * Tests a detection event for an open mouth, over all faces when the index is negative, otherwise
 * for that face. Mode 0 fires while the mouth is not open. Mode 1 fires only when the state has
 * just changed to open.
 */
package com.uc.falcon.parser.action;

import com.uc.falcon.base.ActionTrigger;
import com.uc.falcon.base.model.ActionInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.detector.air.Action;

public class MouseOpenTrigger implements ActionTrigger {
	private int mode;

	public MouseOpenTrigger(int mode) {
		this.mode = mode;
	}

	@Override
	public boolean trig(int index, FalconEvent falconEvent) {
		if (falconEvent.detectResult == null || falconEvent.detectResult.faceCount == 0
				|| falconEvent.detectResult.actions == null) { return mode == 0 ? true : false; }
		if (index < 0) {
			for (int i = 0; i < falconEvent.detectResult.faceCount; i++) {
				ActionInfo actionInfo = falconEvent.detectResult.actions[i];
				if ((mode == 0 && !actionInfo.isMouseOpen) //
						|| (actionInfo.isMouseStateChanged && mode == 1 && actionInfo.isMouseOpen)) { return true; }
			}
			return false;
		} else if (falconEvent.detectResult.faceCount <= index) {
			return mode == 0 ? true : false;
		} else {
			ActionInfo actionInfo = falconEvent.detectResult.actions[index];
			// Unlike the other face triggers, this branch uses the same test as the loop, so mode
			// 0 returns false whenever the mouth is open.
			if ((mode == 0 && !actionInfo.isMouseOpen) //
					|| (actionInfo.isMouseStateChanged && mode == 1 && actionInfo.isMouseOpen)) { return true; }
			return false;
		}
	}

	@Override
	public Action getAction() {
		return Action.MouseOpenSignal;
	}
}
