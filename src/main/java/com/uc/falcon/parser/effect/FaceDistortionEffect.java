/*
 * Collects a list of DistortionParam entries and a loop duration and hands both to a
 * FaceDistortionFilter at build time.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.base.TypeCode;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.FaceDistortionFilter;
import com.uc.falcon.graphics.filter.IFilter;

import java.util.ArrayList;

/**
 * Reports category 0x40000 rather than 0x01, which is the bit ActionSceneEffect.hasFaceDistortion tests.
 * The loop duration defaults to 0.
 */
public class FaceDistortionEffect extends BaseEffect {
    /**
     * The setter stores the list reference itself, so changes the caller makes to the list before
     * build reach the filter.
     */
    private ArrayList<DistortionParam> points;
    float loopDuration=0;

    public FaceDistortionEffect(EngineContext context, String name) {
        super(context, name, "Distortion");
    }

    public FaceDistortionEffect setPoints(ArrayList<DistortionParam> points) {
        this.points = points;
        return this;
    }

    public FaceDistortionEffect setLoopDuration(float loopDuration){
        this.loopDuration=loopDuration;
        return this;
    }

    @Override
    public IFilter build() {
        // A points list that was never set reaches the filter as null.
        return new FaceDistortionFilter(context, points,loopDuration);
    }

    @Override
    public long getMask() {
        return 0x01;
    }

    @Override
    public long getCategory() {
        return TypeCode.TYPE_FACE_DISTORTION;
    }
}
