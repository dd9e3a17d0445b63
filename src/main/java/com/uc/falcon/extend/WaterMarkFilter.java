/*
 * Draws an IWaterMark as an alpha-blended textured quad onto the input framebuffer. On each frame
 * it asks the mark for its pixel size and allocates a matching ARGB bitmap and canvas when needed.
 * It then gets the placement rectangle and lets the mark draw. The bitmap is uploaded to a new GL
 * texture only when the mark reports a change. The quad is drawn with the "base2d" program inside
 * a viewport set to that rectangle, so the shared model fills the rectangle.
 */
package com.uc.falcon.extend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.filter.AFilter;
import com.uc.falcon.graphics.program.GlProgram;

public class WaterMarkFilter extends AFilter {

	private IWaterMark mark;
	private Canvas canvas;
	private Bitmap bmp;
	private GlProgram program;
	private Model data;
	private int[] renderRect = new int[4];
	private int[] tempViewPort = new int[4];
	private int inputTexture = -1;

	public WaterMarkFilter(EngineContext context, IWaterMark mark) {
		super(context);
		this.mark = mark;
		this.program = context.getProgramManager().getProgram("base2d");
		this.data = context.getProgramManager().getModel();
	}

	@Override
	public void onEvent(FalconEvent e) {

	}

	@Override
	public int glInit() {
		program.compile();
		return 0;
	}

	@Override
	public void glProcess(FBO input, int width, int height, int frameId) {
		int[] size = mark.getSize();
		// Skips the frame while the mark has no measurable size, which also protects the width
		// division in getRect.
		if (size.length < 2 || size[0] == 0 || size[1] == 0)
			return;
		// Changing the size replaces the bitmap, and the old one is recycled first.
		if (bmp == null || bmp.getWidth() != size[0] || bmp.getHeight() != size[1]) {
			if (bmp != null)
				bmp.recycle();
			bmp = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bmp);
		}
		if (!mark.getRect(width, height, renderRect))
			return;
		if (mark.update(canvas)) {
			canvas.save();
			canvas.restore();
			// Deletes the previous texture so that each redraw does not leave an unused texture
			// behind.
			if (inputTexture != -1) {
				GLES20.glDeleteTextures(1, new int[] { inputTexture }, 0);
			}
			inputTexture = GlUtils.createTexture(bmp);
		}
		program.use();
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		program.setUniform1i("uTexture", 0);
		data.bindAttributes(program);
		input.bind();
		// The viewport maps the full-screen model onto the mark's rectangle.
		GLES20.glViewport(renderRect[0], renderRect[1], renderRect[2], renderRect[3]);
		data.draw(program);
		input.unBind();
		data.unbindAttributes(program);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	public void dispose() {
		if (inputTexture != -1) {
			GLES20.glDeleteTextures(1, new int[] { inputTexture }, 0);
			// Resetting to -1 stops a later frame from deleting a texture ID that is already gone.
			inputTexture = -1;
		}
	}

}
