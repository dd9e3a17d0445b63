/*
 * Runs a native 2D particle system whose source follows the screen, a landmark of the first
 * detected face, or a detected hand, as chosen by setParams. glProcess counts time from its first
 * call and starts the system once startTime has passed. After that, each frame it updates by the
 * elapsed seconds, lets the position strategy in pos set the source and matrix, and draws into the
 * frame buffer while pos allows. In hand mode the system starts and stops with the hand action
 * instead.
 */
package com.uc.falcon.graphics.filter;

import com.uc.air.bridge.AirResult;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.Matrix4;
import com.uc.falcon.base.math.Quaternion;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.cport.ParticleSystem;

public class ParticleFilter extends AFilter {

	private long lastTime = 0;
	private long initTime = 0;
	private long passTime = 0;

	private boolean isInit = false;
	private boolean isParticleStarted = false;

	private ParticleSystem particle;
	private Matrix4 matrix = new Matrix4();
	private String path;
	private int type;
	private long startTime;

	private EffectPosition pos;

	public static final int REFERENCE_TYPE_SCREEN = 0;
	public static final int REFERENCE_TYPE_FACE = 1;
	public static final int REFERENCE_TYPE_HAND = 2;

	/**
	 * Projection used by face positioning, rebuilt when the view size changes.
	 */
	private Matrix4 camera = new Matrix4();

	public ParticleFilter(EngineContext context, String path) {
		super(context);
		this.path = path;
		particle = new ParticleSystem();
	}

	/**
	 * Types other than face or hand use the fixed screen fractions px and py.
	 */
	public ParticleFilter setParams(int type, int index, float px, float py, long startTime) {
		this.type = type;
		this.startTime = startTime;
		if (type == REFERENCE_TYPE_FACE) {
			pos = new FaceEffectPosition(index, px, py);
		} else if (type == REFERENCE_TYPE_HAND) {
			pos = new HandEffectPosition(index, px, py);
		} else {
			pos = new EffectPosition(px, py);
		}
		return this;
	}

	@Override
	public int glInit() {
		initTime = 0;
		passTime = 0;
		lastTime = 0;
		isParticleStarted = false;
		particle.initWithFile(path);
		return 0;
	}

	@Override
	public void onEvent(FalconEvent event) {
		if (pos != null) {
			pos.onEvent(event);
		}
	}

	@Override
	public void glProcess(FBO fbo, int width, int height, int textureId) {
		if (initTime == 0) {
			initTime = context.getTimer().time();
			lastTime = initTime;
		}
		if (!isParticleStarted && passTime >= startTime) {
			particle.start();
			isParticleStarted = true;
		}
		long time = context.getTimer().time();
		passTime += time - lastTime;

		if (pos != null && pos.isDraw()) {
			particle.update((time - lastTime) / 1000f);
			pos.calculate(width, height);
			fbo.bind();
			particle.process(width, height);
			fbo.unBind();
		}

		lastTime = time;
	}

	@Override
	public void dispose() {
		// Disposal only stops the system.
		particle.stop();
	}

	private class FaceEffectPosition extends EffectPosition {

		private FaceInfo info;

		private int height;
		private int width;
		private int index;

		private boolean drawFlag = false;

		FaceEffectPosition(int index, float px, float py) {
			super(px, py);
			this.index = index;
		}

		@Override
		void onEvent(FalconEvent event) {
			super.onEvent(event);
			if (event != null && event.detectResult != null && event.detectResult.faceCount > 0) {
				// Only the first face is followed; index selects one of its landmarks.
				info = event.detectResult.faces[0];
				drawFlag = true;
			} else {
				drawFlag = false;
			}
		}

		@Override
		void calculate(int width, int height) {
			if (!drawFlag) {
				return;
			}
			// Landmark i is read from points[2i] and points[2i+1], so index 3 reads points 6 and
			// 7.
			float px = info.points[index * 2];
			float py = info.points[index * 2 + 1];
			// rebuild the projection only when the viewport size changes
			if (this.width != width || this.height != height) {
				// width and height start at 0, so the first call always builds the projection.
				this.width = width;
				this.height = height;
				camera.idt();
				camera.setToProjection(1, 8, 60, (float) width / (float) height);
			}
			Quaternion quat = new Quaternion();
			quat.setEulerAngles(info.yaw, info.pitch, -info.roll);
			matrix.idt();
			matrix.translate(px, py, 0);
			// Scale grows with face size and view aspect: face scale 1 on a 720x1280 view gives
			// 0.1125.
			float sc = 0.2f * info.scale * width / height;
			matrix.scale(sc, sc, 1);
			// The chain moves to the landmark, scales, applies the projection, pushes back 2.5,
			// rotates by the head pose in radians, and finally offsets by the filter's px and py.
			matrix.mul(camera);
			matrix.translate(0, 0, -2.5f);

			matrix.scale(1, 1, 1);

			matrix.rotate(new Quaternion().setEulerAnglesRad(-info.r, (float) (info.q + Math.PI), info.s));
			matrix.translate(this.px, this.py, 0);
			particle.setMatrix(matrix.getValues());
			// The source is fixed at the view centre, 360, 640 on a 720x1280 view, so only the
			// matrix varies with the face.
			particle.setSourcePosition(width / 2, height / 2);
		}

		@Override
		boolean isDraw() {
			return drawFlag;
		}
	}

	private class HandEffectPosition extends EffectPosition {

		private int index;
		private int handType;
		private int handIndex;

		private boolean drawFlag = false;

		private AirResult.Hand hand;

		HandEffectPosition(int index, float px1, float py1) {
			super(px1, py1);
			this.index = index;
			// index encodes the hand action (hundreds) and the hand index (remainder)
			handType = index / 100;
			handIndex = index % 100;
		}

		@Override
		void onEvent(FalconEvent event) {
			super.onEvent(event);
			if (event != null && event.detectResult != null && event.detectResult.air != null) {
				if (event.detectResult.air.hand != null) {
					hand = event.detectResult.air.hand;
					// A matching action starts the system without the startTime wait; any other
					// event stops it.
					if (index >= 0 && hand.action == handType) {
						drawFlag = true;
						if (!isParticleStarted) {
						    particle.start();
						    isParticleStarted = true;
						    }
						return;
					}
				}
			}
			drawFlag = false;
			if (isParticleStarted) {
				particle.stop();
				isParticleStarted = false;
			    }
		}

		@Override
		void calculate(int width, int height) {
			if (!drawFlag || hand == null) {
				return;
			}
			int px = 0;
			int py = 0;
			// The source is the hand box centre scaled to pixels: top 0.3 and bottom 0.5 on a
			// 1280-high view give y 512.
			px = (int) ((hand.left + hand.right) * width / 2.0f);
			py = (int) ((hand.top + hand.bottom) * height / 2.0f);
			particle.setSourcePosition(px, py);
		}

		@Override
		boolean isDraw() {
			return drawFlag;
		}
	}

	private class EffectPosition {

		float px;
		float py;

		EffectPosition(float px, float py) {
			this.px = px;
			this.py = py;
		}

		void onEvent(FalconEvent event) {
		}

		void calculate(int width, int height) {
			// Fractions of the view, cast to whole pixels.
			particle.setSourcePosition((int) (this.px * width), (int) (this.py * height));
		}

		boolean isDraw() {
			return true;
		}
	}
}
