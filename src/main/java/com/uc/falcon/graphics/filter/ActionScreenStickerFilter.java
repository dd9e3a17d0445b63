/*
 * Draws a sticker image over the source frame buffer while a trigger calls for it. onEvent loads
 * the image when the primary trigger fires and none is held, and frees it on the secondary
 * trigger; glProcess blends it onto src each frame with the shared default program and model.
 * glInit must run first so that this program is compiled and its texture unit and matrix are set.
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

public class ActionScreenStickerFilter extends TriggerFilter {


    private Model model;

    private float[] matrix;
    private String path;
    private GlProgram program;


    private ITexture texture;

    /**
     * Passed to MatrixUtils.getMatrix together with the sticker and target sizes to choose how the
     * image is fitted.
     */
    private int scaleType = 1;

    public ActionScreenStickerFilter setScaleType(int scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public ActionScreenStickerFilter(EngineContext context, String path) {
        super(context);
        matrix = MatrixUtils.getOriginalMatrix();
        program = context.getProgramManager().getProgram("default");
        model = context.getProgramManager().getModel();
        this.path = path;
    }

    @Override
    public int glInit() {
        program.compile();
        program.use();
        program.setUniform1i("uTexture", 0);
        program.setUniformMatrix(MatrixUtils.getOriginalMatrix());
        GlUtils.checkGlError();
        return 0;
    }

    @Override
    public void onEvent(FalconEvent event) {
        if (trigger == null) {
            return;
        }
        // The null check stops a repeated primary trigger from loading a second copy while one is
        // already shown.
        if (trigger.triggerPrimary(-1, event) && texture == null) {
            texture = context.getTextureManager().addTexture(path, System.currentTimeMillis() + "");
            texture.load();
        } else if (trigger.triggerSecondary(-1, event)) {
            destroyTexture();
        }
    }


    private void destroyTexture() {
        // A texture whose state is not 1 is kept and goes on being drawn.
        if (texture != null && texture.getState() == 1) {
            texture.dispose();
            texture = null;
        }
    }

    @Override
    public void glProcess(FBO src, int width, int height, int textureId) {
        if (texture != null) {
            program.use();
            texture.bind(0);
            GlUtils.checkGlError();
            program.setUniform1i("uTexture", 0);
            // Recomputed each frame from the current texture and target sizes.
            MatrixUtils.getMatrix(matrix, scaleType, texture.getWidth(), texture.getHeight(), src.getWidth(), src.getHeight());
            program.setUniformMatrix(matrix);
            GlUtils.checkGlError();
            src.bind();

            model.bindAttributes(program);
            GLES20.glEnable(GLES20.GL_BLEND);
            // The blend gives result = sticker + frame * (1 - sticker alpha), so a pixel with
            // alpha 0.25 keeps 75% of the frame beneath it.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            model.draw(program);
            GLES20.glDisable(GLES20.GL_BLEND);
            model.unbindAttributes(program);
            src.unBind();
            GlUtils.checkGlError();
        }
    }

    @Override
    public void dispose() {
        if (texture != null) {
            texture.dispose();
            texture = null;
        }
    }
}
