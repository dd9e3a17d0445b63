/*
 * Holds a model path, a scale and a single flag and builds an ObjFilter from them, with a fixed
 * mask and category of 0x01.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.ObjFilter;

public class Face3DEffect extends BaseEffect {
    private String modelPath;
    private float scale;
    private boolean singleFlag;

    public Face3DEffect(EngineContext context, String name) {
        super(context, name, "face3D");
    }

    public Face3DEffect setModelPath(String modelPath) {
        this.modelPath = modelPath;
        return this;
    }

    public Face3DEffect setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public Face3DEffect setSingleFlag(int singleFlag) {
        // Only 1 gives true; 0, 2 or any other value gives false.
        this.singleFlag = singleFlag == 1 ? true : false;
        return this;
    }

    @Override
    public IFilter build() {
        // An unset scale reaches the filter as 0 and an unset path as null.
        return new ObjFilter(context, modelPath).setScale(scale).setSingleFlag(singleFlag);
    }

    @Override
    public long getMask() {
        return 0x01;
    }

    @Override
    public long getCategory() {
        return 0x01;
    }
}
