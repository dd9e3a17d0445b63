/*
 * Builds a DirectionFilter from the engine context alone; it takes no settings and reports a fixed
 * mask and category of 0x01.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.DirectionFilter;
import com.uc.falcon.graphics.filter.IFilter;

public class FaceDirectionEffect extends BaseEffect {
    public FaceDirectionEffect(EngineContext context, String name) {
        super(context, name, "facedirection");
    }

    @Override
    public IFilter build() {
        return new DirectionFilter(context);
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
