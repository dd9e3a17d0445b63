/*
 * Draws a loaded 3D mesh into the given frame buffer, either onto each detected face or onto one
 * chosen face. onEvent keeps the latest detection result. Each glProcess call binds the shared
 * "default" program and the mesh attributes once, then calls drawEffect per face to set depth,
 * cull and blend state and a model matrix built from that face's position, scale and angles.
 * Nothing is drawn until an event with at least one face has arrived and a mesh has loaded.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.Matrix4;
import com.uc.falcon.base.math.Quaternion;
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.GlProgram;
import com.uc.falcon.mesh.ModelData;

public class ObjFilter extends AFilter {

	private ModelData model;
	/**
	 * Stays null when no path is given or the load yields nothing; glProcess and dispose check for
	 * that.
	 */
	private Model data;
	private GlProgram program;

	private Matrix4 mat = new Matrix4();
	private float scale = 1;

	private boolean isSingle = false;

	public ObjFilter(EngineContext context, String objFile) {
		super(context);
		program = context.getProgramManager().getProgram("default");
		setObjFile(objFile);
	}

	public ObjFilter setScale(float scale) {
		this.scale = scale;
		return this;
	}

	public ObjFilter setSingleFlag(boolean isSingle) {
		this.isSingle = isSingle;
		return this;
	}

	/**
	 * A null path keeps the current mesh.
	 */
	public ObjFilter setObjFile(String path) {
		if (path != null) {
			model = Falcon.load(path, ModelData.class);
			if (model != null) {
				data = new Model(context, model);
			}
		}
		return this;
	}

	@Override
	public int glInit() {
		program.compile();
		program.use();
		GlUtils.checkGlError();
		return 0;
	}

	private DetectResult result;

	@Override
	public void onEvent(FalconEvent event) {
		result = event.detectResult;
	}

	/**
	 * Face drawn last in single mode; -1 until the first such draw.
	 */
	private int lastFaceId = -1;

	private void drawEffect(FBO fbo, int width, int height, FaceInfo faceInfo) {
		fbo.bind();
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		// Depth is cleared for each face, so each copy of the mesh is depth-tested only against
		// itself, not against the copies on other faces.
		GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glDepthFunc(GLES20.GL_LESS);
		GLES20.glCullFace(GLES20.GL_BACK);
		GLES20.glFrontFace(GLES20.GL_CW);

		Quaternion quat = new Quaternion();
		quat.setEulerAngles(faceInfo.yaw, faceInfo.pitch + 180, faceInfo.roll);

		// Translate, then scale, then rotate. With scale 1, face scale 2 and a 720x1280 view, the
		// mesh moves back by 0.1 in z and is scaled by 2, 1.125 and 0.02.
		mat.idt();
		mat.translate(faceInfo.x, -faceInfo.y, faceInfo.z - scale * 0.05f * faceInfo.scale);
		mat.scale(scale * faceInfo.scale, scale * faceInfo.scale * width / height, scale * 0.01f * faceInfo.scale);
		mat.rotate(quat);
		program.setUniformMatrix(mat.val);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		data.draw(program);
		GLES20.glDisable(GLES20.GL_BLEND);

		fbo.unBind();
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}

	@Override
	public void glProcess(FBO fbo, int width, int height, int textureId) {
		if (result == null || result.faceCount <= 0 || data == null) {
			return;
		}

		program.use();
		GlUtils.checkGlError();
		program.setUniform1i("uTexture", 0);
		data.bindAttributes(program);
		GlUtils.checkGlError();

		if (isSingle) {
			// pick a random face, but stay on the previous one while it still faces the camera
			FaceInfo faceInfo = result.faces[(int) (Math.random() * result.faceCount)];
			FaceInfo[] faces = result.faces;
			for (FaceInfo f : faces) {
				if (f.id == lastFaceId && Math.abs(f.yaw) < 30) {
					faceInfo = f;
					break;
				}
			}
			lastFaceId = faceInfo.id;
			drawEffect(fbo, width, height, faceInfo);
		} else {
			for (FaceInfo faceInfo : result.faces) {
				drawEffect(fbo, width, height, faceInfo);
			}
		}

		data.unbindAttributes(program);
		GlUtils.checkGlError();
	}

	@Override
	public void dispose() {
		if (data != null) {
			data.releaseTextures();
		}
	}
}
