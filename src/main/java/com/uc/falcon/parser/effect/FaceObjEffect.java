/*
 * Builds an ObjFilter from an object path, a scale and a single flag, the same filter Face3DEffect
 * builds from its model path.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.ObjFilter;

public class FaceObjEffect extends BaseEffect {
    private String objPath;
    private float scale;
    private boolean singleFlag;

    public FaceObjEffect(EngineContext context, String name) {
        super(context, name, "faceObj");
    }

    public FaceObjEffect setObjPath(String objPath) {
        this.objPath = objPath;
        return this;
    }

    public FaceObjEffect setSingleFlag(int singleFlag) {
        // Only the value 1 sets the flag; every other integer clears it.
        this.singleFlag = singleFlag == 1 ? true : false;
        return this;
    }

    public FaceObjEffect setScale(float scale) {
        this.scale = scale;
        return this;
    }

    @Override
    public IFilter build() {
        // The scale is 0 when setScale was never called.
        return new ObjFilter(context, objPath).setScale(scale).setSingleFlag(singleFlag);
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
