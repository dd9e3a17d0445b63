/*
 * Base for filters that keeps the engine context for subclasses along with a name and a category;
 * setName returns the filter so calls can be chained.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.context.EngineContext;

public abstract class AFilter implements IFilter {
    protected EngineContext context;
    private String name;
    protected long category;

    protected AFilter(EngineContext context) {
        this.context = context;
    }

    public AFilter setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    @Override
    public void setCategory(long category) {
        this.category = category;
    }

    @Override
    public long getCategory() {
        return category;
    }
}
