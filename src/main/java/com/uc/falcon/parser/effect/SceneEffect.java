/*
 * A container effect that groups child effects into one FilterGroup, which can be switched by a
 * trigger and clipped to a rectangle. Each addChild recomputes the category as the OR of every
 * child's category, so any setting that changes a child's category must be made before that child
 * is added. getMask instead asks the children on every call and adds the trigger's action code.
 * build asks each child to build, tags each child filter with that child's category, and returns
 * null when there are no children.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.FilterGroup;
import com.uc.falcon.graphics.ToggleFilter;
import com.uc.falcon.graphics.TriggerPair;
import com.uc.falcon.graphics.filter.IFilter;

import java.util.ArrayList;

public class SceneEffect extends BaseEffect {
    private long startTime = 0;
    private long duration = -1;
    private TriggerPair trigger;
    private ArrayList<BaseEffect> children;
    /**
     * Set only by setParams; createFilter applies a scissor only when this is true.
     */
    private boolean hasParams = false;
    private double[] params;
    private long categoryMask;

    public SceneEffect(EngineContext context, String name) {
        super(context, name, "scene");
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTrigger(TriggerPair trigger) {
        this.trigger = trigger;
    }

    public void addChild(BaseEffect effect) {
        if (children == null) {
            children = new ArrayList<BaseEffect>();
        }
        children.add(effect);
        updateMask();
    }

    public void setParams(double x, double y, double width, double height) {
        hasParams = true;
        params = new double[]{x, y, width, height};
    }

    public BaseEffect getChild(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        if (children == null) return 0;
        return children.size();
    }

    @Override
    public long getMask() {
        long mask = 0;
        for (BaseEffect effect : children) {
            mask |= effect.getMask();
        }
        if (trigger != null) {
            mask |= trigger.getActionCode();
        }
        return mask;
    }

    @Override
    public long getCategory() {
        return categoryMask;
    }

    /**
     * Rebuilds from zero over all children, so the result does not depend on the order children
     * were added.
     */
    private void updateMask() {
        this.categoryMask = 0;
        for (BaseEffect effect:children){
            categoryMask |= effect.getCategory();
        }
    }

    @Override
    public IFilter build() {
        if (getChildCount() > 0) {
            FilterGroup filter = createFilter();
            for (BaseEffect effect : children) {
                IFilter node = effect.build();
                // A nested scene with no children builds null and is skipped here, so an empty
                // subgroup adds nothing.
                if (node == null) {
                    continue;
                }
                node.setCategory(effect.getCategory());
                filter.addFilter(node);
            }
            filter.setStartTime(startTime);
            // duration stays -1 when it was never set.
            filter.setTimeLimit(duration);
            filter.setCategory(getCategory());
            return filter;
        }
        return null;
    }

    /**
     * Called on each build, so every build gets a new group.
     */
    protected FilterGroup createFilter() {
        FilterGroup filter;
        if (trigger != null) {
            ToggleFilter toggleFilter = new ToggleFilter(context);
            filter = toggleFilter;
            toggleFilter.setToggleTrigger(trigger);
        } else {
            filter = new FilterGroup(context);
        }
        if (hasParams && params != null) {
            filter.setScissor(params[0], params[1], params[2], params[3]);
        }
        return filter;
    }
}
