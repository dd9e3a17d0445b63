/*
 * Overrides only the vertex shader, so the fragment shader and uniforms come from TextureProgram.
 */
package com.uc.falcon.graphics.program;

/**
 * Draws a face mesh whose positions and texture coordinates are both landmarks in clip space
 * (-1..1), as the detector gives them. The texture coordinates are mapped to 0..1 here, so the
 * frame is sampled where the other face lies.
 */
public class FaceSwapProgram extends TextureProgram {

    @Override
    protected String getVertex() {
        // Clip-space landmarks are remapped to texture space. For example x = -1 gives 0, x = 0
        // gives 0.5 and x = 1 gives 1.
        return ("" +
                "precision highp float;\n" +
                "precision highp int;\n" +
                "\n" +
                "attribute vec4 " + ATTRIBUTE_POSITION + ";\n" +
                "attribute vec2 " + ATTRIBUTE_TEXTURE + ";\n" +
                "\n" +
                "varying vec2 vTextureCo;\n" +
                "\n" +
                "void main(){\n" +
                "    gl_Position = " + ATTRIBUTE_POSITION + ";\n" +
                "    vTextureCo = " + ATTRIBUTE_TEXTURE + " * 0.5 + 0.5;\n" +
                "}").intern();
    }
}
