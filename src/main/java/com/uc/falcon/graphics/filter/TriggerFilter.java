/*
 * Abstract filter base that stores a TriggerPair for subclasses; setNodeTrigger returns the filter
 * so calls chain.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.TriggerPair;

public abstract class TriggerFilter extends AFilter {

    protected TriggerPair trigger;

    protected TriggerFilter(EngineContext context) {
        super(context);
    }

    public TriggerFilter setNodeTrigger(TriggerPair trigger) {
        this.trigger = trigger;
        return this;
    }


}
