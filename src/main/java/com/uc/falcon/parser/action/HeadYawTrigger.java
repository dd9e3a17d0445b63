/*
 * Tests a detection event for head yaw, over all faces for a negative index, otherwise for that
 * one face. Mode 1 fires only on a fresh change to on. Mode 0 returns true when faces or action
 * data are missing.
 */
package com.uc.falcon.parser.action;

import com.uc.falcon.base.ActionTrigger;
import com.uc.falcon.base.model.ActionInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.detector.air.Action;

public class HeadYawTrigger implements ActionTrigger {
	private int mode;

	public HeadYawTrigger(int mode) {
		this.mode = mode;
	}

	@Override
	public boolean trig(int index, FalconEvent falconEvent) {
		if (falconEvent.detectResult == null || falconEvent.detectResult.faceCount == 0
				|| falconEvent.detectResult.actions == null) { return mode == 0 ? true : false; }
		if (index < 0) {
			for (int i = 0; i < falconEvent.detectResult.faceCount; i++) {
				ActionInfo actionInfo = falconEvent.detectResult.actions[i];
				if (actionInfo.isHeadYawStateChanged && mode == 1 && actionInfo.isHeadYaw) { return true; }
			}
			// No face matched, so mode 0 gives true without inspecting any face state.
			return mode == 0 ? true : false;
		} else if (falconEvent.detectResult.faceCount <= index) {
			return mode == 0 ? true : false;
		} else {
			ActionInfo actionInfo = falconEvent.detectResult.actions[index];
			// An unchanged state returns true for mode 0 even while the yaw is on, and false for
			// mode 1.
			if (actionInfo.isHeadYawStateChanged) {
				if (mode == 1) {
					return actionInfo.isHeadYaw;
				} else {
					return !actionInfo.isHeadYaw;
				}
			}
			return mode == 0 ? true : false;
		}
	}

	@Override
	public Action getAction() {
		return Action.HeadRawSignal;
	}
}
