/*
 * Three beauty-filter shader programs built on TextureProgram, each loading its GLSL source from
 * asset paths through Falcon.load instead of using the inline defaults. Each overrides the name
 * getters to position, inputTextureCoordinate and sTexture, so the base onProgramCompileSuccess
 * registers those names, and each override then adds its own extra uniforms after calling super.
 * The classes are inner, non-static classes, so creating one needs an enclosing BeautyPrograms
 * instance, as in beauty.new MixProgram().
 */
package com.uc.falcon.graphics.program;

import com.uc.falcon.Falcon;

public class BeautyPrograms {
    /**
     * Blends textures using mix.vert and mix.frag; besides sTexture it looks up sTexture1 and
     * filterOpacity, and a name the linked shader lacks is not stored, so its setters then do
     * nothing.
     */
    public class MixProgram extends TextureProgram {
        @Override
        protected void onProgramCompileSuccess(int programId) {
            super.onProgramCompileSuccess(programId);
            uniforms.addKey(programId,"sTexture1");
            uniforms.addKey(programId,"filterOpacity");
        }

        @Override
        protected String getVertex() {
            return Falcon.load("assets://glsl/beauty/mix.vert",String.class);
        }

        @Override
        protected String getFragment() {
            return Falcon.load("assets://glsl/beauty/mix.frag",String.class);
        }

        @Override
        public String getMainTextureName() {
            return "sTexture";
        }

        @Override
        public String getTextureCoordName() {
            return "inputTextureCoordinate";
        }
        @Override
        public String getVertexCoordName () {
            return "position";
        }
    }
    public class GaussianProgram extends TextureProgram {
        private String vertexPath;
        private String fragmentPath;
        /**
         * A type of 1 selects the big gaussian shader pair; every other value, including 0 and
         * negatives, selects the small pair. The paths are fixed here and read only when compile
         * asks for the source.
         */
        public GaussianProgram(int type) {
            if(type == 1) {
                this.vertexPath = "assets://glsl/beauty/gaussian_big.vert";
                this.fragmentPath = "assets://glsl/beauty/gaussian_big.frag";
            } else {
                this.vertexPath = "assets://glsl/beauty/gaussian_small.vert";
                this.fragmentPath = "assets://glsl/beauty/gaussian_small.frag";
            }
        }

        @Override
        protected void onProgramCompileSuccess(int programId) {
            super.onProgramCompileSuccess(programId);
            uniforms.addKey(programId,"texelWidthOffset");
            uniforms.addKey(programId,"texelHeightOffset");
            uniforms.addKey(programId,"distanceNormalizationFactor");
        }

        @Override
        protected String getVertex() {
            return Falcon.load(vertexPath,String.class);
        }

        @Override
        protected String getFragment() {
            return Falcon.load(fragmentPath,String.class);
        }

        @Override
        public String getMainTextureName() {
            return "sTexture";
        }

        @Override
        public String getTextureCoordName() {
            return "inputTextureCoordinate";
        }
        @Override
        public String getVertexCoordName () {
            return "position";
        }
    }
    /**
     * Shares mix.vert with MixProgram but uses lookup.frag. Adding sTexture again after super maps
     * to the same location, so the SparseArray entry is replaced rather than duplicated.
     */
    public class LookupProgram extends TextureProgram {
        @Override
        protected void onProgramCompileSuccess(int programId) {
            super.onProgramCompileSuccess(programId);
            uniforms.addKey(programId,"sTexture");
            uniforms.addKey(programId,"sTexture1");
            uniforms.addKey(programId,"sTexture2");
            uniforms.addKey(programId,"brightness");
            uniforms.addKey(programId,"vivid");
        }

        @Override
        protected String getVertex() {
            return Falcon.load("assets://glsl/beauty/mix.vert",String.class);
        }

        @Override
        protected String getFragment() {
            return Falcon.load("assets://glsl/beauty/lookup.frag",String.class);
        }
        @Override
        public String getMainTextureName() {
            return "sTexture";
        }

        @Override
        public String getTextureCoordName() {
            return "inputTextureCoordinate";
        }
        @Override
        public String getVertexCoordName () {
            return "position";
        }
    }
}
