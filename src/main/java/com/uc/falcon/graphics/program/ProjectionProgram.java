/*
 * Draws untextured geometry transformed by uProjectionMat and fills it with fully transparent
 * black (0, 0, 0, 0). It registers only aVertexCo and uProjectionMat, so lookups of uTexture or
 * aTextureCo return -1 and their setters do nothing. onDispose has nothing extra to release.
 */
package com.uc.falcon.graphics.program;

public class ProjectionProgram extends GlProgram{
    @Override
    protected void onProgramCompileSuccess(int programId) {
       attribs.addKey(programId,ATTRIBUTE_POSITION);
       uniforms.addKey(programId,UNIFORM_PROJECTION_MATRIX);
    }

    @Override
    protected String getVertex() {
        // The product is the matrix times the position, so vertices are given in the space that
        // the projection maps from.
        return ("" +
            "precision highp float;\n" +
            "precision highp int;\n" +
            "\n" +
            "uniform mat4 "+UNIFORM_PROJECTION_MATRIX +";\n" +
            "\n" +
            "attribute vec4 "+ATTRIBUTE_POSITION +";\n" +
            "\n" +
            "void main(){\n" +
            "    gl_Position = "+UNIFORM_PROJECTION_MATRIX+"*" +ATTRIBUTE_POSITION +";\n" +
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
                "    gl_FragColor = vec4(0.0,0.0,0.0,0.0);\n" +
                "}"
                ).intern();
    }

    @Override
    protected void onDispose() {

    }
}
