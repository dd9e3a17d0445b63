/*
 * Builds a FaceMagicExFilter from a model path and a list of DistortionPoint entries, with a fixed
 * mask and category of 0x01.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.FaceMagicExFilter;
import com.uc.falcon.graphics.filter.IFilter;

import java.util.ArrayList;

public class FaceMagicExEffect extends BaseEffect {
    private String modelPath;
    /**
     * Stored by reference; DistortionPoint does no checking, so its values reach the filter as
     * given.
     */
    private ArrayList<DistortionPoint> points;

    public FaceMagicExEffect(EngineContext context, String name) {
        super(context, name, "Distortion");
    }

    public FaceMagicExEffect setModelPath(String modelPath) {
        this.modelPath = modelPath;
        return this;
    }

    public FaceMagicExEffect setPoints(ArrayList<DistortionPoint> points) {
        this.points = points;
        return this;
    }

    @Override
    public IFilter build() {
        // Either value is null here if its setter was never called.
        return new FaceMagicExFilter(context, modelPath, points);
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
