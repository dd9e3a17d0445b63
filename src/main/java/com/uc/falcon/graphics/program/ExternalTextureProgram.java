/*
 * Draws an external OES texture and transforms its texture coordinates by uTextureMat in the
 * vertex stage. After the base registers aVertexCo, aTextureCo and uTexture, it also registers
 * uTextureMat, which is set through setUniformMatrix with that name.
 */
package com.uc.falcon.graphics.program;

public class ExternalTextureProgram extends TextureProgram {
    @Override
    protected void onProgramCompileSuccess(int programId) {
       super.onProgramCompileSuccess(programId);
        uniforms.addKey(programId,UNIFORM_TEXTURE_MATRIX);
    }

    @Override
    protected String getVertex() {
        // The 2D coordinate is widened to (s, t, 0, 1) so that the 4x4 matrix can apply to it;
        // only xy of the product is kept.
        return ("" +
            "precision highp float;\n" +
            "precision highp int;\n" +
            "\n" +
            "uniform mat4 "+UNIFORM_TEXTURE_MATRIX +";\n" +
            "\n" +
            "attribute vec4 "+ATTRIBUTE_POSITION +";\n" +
            "attribute vec2 "+ATTRIBUTE_TEXTURE +";\n" +
            "\n" +
            "varying vec2 vTextureCo;\n" +
            "\n" +
            "void main(){\n" +
            "    gl_Position = "+ATTRIBUTE_POSITION +";\n" +
            "    vTextureCo = ("+UNIFORM_TEXTURE_MATRIX+"*vec4("+ATTRIBUTE_TEXTURE +",0,1)).xy;\n" +
            "}").intern();
    }

    @Override
    protected String getFragment() {
        // samplerExternalOES needs the GL_OES_EGL_image_external directive ahead of the shader
        // code, and the bound texture must use the external OES target rather than a 2D one.
        return ("" +
                "#extension GL_OES_EGL_image_external : require\n" +
                "\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCo;\n" +
                "uniform samplerExternalOES "+ UNIFORM_TEXTURE  +";\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D( uTexture, vTextureCo);\n" +
                "}\n").intern();
    }
}
