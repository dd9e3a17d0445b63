/*
 * Runs a native 3D particle system and places its emitter or camera relative to the screen, the
 * first detected face, or a detected hand, as chosen by setParams. onEvent passes detection
 * results to the position strategy in pos. While pos reports that it should draw, glProcess
 * advances the system by the frame's elapsed time, lets pos set the position, and draws into the
 * frame buffer. The system starts once startTime has passed since the first frame, or, in hand
 * mode, as soon as the hand action matches. glInit must run before glProcess to reset timing and
 * create the system.
 */
package com.uc.falcon.graphics.filter;

import com.uc.air.bridge.AirResult;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.Matrix4;
import com.uc.falcon.base.math.Quaternion;
import com.uc.falcon.base.math.Vector3;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.cport.ParticleSystem3D;

public class Particle3DFilter extends AFilter {

	private long lastTime = 0;
	private long initTime = 0;
	private long passTime = 0;

	private boolean isInit = false;
	private boolean isParticleStarted = false;
	// The view size last given to the particle cameras by the hand position; 0 until then.
	private int viewWidth;
	private int viewHeight;

	private ParticleSystem3D particle;
	private Matrix4 mat = new Matrix4();
	private String path;
	private String material;
	private int type;
	private int controlType;
	private long startTime;

	private EffectPosition pos;

	public static final int CONTROL_TYPE_NONE = 0;
	public static final int CONTROL_TYPE_CHANGE_CAMERA = 1;
	public static final int CONTROL_TYPE_CHANGE_POSITION = 2;

	public static final int REFERENCE_TYPE_SCREEN = 0;
	public static final int REFERENCE_TYPE_FACE = 1;
	public static final int REFERENCE_TYPE_HAND = 2;

	public Particle3DFilter(EngineContext context, String path) {
		super(context);
		this.path = path;
		particle = new ParticleSystem3D();
	}

	public void setMaterial(String mat) {
		this.material = mat;
	}

	/**
	 * Any type other than face or hand gives the fixed screen placement.
	 */
	public Particle3DFilter setParams(int type, int index, int controlType, float px, float py, float pz,
			long startTime) {
		this.type = type;
		this.startTime = startTime;
		this.controlType = controlType;
		if (type == REFERENCE_TYPE_FACE) {
			pos = new FaceEffectPosition(index, px, py, pz);
		} else if (type == REFERENCE_TYPE_HAND) {
			pos = new HandEffectPosition(index, px, py, pz);
		} else {
			pos = new EffectPosition(px, py, pz);
		}
		return this;
	}

	@Override
	public int glInit() {
		// Resets timing and start state, so a re-initialised filter waits for startTime again.
		initTime = 0;
		passTime = 0;
		lastTime = 0;
		isParticleStarted = false;
		viewWidth = 0;
		viewHeight = 0;
		particle.create(path, material);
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
		// A zero initTime marks the first frame; its time seeds lastTime, so the first delta is 0.
		if (initTime == 0) {
			initTime = context.getTimer().time();
			lastTime = initTime;
		}
		// passTime is checked before this frame's delta is added. With startTime 500, the system
		// starts on the first frame that sees passTime at or above 500. update receives the delta
		// divided by 1000.
		if (!isParticleStarted && passTime >= startTime) {
			particle.setViewSize(width, height);
			particle.startSystem();
			isParticleStarted = true;
		}
		long time = context.getTimer().time();
		passTime += time - lastTime;

		// While pos says not to draw, the system is neither updated nor drawn, but lastTime still
		// moves, so no large step follows.
		if (pos != null && pos.isDraw()) {
			particle.update((time - lastTime) / 1000f);
			pos.calculate(width, height);
			fbo.bind();
			particle.process();
			fbo.unBind();
		}

		lastTime = time;
	}

	@Override
	public void dispose() {
		particle.dispose();
	}

	private class FaceEffectPosition extends EffectPosition {

		private FaceInfo info;

		private int height;
		private int width;
		private int index;

		private boolean drawFlag = false;
		private boolean matInit = false;

		FaceEffectPosition(int index, float px, float py, float pz) {
			super(px, py, pz);
			this.index = index;
		}

		@Override
		void onEvent(FalconEvent event) {
			super.onEvent(event);
			if (event != null && event.detectResult != null && event.detectResult.faceCount > 0) {
				// Only the first face is followed.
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
			// Builds the head pose from the translation and radian angles and flips y. It then
			// moves the px, py, pz offset into that pose and sets the result as the emitter
			// position, with y negated back.
			mat.idt();
			mat.translate(info.tx, info.ty, -info.tz);
			mat.rotate(new Quaternion().setEulerAnglesRad(-info.r, (float) (info.q + Math.PI), info.s));

			mat.scale(1, -1, 1);
			Vector3 v = new Vector3(px, py, pz);
			v.mul(mat);
			particle.setPosition(v.x, -v.y, v.z);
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

		HandEffectPosition(int index, float px, float py, float pz) {
			super(px, py, pz);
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
					// A matching action starts the system at once, without waiting for startTime.
					// Any other event, including one with no hand, stops it.
					if (index >= 0 && hand.action == handType) {
						drawFlag = true;
						if (!isParticleStarted) {
						    particle.startSystem();
						    isParticleStarted = true;
						    }
						return;
					}
				}
			}
			drawFlag = false;
			if (isParticleStarted) {
				particle.stopSystem();
				isParticleStarted = false;
			    }
		}

		@Override
		void calculate(int width, int height) {
			if (!drawFlag || hand == null) {
				return;
			}
			// A hand event starts the system in onEvent, which skips the start branch of glProcess
			// that sets the view size, so the cameras are made here, again only on a new size.
			if (width != viewWidth || height != viewHeight) {
				particle.setViewSize(width, height);
				viewWidth = width;
				viewHeight = height;
			}
			// The box area and centre drive the point passed to cameraUnProject. A 0.4 by 0.4 box
			// has area 0.16, giving a depth of sqrt(1 - 0.4), about 0.775. Left 0.2 and right 0.6
			// on a 720-wide view give x 288.
			float handSize = (hand.right - hand.left) * (hand.bottom - hand.top);
			int px = 0;
			int py = 0;
			px = (int) ((hand.left + hand.right) * width / 2.0f);
			py = (int) ((hand.top + hand.bottom) * height / 2.0f);

			// Camera mode moves the camera to the negated point and aims it along -z; position
			// mode moves the emitter; CONTROL_TYPE_NONE changes neither.
			if (controlType == CONTROL_TYPE_CHANGE_CAMERA) {
				float[] trans = particle.cameraUnProject(px, py, (float) Math.pow(1 - Math.sqrt(handSize), 0.5));
				particle.setCameraPosition(-trans[0], -trans[1], -trans[2]);
				particle.setLookAt(-trans[0], -trans[1], -1, 0, 1, 0);
			} else if (controlType == CONTROL_TYPE_CHANGE_POSITION) {
				float[] trans = particle.cameraUnProject(px, py, (float) Math.pow(1 - Math.sqrt(handSize), 0.5));
				particle.setPosition(trans[0], trans[1], trans[2]);
			}
		}

		@Override
		boolean isDraw() {
			return drawFlag;
		}
	}

	private class EffectPosition {

		float px;
		float py;
		float pz;

		EffectPosition(float px, float py, float pz) {
			this.px = px;
			this.py = py;
			this.pz = pz;
		}

		void onEvent(FalconEvent event) {
		}

		void calculate(int width, int height) {
			// px and py are fractions of the view, so 0.5 on a 720-wide view gives 360,
			// unprojected at fixed depth 0.95.
			float[] trans = particle.cameraUnProject(px * width, py * height, 0.95f);
			particle.setPosition(trans[0], trans[1], trans[2]);
		}

		boolean isDraw() {
			return true;
		}
	}
}
