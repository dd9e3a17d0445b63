/*
 * After the base program compiles, the table sampler and intensity uniforms are registered. The
 * fragment shader then looks each pixel up in the table, while the vertex shader stays the base
 * one.
 */
package com.uc.falcon.graphics.program;

/**
 * Colour grading through a 512x512 lookup table of 8x8 tiles (64 blue levels, red across and green
 * down each tile). uTexture is the frame, uTexture1 the table and uIntensity mixes the graded
 * colour with the original, 0 keeping the frame as it is.
 */
public class LookupProgram extends TextureProgram {

    @Override
    protected void onProgramCompileSuccess(int programId) {
        super.onProgramCompileSuccess(programId);
        // These names must match the uniform names in getFragment, or their locations will not be
        // found.
        uniforms.addKey(programId, "uTexture1");
        uniforms.addKey(programId, "uIntensity");
    }

    @Override
    protected String getFragment() {
        // Blue picks two adjacent tiles, blended by its fraction. For example, blue 0.5 gives
        // 31.5. Floor 31 is row 3, column 7; ceil 32 is row 4, column 0; the two are mixed at
        // weight 0.5. The half-texel offset and the 0.125 - 1/512 span keep samples inside a tile:
        // red 1.0 lands at 63.5/512, the centre of the tile's last texel, so neighbouring tiles do
        // not bleed in.
        return ("" +
                "precision highp float;\n" +
                "varying vec2 vTextureCo;\n" +
                "uniform sampler2D uTexture;\n" +
                "uniform sampler2D uTexture1;\n" +
                "uniform float uIntensity;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(uTexture, vTextureCo);\n" +
                "    float blue = color.b * 63.0;\n" +
                "    vec2 tile1;\n" +
                "    tile1.y = floor(floor(blue) / 8.0);\n" +
                "    tile1.x = floor(blue) - tile1.y * 8.0;\n" +
                "    vec2 tile2;\n" +
                "    tile2.y = floor(ceil(blue) / 8.0);\n" +
                "    tile2.x = ceil(blue) - tile2.y * 8.0;\n" +
                "    vec2 inTile = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n" +
                "    vec4 graded1 = texture2D(uTexture1, tile1 * 0.125 + inTile);\n" +
                "    vec4 graded2 = texture2D(uTexture1, tile2 * 0.125 + inTile);\n" +
                "    vec4 graded = mix(graded1, graded2, fract(blue));\n" +
                "    gl_FragColor = mix(color, vec4(graded.rgb, color.a), uIntensity);\n" +
                "}").intern();
    }
}
