/*
 * Default textured-quad program: positions pass through untouched and the fragment samples
 * uTexture at the interpolated coordinate. The three name getters decide which attribute and
 * uniform names are registered after linking, and subclasses override them together with their own
 * shader source.
 */
package com.uc.falcon.graphics.program;

public class TextureProgram extends GlProgram {
    @Override
    protected void onProgramCompileSuccess(int programId) {
        // The inline shaders use the constants directly rather than these getters, so a subclass
        // that renames them must also supply matching source; otherwise the lookups return null
        // and nothing is stored.
        attribs.addKey(programId,getVertexCoordName());
        attribs.addKey(programId,getTextureCoordName());
        uniforms.addKey(programId,getMainTextureName());
    }

    @Override
    protected String getVertex() {
        return ("" +
            "precision highp float;\n" +
            "precision highp int;\n" +
            "\n" +
            "attribute vec4 " + ATTRIBUTE_POSITION +";\n" +
            "attribute vec2 " + ATTRIBUTE_TEXTURE +";\n" +
            "\n" +
            "varying vec2 vTextureCo;\n" +
            "\n" +
            "void main(){\n" +
            "    gl_Position = "+ ATTRIBUTE_POSITION +";\n" +
            "    vTextureCo = "+ ATTRIBUTE_TEXTURE +";\n" +
            "}").intern();
    }

    @Override
    protected String getFragment() {
        return ("" +
                "precision highp float;\n" +
                "varying vec2 vTextureCo;\n" +
                "uniform sampler2D uTexture;\n" +
                "\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D( uTexture, vTextureCo);\n" +
                "}").intern();
    }

    @Override
    protected void onDispose() {

    }

    public String getVertexCoordName() {
        return ATTRIBUTE_POSITION;
    }
    public String getTextureCoordName() {
        return ATTRIBUTE_TEXTURE;
    }
    public String getMainTextureName() {
        return UNIFORM_TEXTURE;
    }
}
