/*
 * A filter group that can be switched on and off while running, either by calling requestState or
 * through a trigger pair that reacts to events. Requests only set pending flags. The real start,
 * which runs glInit on the children, and the real stop, which disposes them, both happen inside
 * glProcess on the GL thread. A stop is also requested once the inherited time limit has run out.
 */
package com.uc.falcon.graphics;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;

public class ToggleFilter extends FilterGroup {
	private TriggerPair toggleTrigger;
	private boolean startPending = false;
	private boolean stopPending = false;
	private boolean running = false;

	public ToggleFilter(EngineContext context) {
		super(context);
	}

	public void setToggleTrigger(TriggerPair trigger) {
		toggleTrigger = trigger;
	}

	public void requestState(boolean toggle) {
		// A request that matches the current state clears both flags, which cancels any pending
		// change.
		startPending = toggle && !running;
		stopPending = !toggle && running;
	}

	@Override
	public void dispose() {
		super.dispose();
		// A group that was running is marked to start again, so the next glProcess initialises the
		// children again.
		if (running) startPending = true;
	}

	public void releaseFilters() {
		super.dispose();
	}

	/**
	 * @category OpenGL-Dependency
	 */
	@Override
	public int glInit() {
		// Without a trigger, children initialise as usual; with one, they initialise only when a
		// start is pending.
		if (toggleTrigger == null || startPending)
			return super.glInit();
		return 0;
	}

	@Override
	public void onEvent(FalconEvent e) {
		if (toggleTrigger != null) {
			// The secondary trigger is checked first, so a stop wins when both triggers fire on
			// the same event.
			if (toggleTrigger.triggerSecondary(-1, e)) {
				requestState(false);
			} else if (toggleTrigger.triggerPrimary(-1, e)) {
				requestState(true);
			}
		}
		// Events still reach the children during a pending start, so lastEvent is set before the
		// first glProcess.
		if (running || startPending) {
			super.onEvent(e);
		}
	}

	/**
	 * @category OpenGL-Dependency
	 */
	@Override
	public void glProcess(FBO input, int width, int height, int frameId) {
		if (startPending) {
			glInit();
			startPending = false;
			running = true;
		}
		if (running) {
			super.glProcess(input, width, height, frameId);
			if (timeLimit != -1 && elapsedTime > timeLimit)
				stopPending = true;
		}
		if (stopPending) {
			releaseFilters();
			stopPending = false;
			running = false;
		}
	}

}
