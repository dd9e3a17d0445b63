/*
 * Builds a SwapFaceFilter from the engine context alone, with a fixed mask and category of 0x01;
 * it shares the faceMask type name with FaceMaskEffect.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.SwapFaceFilter;

public class SwapFaceEffect extends BaseEffect {
    private boolean enabled=false;

    public SwapFaceEffect(EngineContext context, String name) {
        super(context, name, "faceMask");
    }

    @Override
    public IFilter build() {
        return new SwapFaceFilter(context);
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
