/*
 * Fires only on the event where the scene switches to sceneId; later events in that same scene
 * return false.
 */
package com.uc.falcon.parser.action;

import com.uc.falcon.base.ActionTrigger;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.detector.air.Action;

public class SceneTrigger implements ActionTrigger {
	private int sceneId;

	public SceneTrigger(int sceneId) {
		this.sceneId = sceneId;
	}

	@Override
	public boolean trig(int index, FalconEvent e) {
		return e.lastScene != e.currentScene && sceneId == e.currentScene;
	}

	@Override
	public Action getAction() {
		return Action.None;
	}
}
