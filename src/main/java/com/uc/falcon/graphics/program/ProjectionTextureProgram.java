/*
 * Same textured draw as TextureProgram, whose fragment stage it keeps, except that positions are
 * multiplied by uProjectionMat, which is registered after the base names. Texture coordinates pass
 * through unchanged, whereas ExternalTextureProgram transforms them by a matrix.
 */
package com.uc.falcon.graphics.program;

public class ProjectionTextureProgram extends TextureProgram {


    @Override
    protected void onProgramCompileSuccess(int programId) {
       super.onProgramCompileSuccess(programId);
        uniforms.addKey(programId,UNIFORM_PROJECTION_MATRIX);
    }

    @Override
    protected String getVertex() {
        return ("" +
            "precision highp float;\n" +
            "precision highp int;\n" +
            "\n" +
            "uniform mat4 "+UNIFORM_PROJECTION_MATRIX +";\n" +
            "\n" +
            "attribute vec4 "+ATTRIBUTE_POSITION +";\n" +
            "attribute vec2 "+ATTRIBUTE_TEXTURE +";\n" +
            "\n" +
            "varying vec2 vTextureCo;\n" +
            "\n" +
            "void main(){\n" +
            "    gl_Position = "+UNIFORM_PROJECTION_MATRIX+"*" +ATTRIBUTE_POSITION +";\n" +
            "    vTextureCo = "+ATTRIBUTE_TEXTURE +";\n" +
            "}").intern();
    }
}
