/*
 * Samples an external OES frame packed side by side, taking RGB from the left half and alpha from
 * the red channel of the matching texel in the right half.
 */
package com.uc.falcon.graphics.program;

public class ExternalAlphaProgram extends ExternalTextureProgram {
    @Override
    protected String getFragment() {
        // For vTextureCo.x = 0.4, the color is sampled at x = 0.2 and the alpha at 0.2 + 0.5 =
        // 0.7.
        return  ("" +
                "#extension GL_OES_EGL_image_external : require\n" +
                "\n" +
                "precision mediump float;\n" +
                "varying vec2 vTextureCo;\n" +
                "uniform samplerExternalOES uTexture;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 point=vec2(vTextureCo.x/2.0,vTextureCo.y);\n" +
                "    vec4 color = texture2D( uTexture, point);\n" +
                "    color.a=texture2D( uTexture, point+vec2(0.5,0.0)).r;\n" +
                "    gl_FragColor=color;\n" +
                "}").intern();
    }
}
