/*
 * Copies an external OES texture, such as a camera frame, into the frame buffer. It draws a
 * full-screen quad through an external-texture program, with texture coordinates mapped by a
 * texture matrix.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.MatrixUtils;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.ExternalTextureProgram;
import com.uc.falcon.graphics.program.GlProgram;

public class OesFilter extends AFilter {

	private float[] textureMatrix = MatrixUtils.getOriginalMatrix();
		
	private GlProgram program;
	private Model model;

	public OesFilter(EngineContext context) {
		super(context);
		program = new ExternalTextureProgram();
		// Four corners of the -1..1 square, each followed by its 0..1 texture coordinates.
		model = new Model.Builder()
				.setVertices(new float[] { -1.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
						-1.0f, 0.0f, 1.0f })
				.build();
	}
	
	public void setType(int type) {
		
	}
	
	/**
	 * Returns the array itself, so values a caller writes into it are used by the next glProcess.
	 */
	public float[] getTextureMatrix() {
		return textureMatrix;
	}

	@Override
	public int glInit() {
		program.compile();
		program.use();
		program.setUniform1i("uTexture", 0);
		GlUtils.checkGlError();
		return 0;
	}

	@Override
	public void onEvent(FalconEvent event) {

	}

	@Override
	public void glProcess(FBO fbo, int width, int height, int textureId) {
		program.use();
		// Unit 0 matches the uTexture value set in glInit.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
		program.setUniformMatrix("uTextureMat", getTextureMatrix());
		
		fbo.bind();
		model.bindAttributes(program);
		model.draw(program);
		model.unbindAttributes(program);
		fbo.unBind();
		
		GlUtils.checkGlError();
	}

	@Override
	public void dispose() {
		// The program was created here rather than taken from the program manager, so it is
		// released here.
		program.dispose();
	}

}
