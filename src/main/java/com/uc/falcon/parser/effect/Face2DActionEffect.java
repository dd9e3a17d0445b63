/*
 * A 2D face effect bound to an action trigger. Its own fields shadow the parent's, and the
 * overridden setters send every parent-typed call into them, so code holding it as a Face2DEffect
 * still configures what build passes to Face2DActionFilter. Its mask is the trigger's action code,
 * or 0 with no trigger, in place of the parent's fixed 0x01.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.TriggerPair;
import com.uc.falcon.graphics.filter.Face2DActionFilter;
import com.uc.falcon.graphics.filter.IFilter;

/**
 * build uses only this class's fields, so the inherited model path, scale, index and offsets stay
 * unset. The category 0x01 is inherited.
 */
public class Face2DActionEffect extends Face2DEffect {
    private String actionPath;
    private float scale;
    private int refIndex;
    private int offsetX;
    private int offsetY;
    /**
     * May stay null; getMask then returns 0 and build passes null to setNodeTrigger.
     */
    private TriggerPair trigger;

    // the inherited setters are redirected to this class's own fields
    @Override
    public Face2DEffect setScale(float scale) {
        return applyScale(scale);
    }

    @Override
    public Face2DEffect setRefIndex(int refIndex) {
        return applyRefIndex(refIndex);
    }

    @Override
    public Face2DEffect setModelPath(String modelPath) {
        // The parent's model path becomes the action path here.
        return setActionPath(modelPath);
    }

    @Override
    public Face2DEffect setOffsetX(int offsetX) {
        return applyOffsetX(offsetX);
    }

    @Override
    public Face2DEffect setOffsetY(int offsetY) {
        return applyOffsetY(offsetY);
    }

    public Face2DActionEffect(EngineContext context, String name) {
        super(context, name);
    }

    public Face2DActionEffect setTrigger(TriggerPair trigger) {
        this.trigger = trigger;
        return this;
    }

    public Face2DActionEffect setActionPath(String actionPath) {
        this.actionPath = actionPath;
        return this;
    }

    public Face2DActionEffect applyScale(float scale) {
        this.scale = scale;
        return this;
    }

    public Face2DActionEffect applyRefIndex(int refIndex) {
        this.refIndex = refIndex;
        return this;
    }

    public Face2DActionEffect applyOffsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public Face2DActionEffect applyOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    @Override
    public long getMask() {
        if (trigger == null) {
            return 0;
        }
        return trigger.getActionCode();
    }

    @Override
    public IFilter build() {
        // An unset scale, index or offset reaches the filter as 0, and an unset action path as
        // null.
        return new Face2DActionFilter(context, actionPath, refIndex, offsetX, offsetY).setScale(scale).setNodeTrigger(trigger);
    }
}
