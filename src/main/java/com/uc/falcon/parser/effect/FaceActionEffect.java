/*
 * Builds a FaceActionFilter from a model path, a trigger and a scale, and reports the trigger's
 * action code as its mask so a scene can OR it into its own.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.TriggerPair;
import com.uc.falcon.graphics.filter.FaceActionFilter;
import com.uc.falcon.graphics.filter.IFilter;

public class FaceActionEffect extends BaseEffect {
    private String modelPath;
    private TriggerPair trigger;
    private float scale;

    public FaceActionEffect(EngineContext context, String name) {
        super(context, name, "faceAction");
    }

    public FaceActionEffect setModelPath(String modelPath) {
        this.modelPath = modelPath;
        return this;
    }

    public FaceActionEffect setTrigger(TriggerPair trigger) {
        this.trigger = trigger;
        return this;
    }

    public FaceActionEffect setScale(float scale) {
        this.scale = scale;
        return this;
    }

    @Override
    public IFilter build() {
        FaceActionFilter filter = new FaceActionFilter(context, modelPath);
        // Set after construction; a null trigger is passed on as it is.
        filter.setNodeTrigger(trigger);
        filter.setScale(scale);
        return filter;
    }

    @Override
    public long getMask() {
        // Without a trigger the effect adds no bits to a parent scene's mask.
        if (trigger == null) return 0;
        return trigger.getActionCode();
    }

    @Override
    public long getCategory() {
        return 0x01;
    }
}
