/*
 * Holds a mask image path, a point array and an index array, and at build time picks either a
 * full-face or a regular mask filter, passing both the same three values.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.FaceMaskFilter;
import com.uc.falcon.graphics.filter.FullFaceMaskFilter;
import com.uc.falcon.graphics.filter.IFilter;

public class FaceMaskEffect extends BaseEffect {
    private String maskPath;
    private float[] points;
    private short[] indices;
    /**
     * False by default, so build gives a FaceMaskFilter unless setFullMask(true) was called.
     */
    private boolean fullMask = false;

    public FaceMaskEffect(EngineContext context, String name) {
        super(context, name, "faceMask");
    }

    public FaceMaskEffect setMaskPath(String maskPath) {
        this.maskPath = maskPath;
        return this;
    }

    /**
     * The array reference is stored, so edits the caller makes before build reach the filter.
     */
    public FaceMaskEffect setPoints(float[] points) {
        this.points = points;
        return this;
    }

    public FaceMaskEffect setIndices(short[] indices) {
        this.indices = indices;
        return this;
    }

    public FaceMaskEffect setFullMask(boolean fullMask) {
        this.fullMask = fullMask;
        return this;
    }

    @Override
    public IFilter build() {
        return fullMask ? new FullFaceMaskFilter(context, maskPath, points, indices)
                : new FaceMaskFilter(context, maskPath, points, indices);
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
