/*
 * Builds a LookupFilter from a lookup-table path and a strength that starts at 0.5.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.LookupFilter;

public class LookupEffect extends BaseEffect {
    private String lutPath;
    private float strength = 0.5f;

    public LookupEffect(EngineContext context, String name) {
        super(context, name, "lookup");
    }

    public LookupEffect setLutPath(String lutPath) {
        this.lutPath = lutPath;
        return this;
    }

    public LookupEffect setStrength(float strength) {
        this.strength = strength;
        return this;
    }

    @Override
    public IFilter build() {
        return new LookupFilter(context, lutPath, strength);
    }

    /**
     * getMask is not overridden, so the mask is BaseEffect's 0 and only the category 0x01 is
     * reported.
     */
    @Override
    public long getCategory() {
        return 0x01;
    }
}
