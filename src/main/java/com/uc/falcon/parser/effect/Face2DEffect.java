package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.Face2DFilter;
import com.uc.falcon.graphics.filter.IFilter;

/**
 * Counts are passed to the filter constructor and scale is applied afterwards. Face2DActionEffect
 * overrides these setters, so in that subclass they never reach these fields.
 */
public class Face2DEffect extends BaseEffect {
    private String modelPath;
    private float scale;
    private int pointCount;
    private int rowCount;
    private int colCount;

    public Face2DEffect(EngineContext context, String name) {
        super(context, name, "face2D");
    }

    public Face2DEffect setModelPath(String modelPath) {
        this.modelPath = modelPath;
        return this;
    }

    public Face2DEffect setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public Face2DEffect setPointCount(int pointCount) {
        this.pointCount = pointCount;
        return this;
    }

    public Face2DEffect setRowCount(int rowCount) {
        this.rowCount = rowCount;
        return this;
    }

    public Face2DEffect setColCount(int colCount) {
        this.colCount = colCount;
        return this;
    }

    /**
     * Unset counts and scale reach the filter as 0, and an unset modelPath as null.
     */
    @Override
    public IFilter build() {
        return new Face2DFilter(context, modelPath, pointCount, rowCount, colCount).setScale(scale);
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
