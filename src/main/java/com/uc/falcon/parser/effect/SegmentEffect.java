/*
 * Holds the settings for a segmentation effect and passes them all to a new SegmentFilter in
 * build. It reports Action.CODE_SEGMENT as its detection mask and 1 as its category.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.detector.air.Action;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.filter.SegmentFilter;

/**
 * Builds a SegmentFilter from a path, the mask's smooth range, a scale type, and a border colour
 * with its weight.
 */
public class SegmentEffect extends BaseEffect {
    private float borderWeight;
    private int scaleType;
    private String path;
    private float smoothStart;
    private float smoothEnd;
    /**
     * setBorder stores the caller's array reference, so later changes to that array show up in
     * filters built afterwards.
     */
    private float[] borderColor;

    public SegmentEffect(EngineContext engineContext, String groupName) {
        super(engineContext, groupName, "segment");
    }

    public SegmentEffect setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * Weight and colour are set together, so a border always comes with both values. Without this
     * call the weight stays 0 and the colour null.
     */
    public SegmentEffect setBorder(float borderWeight, float[] borderColor) {
        this.borderWeight = borderWeight;
        this.borderColor = borderColor;
        return this;
    }

    /**
     * Both ends of the smooth range are stored as given; nothing here checks that start is below
     * end.
     */
    public SegmentEffect setSmooth(float smoothStart, float smoothEnd) {
        this.smoothStart = smoothStart;
        this.smoothEnd = smoothEnd;
        return this;
    }

    public SegmentEffect setScaleType(int scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    @Override
    public IFilter build() {
        // Fields whose setter was never called arrive as 0 or null.
        return new SegmentFilter(context, path, scaleType, smoothStart, smoothEnd, borderColor, borderWeight);
    }

    @Override
    public long getMask() {
        return Action.CODE_SEGMENT;
    }

    @Override
    public long getCategory() {
        return 1L;
    }
}
