/*
 * Draws a texture into the framebuffer through the shared full-frame model, transformed by a 4×4
 * matrix set as uProjectionMat. The shader program is either the engine's shared "default" program
 * or a private ProjectionTextureProgram. Only the private program is disposed here.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.math.MatrixUtils;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.GlProgram;
import com.uc.falcon.graphics.program.ProjectionTextureProgram;

/**
 * @description : 使用矩阵变换
 **/

public class MatrixFilter extends AFilter {
    // 着色器程序
    private GlProgram program;
    // 是否使用共享的缓存程序
    private boolean useCache = true;
    // 变换矩阵
    private float[] matrix = MatrixUtils.getOriginalMatrix();
    private Model model;

    /**
     * With useCache true the program object is shared with other users of "default", so the
     * uniforms set on it in glInit apply to them as well.
     */
    public MatrixFilter(EngineContext framework, boolean useCache) {
        super(framework);
        this.useCache = useCache;
        if (useCache) {
            this.program = framework.getProgramManager().getProgram("default");
        } else {
            this.program = new ProjectionTextureProgram();
        }
        this.model = framework.getProgramManager().getModel();
    }

    public MatrixFilter(EngineContext framework) {
        this(framework, true);
    }

    public void setMatrix(float[] mat) {
        // The array is kept by reference, so later edits by the caller show up in the next draw.
        this.matrix = mat;
    }

    @Override
    public int glInit() {
        this.program.compile();
        this.program.use();
        this.program.setUniform1i("uTexture", 0);
        GlUtils.checkGlError();
        return 0;
    }

    @Override
    public void dispose() {
        if (!this.useCache) {
            this.program.dispose();
        }
    }

    @Override
    public void onEvent(FalconEvent event) {

    }

    @Override
    public void glProcess(FBO farmebuffer, int width, int height, int printTextureId) {
        this.program.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The source is printTextureId, not the framebuffer's cached texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, printTextureId);
        this.program.setUniformMatrix("uProjectionMat", this.matrix);

        farmebuffer.bind();
        this.model.bindAttributes(this.program);
        this.model.draw(this.program);
        this.model.unbindAttributes(this.program);
        farmebuffer.unBind();
        GlUtils.checkGlError();
    }
}
