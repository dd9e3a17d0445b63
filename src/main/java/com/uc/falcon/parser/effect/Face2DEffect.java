package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.Face2DFilter;
import com.uc.falcon.graphics.filter.IFilter;

/**
 * The landmark index and offsets are passed to the filter constructor and scale is applied
 * afterwards. Face2DActionEffect overrides these setters, so in that subclass they never reach
 * these fields.
 */
public class Face2DEffect extends BaseEffect {
    private String modelPath;
    private float scale;
    private int refIndex;
    private int offsetX;
    private int offsetY;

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

    public Face2DEffect setRefIndex(int refIndex) {
        this.refIndex = refIndex;
        return this;
    }

    public Face2DEffect setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public Face2DEffect setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    /**
     * An unset index, offsets and scale reach the filter as 0, and an unset modelPath as null.
     */
    @Override
    public IFilter build() {
        return new Face2DFilter(context, modelPath, refIndex, offsetX, offsetY).setScale(scale);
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
