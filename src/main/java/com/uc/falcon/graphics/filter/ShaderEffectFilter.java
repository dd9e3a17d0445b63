/*
 * Runs one full-screen shader effect over the frame held in the target FBO, loading its program
 * through EncodedProgram plus any extra textures given by setInputTextures, which must be called
 * before glInit. glInit compiles the program and loads those textures. Each glProcess binds the
 * FBO's cached texture to unit 0 and extra textures to units 1 and up, passes output size and
 * looping elapsed time in uLocal, and draws after swapping the FBO.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.EncodedProgram;
import com.uc.falcon.graphics.texture.ITexture;

public class ShaderEffectFilter extends AFilter {

    private EncodedProgram program;
    private Model data;
    /**
     * 0 means unset: when both are unset both axes use GL_REPEAT, otherwise each positive value
     * applies to its own axis.
     */
    private int textureWrapS;
    private int textureWrapT;
    /**
     * Timer reading of the first processed frame; 0 marks not yet started.
     */
    private long time;
    private String[] textures;
    private ITexture[] inputTextures;
    /**
     * Period of the time sent to the shader, in the timer's units; it must not be 0 because it is
     * used as a modulus.
     */
    private int timeLoop = 15000;

    public ShaderEffectFilter(EngineContext context, String shaderPath) {
        super(context);
        program = new EncodedProgram(context, shaderPath, 1);
        this.data = context.getProgramManager().getModel();
    }

    public void setTextureWrap(int s, int t) {
        this.textureWrapS = s;
        this.textureWrapT = t;
    }

    public void setInputTextures(String[] paths) {
        textures = paths;
    }

    public void setEncodeFlag(boolean flag) {
        program.setEncoded(flag);
    }

    public void setMaxTimeLoop(int loop) {
        timeLoop = loop;
    }

    @Override
    public int glInit() {
        program.compile();
        if (textures != null && textures.length > 0) {
            // Keeps each path's index, so path i lands on unit i+1 and uniform uTexture(i+1); null
            // paths leave gaps.
            inputTextures = new ITexture[textures.length];
            for (int i=0; i < textures.length; i++) {
                if (textures[i] != null) {
                    inputTextures[i] = context.getTextureManager().addTexture(textures[i]);
                    inputTextures[i].load();
                }
            }
        }
        return 0;
    }

    @Override
    public void glProcess(FBO fbo, int width, int height, int inputTextureId) {
        if (time == 0) {
            time = context.getTimer().time();
        }
        // Example: start 2000, now 18500 and loop 15000 give dt 1500.
        long dt = (context.getTimer().time() - time) % timeLoop;

        program.use();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // Samples the FBO's cached texture, not inputTextureId.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fbo.getCacheTextureId());

        if (textureWrapS == 0 && textureWrapT == 0) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }

        if(textureWrapS > 0) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, textureWrapS);
        }
        if(textureWrapT > 0) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, textureWrapT);
        }

        program.setUniform1i("uTexture", 0);

        if (inputTextures != null && inputTextures.length > 0) {
            for (int i=0; i < inputTextures.length; i++) {
                if (inputTextures[i] != null && program.programId > 0) {
                    inputTextures[i].bind(i + 1);
                    int location = GLES20.glGetUniformLocation(program.programId, "uTexture" + (i + 1));
                    if (location != -1) {
                        GLES20.glUniform1i(location, (i + 1));
                    }
                }
            }
            // Clears any error left by the uniform lookups so it does not surface in a later
            // check.
            GLES20.glGetError();
        }

        float[] local = {width, height, dt, 0};
        program.setUniform4fv("uLocal", local, 0);

        data.bindAttributes(program);

        // The swap follows the binding of the cached texture, so the draw reads that texture while
        // rendering into the FBO bound next.
        fbo.swap();
        fbo.bind();
        data.draw(program);
        // Unit 0 is reactivated because extra textures were bound on higher units, and its texture
        // goes back to clamp-to-edge.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        fbo.unBind();
        data.unbindAttributes(program);
    }

    @Override
    public void dispose() {
        program.dispose();

        if (inputTextures != null && inputTextures.length > 0) {
            for (ITexture texture : inputTextures) {
                if (texture != null) {
                    context.getTextureManager().removeTexture(texture);
                }
            }
            inputTextures = null;
        }
    }

    @Override
    public void onEvent(FalconEvent event) {

    }
}
