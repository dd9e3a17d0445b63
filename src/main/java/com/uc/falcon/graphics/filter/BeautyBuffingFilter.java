/*
 * Applies a skin-smoothing and color pass to the frame held in the shared FBO, using three inner
 * filters that all read the outer beautyParam field. glProcess refreshes beautyParam from the
 * engine state each frame, and it must do so before calling the inner filters, because they read
 * that field directly. The Gaussian filter blurs the current frame into its own smaller
 * double-buffered FBO. The mix filter then blends the original with that blur into the shared FBO,
 * using buff as opacity, and the lookup filter redraws the result with a lookup image and the
 * vivid and brightness settings. The inner filters are built and compiled lazily on the first
 * frame, and the Gaussian one is rebuilt whenever the FBO size changes.
 */
package com.uc.falcon.graphics.filter;

import android.opengl.GLES20;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.core.GlUtils;
import com.uc.falcon.graphics.core.Model;
import com.uc.falcon.graphics.program.BeautyPrograms;
import com.uc.falcon.graphics.program.GlProgram;
import com.uc.falcon.graphics.texture.ITexture;
import com.uc.falcon.mesh.VertexAttribute;
import com.uc.falcon.parser.effect.BeautyParam;

public class BeautyBuffingFilter extends AFilter{
    private GaussFilter gaussFilter;
    private LookupFilter lookupFilter;
    private MixFilter mixFilter;


    private boolean enable = true;
    /**
     * Size of the FBO the Gaussian filter was built for. Both start at 0, so the first frame
     * always builds it.
     */
    private int height;
    private int width;
    private BeautyParam beautyParam;
    /**
     * Creates the inner programs, which the inner classes construct as inner instances of this
     * object.
     */
    private BeautyPrograms beautyProgram = new BeautyPrograms();

    public BeautyBuffingFilter(EngineContext mContext) {
        super(mContext);
    }

    @Override
    public void onEvent(FalconEvent event) {

    }

    @Override
    public void glProcess(FBO fbo,int inputWidth,int inputHeight,int textureId) {
        // Read again on every frame and kept in the field, since the inner filters' glProcess and
        // glProcessToCachedFbo read beautyParam from the outer instance rather than taking it as
        // an argument.
        beautyParam = context.getState().getBeautyParam();
        if (!beautyParam.enableBeauty){
            return;
        }

        GlUtils.checkGlError("try start beauty");

        if (width != fbo.getWidth() || fbo.getHeight() != height|| gaussFilter == null){

            // The old filter is disposed first, so its program and cache FBO are released before
            // the replacement is built.
            if (gaussFilter != null){
                gaussFilter.dispose();
                gaussFilter = null;
            }
            // Small frames get step 0 and a larger divide: a 540-wide FBO is blurred at 540/4 =
            // 135 pixels wide, while a 1080-wide one uses step 1 and is blurred at 1080/2 = 540.
            if (fbo.getWidth() <= 540){
                gaussFilter = new GaussFilter(context,0).setParam(4.746f,4.0f);
            }else{
                gaussFilter = new GaussFilter(context,1).setParam(2.746f,2.0f);
            }


            height  = fbo.getHeight();
            width = fbo.getWidth();
            // The size is recorded before compiling, so a failed compile is not retried until the
            // FBO size changes.
            gaussFilter.glInit();
        }
        if (mixFilter == null){
            mixFilter = new MixFilter(context);
            mixFilter.glInit();
        }

        if (lookupFilter == null){
            lookupFilter = new LookupFilter(context);
            lookupFilter.glInit();
        }


        // The chain runs only when all three programs report a positive id. Otherwise the frame is
        // left as it arrived, and glGetError reads and clears one pending GL error.
        if(gaussFilter.program.programId > 0 && mixFilter.program.programId > 0&& lookupFilter.program.programId > 0) {
            // The cache texture is taken before the swap, so the blur and the mix read the
            // incoming frame while the mix draws into the FBO after swapping.
            int cacheTexture = fbo.getCacheTextureId();
            fbo.swap();
            // Returns the original texture when buff or blurCount is 0, in which case the mix
            // blends the frame with itself.
            int gaussTexture = gaussFilter.glProcessToCachedFbo(width,height,cacheTexture);
            mixFilter.setParam(gaussTexture).glProcess(fbo,width,height,cacheTexture);
            cacheTexture = fbo.getCacheTextureId();
            // The lookup filter ignores this texture argument and reads the FBO's cache texture
            // itself. gaussTexture becomes its second input.
            lookupFilter.setParam(gaussTexture).glProcess(fbo,fbo.getWidth(),fbo.getHeight(),cacheTexture);

        }else {
            GLES20.glGetError();
        }
    }

    @Override
    public int glInit() {
        return 0;
    }

    @Override
    public void dispose() {
        // Each inner filter is disposed and nulled, so the next glProcess rebuilds all three.
        if (gaussFilter != null){
            gaussFilter.dispose();
            gaussFilter = null;
        }

        if (mixFilter != null){
            mixFilter.dispose();
            mixFilter = null;
        }

        if (lookupFilter != null){
            lookupFilter.dispose();
            lookupFilter = null;
        }
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Blurs an input texture into its own FBO, scaled down by divide, in one or two passes
     * depending on blurCount.
     */
    private class GaussFilter extends AFilter{
        private int width;
        private int height;
        private GlProgram program;
        private Model data;
        private FBO cacheFbo;
        /**
         * distance is sent as the distanceNormalizationFactor uniform, and divide is the downscale
         * factor for cacheFbo.
         */
        private float distance;
        private float divide;

        /**
         * withStep is handed to the Gaussian program. The model has a two-component position and
         * texture coordinate per vertex.
         */
        protected GaussFilter(EngineContext context,int withStep) {
            super(context);
            program = beautyProgram.new GaussianProgram(withStep);

            VertexAttribute[] attributes = new VertexAttribute[2];
            attributes[0]=(new VertexAttribute("position", 2));
            attributes[1]=(new VertexAttribute("inputTextureCoordinate", 2));
            data = new Model.Builder().setAttributes(attributes).build();
        }

        @Override
        public int glInit() {
            program.compile();
            return 0;
        }

        @Override
        public void onEvent(FalconEvent event) {

        }

        public GaussFilter setParam(float distance,float divide){
            this.distance = distance;
            this.divide = divide;
            return this;
        }

        @Override
        public void glProcess(FBO fbo, int inputWidth, int inputHeight, int textureId) {

        }

        private void createCachedFbo(int inputWidth,int inputHeight){
            // Uses truncating division: 720 / 2.0 gives 360 and 1000 / 3.0 gives 333. The FBO is
            // replaced only when the result differs from the stored size.
            int newWidth = (int) (inputWidth / divide);
            int newHeight = (int) (inputHeight / divide);
            if (width != newWidth || height != newHeight || cacheFbo == null){
                width = newWidth;
                height = newHeight;

                if (cacheFbo != null){
                    cacheFbo.dispose();
                }
                cacheFbo = new DoubleCacheFBO(context,newWidth,newHeight);
            }
        }

        public int glProcessToCachedFbo(int inputWidth, int inputHeight, int textureId) {
            // Either setting at 0 skips blurring and hands back the input texture unchanged.
            if (beautyParam.buff ==0){
                return textureId;
            }
            if (beautyParam.blurCount ==0){
                return textureId;
            }

            createCachedFbo(inputWidth,inputHeight);


            int cacheTexture = textureId;
            // First pass: samples the input with only the width offset set, drawing into cacheFbo.
            cacheFbo.bind();

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glClearColor(0,0,0,1);

            program.use();
            program.setUniform1f("texelWidthOffset",0.0084639f);
            program.setUniform1f("distanceNormalizationFactor",this.distance);
            program.setUniform1f("texelHeightOffset",0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cacheTexture);
            program.setUniform1i("sTexture",0);

            data.bindAttributes(program);
            data.draw(program);
            data.unbindAttributes(program);


            // The pass result is taken as cacheFbo's cache texture, which the second pass or the
            // caller then samples.
            cacheTexture = cacheFbo.getCacheTextureId();
            cacheFbo.unBind();


            // A second pass runs only when blurCount exceeds 1, and any larger count still gives
            // exactly two passes. cacheFbo is swapped before binding, so this pass draws while the
            // first pass's texture is bound as input.
            if (beautyParam.blurCount>1){
                cacheFbo.swap();
                cacheFbo.bind();
                // Same program as the first pass, but now only the height offset is set, so the
                // two passes cover the two axes in turn.
                program.setUniform1f("texelHeightOffset",0.004761f);
                program.setUniform1f("texelWidthOffset",0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, cacheTexture);
                program.setUniform1i("sTexture",0);

                data.bindAttributes(program);
                data.draw(program);
                data.unbindAttributes(program);

                cacheTexture = cacheFbo.getCacheTextureId();
                cacheFbo.unBind();
            }


            return cacheTexture;
        }

        @Override
        public void dispose() {
            // Releases the scaled FBO and the program. A disposed GaussFilter is replaced by the
            // outer class rather than reused.
            if (cacheFbo != null){
                cacheFbo.dispose();
                cacheFbo = null;
            }


            if (program != null){
                program.dispose();
                program = null;
            }
        }
    }


    /**
     * Draws the input on unit 0 and a second texture on unit 1 into the given FBO, with buff as
     * the filterOpacity uniform.
     */
    private class MixFilter extends AFilter{
        private int mixTexture;
        private GlProgram program;
        private Model data;


        protected MixFilter(EngineContext context) {
            super(context);

            program = beautyProgram.new MixProgram();

            VertexAttribute[] attributes = new VertexAttribute[2];
            attributes[0]=(new VertexAttribute("position", 2));
            attributes[1]=(new VertexAttribute("inputTextureCoordinate", 2));
            data = new Model.Builder().setAttributes(attributes).build();
        }

        @Override
        public int glInit() {
            program.compile();
            return 0;
        }

        @Override
        public void onEvent(FalconEvent event) {

        }


        /**
         * Must be called before glProcess. The id is kept until the next call.
         */
        public MixFilter setParam(int mixTexture){
            this.mixTexture = mixTexture;
            return this;
        }


        @Override
        public void glProcess(FBO fbo, int inputWidth, int inputHeight, int textureId) {
            program.use();
            // The FBO is bound without a swap, so the caller must already have swapped it when
            // textureId is the FBO's own cache texture.
            fbo.bind();

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            program.setUniform1i("sTexture",0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mixTexture);
            program.setUniform1i("sTexture1",1);
            program.setUniform1f("filterOpacity",beautyParam.buff);

            data.bindAttributes(program);
            data.draw(program);
            data.unbindAttributes(program);

            fbo.unBind();
        }

        @Override
        public void dispose() {
            program.dispose();
            program = null;
        }
    }

    /**
     * Redraws the shared FBO's cache texture with the blurred texture and a lookup image bound,
     * taking vivid and brightness from beautyParam.
     */
    private class LookupFilter extends AFilter{
        private ITexture texture2;
        private int texture1;
        private GlProgram program;
        private Model data;
        public static final String LookupBitmapPath = "assets://lookup/vivid.bmp";

        protected LookupFilter(EngineContext context) {
            super(context);

            program = beautyProgram.new LookupProgram();

            VertexAttribute[] attributes = new VertexAttribute[2];
            attributes[0]=(new VertexAttribute("position", 2));
            attributes[1]=(new VertexAttribute("inputTextureCoordinate", 2));
            data = new Model.Builder().setAttributes(attributes).build();
        }

        @Override
        public int glInit() {
            // The lookup image is loaded through the texture manager once, when the filter is
            // initialized.
            texture2 = context.getTextureManager().addTexture(LookupBitmapPath);

            program.compile();
            return 0;
        }

        @Override
        public void onEvent(FalconEvent event) {

        }

        public LookupFilter setParam(int texture1){
            this.texture1 = texture1;
            return this;
        }

        @Override
        public void glProcess(FBO fbo, int inputWidth, int inputHeight, int textureId) {
            // With lookup turned off, nothing is drawn and the FBO keeps the mix result.
            if (!beautyParam.enableLookup)return;
            program.use();
            // The argument is replaced by the FBO's own cache texture, so the caller's textureId
            // has no effect.
            textureId = fbo.getCacheTextureId();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            program.setUniform1i("sTexture",0);
            // Draws only when a second texture id was set and the lookup image loaded. Otherwise
            // unit 0 is bound but the FBO is left as it is.
            if (texture1 != 0 && texture2 != null){
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture1);
                program.setUniform1i("sTexture1",1);
                texture2.bind(2);
                program.setUniform1i("sTexture2",2);
                program.setUniform1f("vivid",beautyParam.vivid);
                program.setUniform1f("brightness",beautyParam.bright);



                // Swapped before binding, so the draw writes to the buffer other than the one
                // bound to unit 0.
                fbo.swap();
                fbo.bind();
                data.bindAttributes(program);
                data.draw(program);
                data.unbindAttributes(program);
                fbo.unBind();
            }
        }

        @Override
        public void dispose() {
            program.dispose();
            program = null;
        }
    }

}
