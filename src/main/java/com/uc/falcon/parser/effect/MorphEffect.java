/*
 * Builds a FaceMagicExFilter set up from FaceShapeParams instead of a point list, and reports the
 * face-distortion category, so a scene holding it answers true to
 * ActionSceneEffect.hasFaceDistortion.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.base.TypeCode;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.FaceMagicExFilter;
import com.uc.falcon.graphics.filter.IFilter;

public class MorphEffect extends BaseEffect {
    private FaceShapeParams morphBean;

    public MorphEffect(EngineContext context, String name) {
        super(context, name, "morph");
    }

    public MorphEffect setMorphBean(FaceShapeParams morphBean) {
        this.morphBean = morphBean;
        return this;
    }

    @Override
    public IFilter build() {
        // If setMorphBean was never called, null is passed on.
        return new FaceMagicExFilter(context).setMorphBean(morphBean);
    }

    @Override
    public long getMask() {
        return 0x01;
    }

    @Override
    public long getCategory() {
        return TypeCode.TYPE_FACE_DISTORTION;
    }
}
