package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.SegmentFilter;

/**
 * Builds a SegmentFilter from a path, an origin, a segment count, and a point array with its
 * width.
 */
public class SegmentEffect extends BaseEffect {
    private float width;
    private int segmentCount;
    private String path;
    private float originX;
    private float originY;
    private float[] points;

    public SegmentEffect(EngineContext engineContext, String groupName) {
        super(engineContext, groupName, "segment");
    }

    public SegmentEffect setPath(String path) {
        this.path = path;
        return this;
    }

    public SegmentEffect setPoints(float width, float[] points) {
        this.width = width;
        // The array is kept by reference. Changes the caller makes before build reach the filter.
        this.points = points;
        return this;
    }

    public SegmentEffect setOrigin(float x, float y) {
        this.originX = x;
        this.originY = y;
        return this;
    }

    public SegmentEffect setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
        return this;
    }

    @Override
    public IFilter build() {
        return new SegmentFilter(context, path, segmentCount, originX, originY, points, width);
    }

    @Override
    public long getMask() {
        // This fixed mask of 4096 (0x1000) is the same for every segment effect.
        return 4096L;
    }

    @Override
    public long getCategory() {
        return 1L;
    }
}
