/*
 * Runs a list of child filters as a single filter, passing init, events, processing and disposal
 * to each child in the order added. glProcess adds up the time since the last call and stops
 * drawing once that total passes the time limit. It can clip all children to a scissor box given
 * as fractions of the frame size. It runs only the children whose category bits overlap the draw
 * type of the last event received. onEvent therefore has to be called before the first glProcess,
 * because lastEvent starts as null.
 */
package com.uc.falcon.graphics;

import android.opengl.GLES20;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.AFilter;
import com.uc.falcon.graphics.filter.IFilter;

import java.util.Vector;

public class FilterGroup extends AFilter {
	private Vector<IFilter> filters = new Vector<IFilter>();
	/**
	 * -1 means there is no time limit.
	 */
	protected long timeLimit = -1;
	protected long elapsedTime = 0;
	protected long lastTime;
	protected long startTime;
	private FalconEvent lastEvent;
	private boolean scissorEnabled = false;
	private double scissorX, scissorY, scissorWidth, scissorHeight;

	public FilterGroup(EngineContext context) {
		super(context);
	}

	public void addFilter(IFilter filter) {
		filters.add(filter);
	}

	public void setScissor(double x, double y, double width, double height) {
		// A negative origin or a size that is not positive turns the scissor off instead of
		// failing.
		if (x < 0 || y < 0 || width <= 0 || height <= 0) {
			// invalid
			scissorEnabled = false;
		} else {
			scissorEnabled = true;
			scissorX = x;
			scissorY = y;
			scissorWidth = width;
			scissorHeight = height;
		}
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setTimeLimit(long timeLimit) {
		this.timeLimit = timeLimit;
	}

	@Override
	public void dispose() {
		for (IFilter filter : filters) {
			filter.dispose();
		}
	}

	/**
	 * @category OpenGL-Dependency
	 */
	@Override
	public int glInit() {
		elapsedTime = 0;
		// Restarts the clock, so the first glProcess after init measures from this point.
		lastTime = context.getTimer().time();
		int flag = 0;
		for (IFilter filter : filters) {
			// The children's result flags are ORed together into one value.
			flag |= filter.glInit();
		}
		return flag;
	}

	@Override
	public void onEvent(FalconEvent e) {
		lastEvent = e;
		for (IFilter filter : filters) {
			filter.onEvent(e);
		}
	}

	/**
	 * @category OpenGL-Dependency
	 */
	@Override
	public void glProcess(FBO input, int width, int height, int frameId) {
		long currentTime = context.getTimer().time();
		// Time keeps adding up even after the limit has passed, so a stopped group stays stopped
		// until glInit resets it.
		elapsedTime += currentTime - lastTime;
		lastTime = currentTime;
		if (timeLimit != -1 && elapsedTime > timeLimit) {
			return;
		}
		if (scissorEnabled) {
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			// Fractions are scaled to the frame: x 0.25 on a width of 720 gives 180.
			GLES20.glScissor((int) (scissorX * width), (int) (scissorY * height), (int) (scissorWidth * width),
					(int) (scissorHeight * height));
		}

		for (IFilter filter : filters) {
			// A child runs only if its category shares at least one bit with the event's draw
			// type.
			if ((lastEvent.drawType & filter.getCategory()) != 0) {
				filter.glProcess(input, width, height, frameId);
			}
		}

		if (scissorEnabled) {
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		}
	}
}
