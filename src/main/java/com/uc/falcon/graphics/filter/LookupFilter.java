/*
 * Recolors the framebuffer's current image through a color lookup table texture, blended by an
 * intensity weight. setLookupTable only records the new path. The texture is replaced at the start
 * of the next glProcess. Each pass samples the framebuffer's cached texture on unit 0 and the
 * table on unit 1, then draws the shared model back into the framebuffer.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.GlProgram;
import com.uc.falcon.graphics.program.LookupProgram;
import com.uc.falcon.graphics.texture.ITexture;

public class LookupFilter extends AFilter {
    // 色表路径
    private String path;
    // 强度变量位置
    private int glWeightId;
    /**
     * Passed to uIntensity on every pass; it stays 0.5 until setWeight is called.
     */
    private float weight = 0.5f;
    /**
     * Set by setLookupTable so that the texture is replaced only inside glProcess.
     */
    private boolean isPathChanged = false;
    private ITexture lookupTableTexture;
    private GlProgram program;
    private Model data;

    public LookupFilter(EngineContext framework) {
        super(framework);
        this.program = new LookupProgram();
        this.data = framework.getProgramManager().getModel();
    }

    public LookupFilter(EngineContext framework, String lutPath, float weight) {
        this(framework);
        this.setLookupTable(lutPath);
        this.setWeight(weight);
    }

    // 设置色表
    public void setLookupTable(String path) {
        this.path = path;
        this.isPathChanged = true;
    }

    // 设置色表强度
    public void setWeight(float weight) {
        this.weight = weight;
    }

    @Override
    public void dispose() {
        if (lookupTableTexture != null) {
            this.lookupTableTexture.dispose();
        }
        this.program.dispose();
    }

    @Override
    public int glInit() {
        this.program.compile();
        this.program.use();
        this.program.setUniform1i("uTexture", 0);
        this.program.setUniform1i("uTexture1", 1);
        this.glWeightId = this.program.getUniformLocation("uIntensity");
        // Returns the pending GL error code, or 0 when there is none.
        return GLES20.glGetError();
    }

    @Override
    public void glProcess(FBO farmebuffer, int width, int height, int printTextureId) {
        // On a path change the old table is removed from the texture manager before the new one is
        // added; if no path was ever set, nothing is drawn.
        if (this.isPathChanged) {
            if (lookupTableTexture != null) {
                context.getTextureManager().removeTexture(lookupTableTexture);
            }
            lookupTableTexture = context.getTextureManager().addTexture(this.path);
            this.isPathChanged = false;
        }

        if (lookupTableTexture != null) {
            this.program.use();

            // The id is read before swap and bind, so the source is whatever the framebuffer held
            // going into this pass.
            int preDrawTextureId = farmebuffer.getCacheTextureId();
            farmebuffer.swap();
            farmebuffer.bind();

            this.lookupTableTexture.bind(1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, preDrawTextureId);
            GLES20.glUniform1f(this.glWeightId, this.weight);

            this.data.bindAttributes(this.program);
            this.data.draw(this.program);
            this.data.unbindAttributes(this.program);
            farmebuffer.unBind();
        }
    }

    @Override
    public void onEvent(FalconEvent event) {

    }
}
