/*
 * Builds an AreaFilter from the engine context alone and reports a fixed mask of 0x100000, the
 * same bit ParticleEffect sets for hand anchoring, with category 0x01.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.AreaFilter;
import com.uc.falcon.graphics.filter.IFilter;

public class AreaEffect extends BaseEffect {
    public AreaEffect(EngineContext context, String name) {
        super(context, name, "facePoint");
    }

    @Override
    public IFilter build() {
        return new AreaFilter(context);

    }

    @Override
    public long getMask() {
        return 0x100000;
    }

    @Override
    public long getCategory() {
        return 0x01;
    }
}
