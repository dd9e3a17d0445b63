/*
 * Tests a detection event for brow jumps. A negative index checks all detected faces and any other
 * index checks one. Mode 1 fires only when a face's state has just changed and the jump is on.
 * Mode 0 also returns true when faces or action data are missing.
 */
package com.uc.falcon.parser.action;

import com.uc.falcon.base.ActionTrigger;
import com.uc.falcon.base.model.ActionInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.detector.air.Action;

public class BrowJumpTrigger implements ActionTrigger {
	private int mode;

	public BrowJumpTrigger(int mode) {
		this.mode = mode;
	}

	@Override
	public boolean trig(int index, FalconEvent falconEvent) {
		if (falconEvent.detectResult == null || falconEvent.detectResult.faceCount == 0
				|| falconEvent.detectResult.actions == null) { return mode == 0 ? true : false; }
		if (index < 0) {
			// In mode 0 any face not in a brow jump fires, whether or not its state changed.
			for (int i = 0; i < falconEvent.detectResult.faceCount; i++) {
				ActionInfo actionInfo = falconEvent.detectResult.actions[i];
				if ((mode == 0 && !actionInfo.isBrowJump) //
						|| (actionInfo.isBrowJumpStateChanged && mode == 1 && actionInfo.isBrowJump)) { return true; }
			}
			return false;
		} else if (falconEvent.detectResult.faceCount <= index) {
			return mode == 0 ? true : false;
		} else {
			ActionInfo actionInfo = falconEvent.detectResult.actions[index];
			// For one face in mode 0, only a jump that has just begun returns false; an unchanged
			// state returns true even mid-jump.
			if (actionInfo.isBrowJumpStateChanged) {
				if (mode == 1) {
					return actionInfo.isBrowJump;
				} else {
					return !actionInfo.isBrowJump;
				}
			}
			return mode == 0 ? true : false;
		}
	}

	@Override
	public Action getAction() {
		return Action.BrowJumpSignal;
	}
}
