/*
 * Draws an image file as a sticker over the whole frame buffer, blended with premultiplied alpha.
 * A matrix fits it using its own size, the buffer size and scaleType. glInit loads the texture and
 * sets up the shared "default" program; glProcess draws with the shared quad from the program
 * manager.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.MatrixUtils;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.GlProgram;
import com.uc.falcon.graphics.texture.ITexture;

public class ScreenStickerFilter extends AFilter {

	private float[] matrix = MatrixUtils.getOriginalMatrix();

	private GlProgram program;
	private Model model;
	private ITexture texture;
	private String path;
	/**
	 * Passed to MatrixUtils.getMatrix; 1 unless set.
	 */
	private int scaleType = 1;

	public ScreenStickerFilter(EngineContext context, String path) {
		super(context);
		program = context.getProgramManager().getProgram("default");
		model = context.getProgramManager().getModel();
		this.path = path;
	}

	public ScreenStickerFilter setScaleType(int type) {
		scaleType = type;
		return this;
	}

	@Override
	public int glInit() {
		texture = context.getTextureManager().addTexture(path);
		// A nonzero load result is returned as is, before the program is compiled.
		int errCode = texture.load();
		if (errCode != 0) {
			return errCode;
		}
		program.compile();
		program.use();
		program.setUniform1i("uTexture", 0);
		program.setUniformMatrix(MatrixUtils.getOriginalMatrix());
		GlUtils.checkGlError();
		return 0;
	}

	@Override
	public void onEvent(FalconEvent event) {

	}

	@Override
	public void glProcess(FBO fbo, int srcWidth, int srcHeight, int textureId) {
		program.use();
		texture.bind(0);
		GlUtils.checkGlError();
		program.setUniform1i("uTexture", 0);
		// Recomputed each frame from the buffer's size, so a resized buffer is fitted without
		// re-init.
		MatrixUtils.getMatrix(matrix, scaleType, texture.getWidth(), texture.getHeight(), fbo.getWidth(),
				fbo.getHeight());
		program.setUniformMatrix(matrix);
		GlUtils.checkGlError();

		fbo.bind();
		model.bindAttributes(program);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		model.draw(program);
		GLES20.glDisable(GLES20.GL_BLEND);
		model.unbindAttributes(program);
		fbo.unBind();

		GlUtils.checkGlError();
	}

	@Override
	public void dispose() {
		// Only the texture is released; the program and quad came from the program manager and are
		// left to it.
		context.getTextureManager().removeTexture(texture);
	}

}
