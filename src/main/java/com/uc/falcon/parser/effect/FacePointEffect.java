/*
 * Builds a FacePointFilter from the engine context alone; it has no settings, reports a fixed mask
 * and category of 0x01, and shares its type name with AreaEffect.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.FacePointFilter;
import com.uc.falcon.graphics.filter.IFilter;

public class FacePointEffect extends BaseEffect {
    public FacePointEffect(EngineContext context, String name) {
        super(context, name, "facePoint");
    }

    @Override
    public IFilter build() {
        return new FacePointFilter(context);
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
