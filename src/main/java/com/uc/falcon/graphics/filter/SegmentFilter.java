/*
 * Composites the incoming frame over an image loaded from path, using a per-pixel mask carried by
 * the latest detection result. onEvent stores that result, and glInit must run before glProcess to
 * load the image, create the mask texture and compile both programs. Each glProcess uploads the
 * mask bytes, blurs them with GaussProgram into gaussFbo, then draws with SegmentProgram into the
 * target fbo, mixing frame and image by the smoothed mask and optionally tinting the edge band.
 * calculateTexCoord fills coordBuf so the image covers the view without stretching, recomputing
 * only when sizes change.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.air.bridge.AirResult;
import com.uc.falcon.Falcon;
import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.GlVariable;
import com.uc.falcon.graphics.program.TextureProgram;
import com.uc.falcon.graphics.texture.ITexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static android.opengl.GLES20.*;

public class SegmentFilter extends AFilter {

    private String path;
    private SegmentProgram program;
    /**
     * GL name of the luminance texture that receives the raw mask each frame; set to -1 after
     * dispose.
     */
    private int maskTextureId;
    private ITexture texture;
    /**
     * Render target for the blurred mask, recreated whenever the mask size changes.
     */
    private FrameBuffer gaussFbo;
    private GaussProgram gaussProg;
    /**
     * Latest detection result holding the mask; stays null until an event supplies one, and
     * glProcess draws nothing before then.
     */
    private AirResult air;

    private Model data;
    /**
     * When null at compile time, SegmentProgram uses the fragment shader without edge tinting.
     */
    private float[] borderColor;

    /**
     * smoothStart and smoothEnd are the smoothstep edges applied to the blurred mask; weight is
     * how far the partial band is pulled toward borderColor.
     */
    private float smoothStart;
    private float smoothEnd;
    private float weight;
    /**
     * Selects crop alignment in calculateTexCoord: 6 keeps coordinate 0 of the cropped axis, 5
     * keeps coordinate 1, any other value centers the crop.
     */
    private int type;

    /**
     * Eight floats: u,v for each of the four quad vertices, fed to aTextureCo1.
     */
    private ByteBuffer coordBuf;

    public SegmentFilter(EngineContext context, String path, int type, float start, float end, float[] color, float weight) {
        super(context);
        this.path = path;
        this.borderColor = color;
        this.smoothStart = start;
        this.smoothEnd = end;
        this.weight = weight;
        this.type = type;
        this.data = context.getProgramManager().getModel();
        // 32 bytes hold the 8 floats written by calculateTexCoord; native order is needed because
        // GL reads this client array directly.
        coordBuf = ByteBuffer.allocateDirect(32);
        coordBuf.order(ByteOrder.nativeOrder());
    }

    /**
     * Sizes used by the last calculateTexCoord call; they start at 0 so the first call with real
     * sizes computes.
     */
    private int imgWidht;
    private int imgHeight;
    private int width;
    private int height;

    /**
     * Compares image aspect (wraw) with view aspect and crops the relatively longer axis by
     * paddingPercent on each side, or 2*paddingPercent on one side for type 5 or 6. Example: a
     * 1920x1080 image in a 1080x1920 view gives wraw 1.778 and ratio 0.5625, so paddingPercent =
     * (1 - 0.3164)/2 = 0.3418 and the centered case samples u from 0.3418 to 0.6582.
     */
    private void calculateTexCoord(int imgWidht, int imgHeight, int width, int height) {
        // Skips the rewrite when nothing changed, so glProcess can call this every frame.
        if (imgWidht == this.imgWidht && imgHeight == this.imgHeight &&
                width == this.width && height == this.height) {
            return;
        }

        float[] coord;
        float wraw = (float) imgWidht / (float) imgHeight;
        float texCoordRatio = (float) width / (float) height;
        if (wraw > texCoordRatio) {
            // 高度撑满，裁剪左右
            float paddingPercent = (float) ((1.0f - (texCoordRatio / wraw)) / 2);
            // Type 6 trims the whole excess from the high end; type 5 trims it from the low end.
            if (type == 6) {
                coord = new float[]{
                        0.0f,  0.0f,
                        1f - 2 * paddingPercent, 0.0f,
                        0.0f, 1.0f,
                        1f - 2 * paddingPercent, 1.0f
                };
            } else if (type == 5) {
                coord = new float[]{
                        2 * paddingPercent, 0.0f,
                        1f, 0.0f,
                        2 * paddingPercent, 1.0f,
                        1f, 1.0f
                };
            } else {
                coord = new float[]{
                        paddingPercent, 0.0f,
                        1f - paddingPercent, 0.0f,
                        paddingPercent, 1.0f,
                        1f - paddingPercent, 1.0f
                };
            }
        } else {
            // 宽度撑满，裁剪上下
            float paddingPercent = (float) ((1.0f - (wraw / texCoordRatio)) / 2);
            if (type == 6) {
                coord = new float[]{
                        0.0f,  0.0f,
                        1.0f,  0.0f,
                        0.0f,  1f - 2 * paddingPercent,
                        1.0f,  1f - 2 * paddingPercent
                };
            } else if (type == 5) {
                coord = new float[]{
                        0.0f, 2 * paddingPercent,
                        1f  , 2 * paddingPercent,
                        0.0f, 1f,
                        1f  , 1f
                };
            } else {
                coord = new float[]{
                        0.0f, paddingPercent,
                        1.0f, paddingPercent,
                        0.0f, 1f - paddingPercent,
                        1.0f, 1f - paddingPercent
                };
            }
        }
        // Position 0 makes the float view start at the first byte, and leaving coordBuf at 0 lets
        // the draw read from the start.
        coordBuf.position(0);
        coordBuf.asFloatBuffer().put(coord);
        coordBuf.position(0);
        this.width = width;
        this.height = height;
        this.imgWidht = imgWidht;
        this.imgHeight = imgHeight;
    }

    @Override
    public int glInit() {
        // The image is owned by the texture manager and released through it in dispose.
        texture = context.getTextureManager().addTexture(path);
        texture.load();
        int[] coordIdTemp = new int[1];
        // Empty texture for the mask; its storage is allocated by glTexImage2D on every glProcess.
        glGenTextures(1, coordIdTemp, 0);

        glBindTexture(GL_TEXTURE_2D, coordIdTemp[0]);

        // Linear filtering interpolates between mask pixels and clamping keeps edge samples from
        // wrapping.
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        maskTextureId = coordIdTemp[0];

        gaussProg = new GaussProgram();
        gaussProg.compile();

        program = new SegmentProgram();
        program.compile();

        return 0;
    }

    @Override
    public void onEvent(FalconEvent event) {
        // Events without a mask leave the previous result in place, so the last mask keeps being
        // used.
        if (event != null && event.detectResult != null && event.detectResult.air != null) {
            air = event.detectResult.air;
        }
    }

    @Override
    public void glProcess(FBO fbo, int width, int height, int inputTextureId) {
        // Nothing is drawn until an event has delivered a mask and glInit has built the program
        // and image.
        if (air == null || program == null || texture == null) return;

        // 高斯模糊
        if (gaussFbo == null ||
                gaussFbo.getWidth() != air.backgroundImage.width ||
                gaussFbo.getHeight() != air.backgroundImage.height) {
            // On a size mismatch the old target is released before one matching the mask
            // dimensions is made.
            if (gaussFbo != null) gaussFbo.dispose();
            gaussFbo = new FrameBuffer(air.backgroundImage.width, air.backgroundImage.height, false);
        }
        gaussProg.use();
        // Steps of one mask pixel in texture space, e.g. 1/256 for a 256-wide mask.
        gaussProg.setUniform1f("uStepX", 1.0f / air.backgroundImage.width);
        gaussProg.setUniform1f("uStepY", 1.0f / air.backgroundImage.height);
        // Mask rows are one byte per pixel and need not be a multiple of 4 bytes long, so unpack
        // alignment is 1 for the upload and returned to the default 4 afterwards.
        glPixelStorei(GL_UNPACK_ALIGNMENT, 1);

        // Unit 3 keeps the mask upload clear of units 0 to 2, which the composite pass binds next.
        glActiveTexture(GL_TEXTURE0 + 3);
        glBindTexture(GL_TEXTURE_2D, maskTextureId);
        // Re-uploads the whole mask each frame; data must hold width*height bytes.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, air.backgroundImage.width,
                air.backgroundImage.height, 0, GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE,
                ByteBuffer.wrap(air.backgroundImage.data));
        gaussProg.setUniform1i("uTexture", 3);

        glPixelStorei(GL_UNPACK_ALIGNMENT, 4);
        // Draws the raw mask through the blur shader into gaussFbo, whose texture becomes
        // uTexture2 below.
        gaussFbo.bind();
        data.bindAttributes(gaussProg);
        data.draw(gaussProg);
        data.unbindAttributes(gaussProg);
        gaussFbo.unBind();


        // Coordinates depend on the loaded image and the output size, not on the mask.
        calculateTexCoord(texture.getWidth(), texture.getHeight(), width, height);

        program.use();
        // 背景
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, inputTextureId);
        program.setUniform1i("uTexture", 0);

        // 前景
        glActiveTexture(GL_TEXTURE0 + 1);
        glBindTexture(GL_TEXTURE_2D, texture.getTextureId());
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
        program.setUniform1i("uTexture1", 1);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        // mask
        glActiveTexture(GL_TEXTURE0 + 2);
        // The blurred mask is sampled with the frame's own coordinates vTextureCo.
        glBindTexture(GL_TEXTURE_2D, gaussFbo.getCacheTextureId());
        program.setUniform1i("uTexture2", 2);

        // uLocal receives (start, end, weight); uColor is set only for a four-element color.
        program.setBorderInfo(smoothStart, smoothEnd, weight);
        program.setBorderColor(borderColor);

        fbo.bind();
        // aTextureCo1 is fed from coordBuf in client memory; the other attributes come from the
        // shared model.
        glEnableVertexAttribArray(program.glTextureCo1);

        // Reset because GL reads the client array starting at the buffer's position.
        coordBuf.position(0);

        glVertexAttribPointer(program.glTextureCo1, 2, GLES20.GL_FLOAT, false, 0, coordBuf);
        data.bindAttributes(program);
        data.draw(program);
        data.unbindAttributes(program);
        glDisableVertexAttribArray(program.glTextureCo1);
        fbo.unBind();
    }

    @Override
    public void dispose() {
        // Each resource is nulled or set to -1 after release, so a second dispose does nothing.
        if (texture != null) {
            context.getTextureManager().removeTexture(texture);
            texture = null;
        }
        if (maskTextureId >= 0) {
            int[] ids = new int[1];
            ids[0] = maskTextureId;
            glDeleteTextures(1, ids, 0);
            maskTextureId = -1;
        }
        if (gaussFbo != null) {
            gaussFbo.dispose();
            gaussFbo = null;
        }
        if (gaussProg != null) {
            gaussProg.dispose();
            gaussProg = null;
        }
        if (program != null) {
            program.dispose();
            program = null;
        }
    }

    /**
     * Texture program whose fragment shader is loaded from an asset; it registers the two step
     * uniforms set per frame.
     */
    class GaussProgram extends TextureProgram {
        @Override
        protected void onProgramCompileSuccess(int programId) {
            super.onProgramCompileSuccess(programId);
            uniforms.addKey(programId, "uStepX");
            uniforms.addKey(programId, "uStepY");
        }

        @Override
        protected String getFragment() {
            return Falcon.load("assets://glsl/segment/gauss5.frag", String.class);
        }
    }

    /**
     * Composite program: the vertex shader passes aTextureCo for frame and mask, and aTextureCo1
     * for the loaded image.
     */
    class SegmentProgram extends TextureProgram {

        /**
         * Location of aTextureCo1, read by glProcess to bind coordBuf.
         */
        int glTextureCo1;
        private int glLocalId;
        private int glColorId;

        @Override
        protected String getVertex() {
            return "precision highp float;\n" +
                    "precision highp int;\n" +
                    "\n" +
                    "attribute vec4 aVertexCo;\n" +
                    "attribute vec2 aTextureCo;\n" +
                    "attribute vec2 aTextureCo1;\n" +
                    "\n" +
                    "varying vec2 vTextureCo;\n" +
                    "varying vec2 vTextureCo1;\n" +
                    "\n" +
                    "void main(){\n" +
                    "    gl_Position = aVertexCo;\n" +
                    "    vTextureCo = aTextureCo;\n" +
                    "    vTextureCo1 = aTextureCo1;\n" +
                    "}";
        }

        @Override
        protected String getFragment() {
            String fragment;
            // Chosen when the program compiles, so changing borderColor later does not switch
            // shaders. In both, mask = smoothstep(start, end, blurred red); mask 1 shows the frame
            // and 0 the loaded image. The second variant tints only the partial band: start 0.3,
            // end 0.7 and red 0.5 give mask 0.5, and with weight 0.6 the pixel is 40% mixed color
            // and 60% uColor.
            if (borderColor == null) {
                fragment = "precision highp float;\n" +
                        "varying vec2 vTextureCo;\n" +
                        "varying vec2 vTextureCo1;\n" +
                        "//背景\n" +
                        "uniform sampler2D uTexture;\n" +
                        "//前景\n" +
                        "uniform sampler2D uTexture1;\n" +
                        "//mask\n" +
                        "uniform sampler2D uTexture2;\n" +
                        "//smooth起始值、结束值及描边权重\n" +
                        "uniform vec3 uLocal;\n" +
                        "//描边颜色\n" +
                        "uniform vec4 uColor;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    vec4 fore = texture2D( uTexture,  vTextureCo);\n" +
                        "    vec4 back = texture2D( uTexture1, vTextureCo1);\n" +
                        "    float mask = smoothstep(uLocal.x,uLocal.y,texture2D( uTexture2, vTextureCo).r);\n" +
                        "    gl_FragColor = mix(back,fore,mask);\n" +
                        "}";
            } else {
                fragment = "precision highp float;\n" +
                        "varying vec2 vTextureCo;\n" +
                        "varying vec2 vTextureCo1;\n" +
                        "//背景\n" +
                        "uniform sampler2D uTexture;\n" +
                        "//前景\n" +
                        "uniform sampler2D uTexture1;\n" +
                        "//mask\n" +
                        "uniform sampler2D uTexture2;\n" +
                        "//smooth起始值、结束值及描边权重\n" +
                        "uniform vec3 uLocal;\n" +
                        "//描边颜色\n" +
                        "uniform vec4 uColor;\n" +
                        "\n" +
                        "void main() {\n" +
                        "    vec4 fore = texture2D( uTexture,  vTextureCo);\n" +
                        "    vec4 back = texture2D( uTexture1, vTextureCo1);\n" +
                        "    float mask = smoothstep(uLocal.x,uLocal.y,texture2D( uTexture2, vTextureCo).r);\n" +
                        "    vec4 color = mix(back,fore,mask);\n" +
                        "    if(mask == 0. || mask == 1.){\n" +
                        "        gl_FragColor = color;\n" +
                        "    }else{\n" +
                        "        gl_FragColor = mix(color,uColor,uLocal.z);\n" +
                        "    }\n" +
                        "}\n";
            }
            return fragment;
        }

        @Override
        protected void onProgramCompileSuccess(int pro) {
            super.onProgramCompileSuccess(pro);
            // Each location is stored only when addKey returns a variable.
            GlVariable variable = attribs.addKey(pro, "aTextureCo1");
            if (variable != null)
                glTextureCo1 = variable.getLocation();

            uniforms.addKey(pro, "uTexture1");
            uniforms.addKey(pro, "uTexture2");

            variable = uniforms.addKey(pro, "uLocal");
            if (variable != null)
                glLocalId = variable.getLocation();

            variable = uniforms.addKey(pro, "uColor");
            if (variable != null)
                glColorId = variable.getLocation();
        }

        /**
         * Skipped when the uniform is absent or the color is not exactly four floats.
         */
        public void setBorderColor(float[] color) {
            if (glColorId != -1 && color != null && color.length == 4) {
                glUniform4fv(glColorId, 1, color, 0);
            }
        }

        public void setBorderInfo(float st, float end, float weight) {
            if (glLocalId != -1) {
                glUniform3f(glLocalId, st, end, weight);
            }
        }
    }
}
