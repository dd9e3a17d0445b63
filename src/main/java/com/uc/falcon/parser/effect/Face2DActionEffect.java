package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.TriggerPair;
import com.uc.falcon.graphics.filter.Face2DActionFilter;
import com.uc.falcon.graphics.filter.IFilter;

/**
 * build uses only this class's fields, so the inherited model path, scale and counts stay unset.
 * The category 0x01 is inherited.
 */
public class Face2DActionEffect extends Face2DEffect {
    private String actionPath;
    private float scale2;
    private int pointCount2;
    private int rowCount2;
    private int colCount2;
    private TriggerPair trigger;

    // the inherited setters are redirected to this class's own fields
    @Override
    public Face2DEffect setScale(float scale) {
        return applyScale(scale);
    }

    @Override
    public Face2DEffect setPointCount(int pointCount) {
        return applyPointCount(pointCount);
    }

    /**
     * The model path given here becomes the action path.
     */
    @Override
    public Face2DEffect setModelPath(String modelPath) {
        return setActionPath(modelPath);
    }

    @Override
    public Face2DEffect setRowCount(int rowCount) {
        return applyRowCount(rowCount);
    }

    @Override
    public Face2DEffect setColCount(int colCount) {
        return applyColCount(colCount);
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

    public Face2DActionEffect applyScale(float scale2) {
        this.scale2 = scale2;
        return this;
    }

    public Face2DActionEffect applyPointCount(int pointCount2) {
        this.pointCount2 = pointCount2;
        return this;
    }

    public Face2DActionEffect applyRowCount(int rowCount2) {
        this.rowCount2 = rowCount2;
        return this;
    }

    public Face2DActionEffect applyColCount(int colCount2) {
        this.colCount2 = colCount2;
        return this;
    }

    /**
     * Unlike the base class's fixed 0x01, the mask is 0 when there is no trigger.
     */
    @Override
    public long getMask() {
        if (trigger == null) {
            return 0;
        }
        return trigger.getActionCode();
    }

    @Override
    public IFilter build() {
        return new Face2DActionFilter(context, actionPath, pointCount2, rowCount2, colCount2).setScale(scale2).setNodeTrigger(trigger);
    }
}
