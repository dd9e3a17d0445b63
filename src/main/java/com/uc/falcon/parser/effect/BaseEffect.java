/*
 * Common base for every effect here: it keeps the engine context for subclasses to build filters
 * with, reports a mask of 0 unless overridden, and disposes nothing by default.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.base.Disposable;
import com.uc.falcon.base.IFilterBuilder;
import com.uc.falcon.context.EngineContext;

public abstract class BaseEffect implements Disposable, IFilterBuilder {
    protected EngineContext context;
    private String name;
    private String type;

    public BaseEffect(EngineContext context, String name, String type) {
        this.context = context;
        this.name = name;
        this.type = type;
    }

    public long getMask(){
        return 0;
    }

    public abstract long getCategory();

    @Override
    public void dispose() {
    }
}
