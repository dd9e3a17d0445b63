/*
 * Builds the Face2DFilter itself and hands it to FaceActionFilter, keeping a reference so setScale
 * can reach the sticker.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.context.EngineContext;

/**
 * The filter of a "face2DAction" element: a Face2DFilter shown between its start and stop
 * triggers.
 */
public class Face2DActionFilter extends FaceActionFilter {

    private Face2DFilter sticker;

    public Face2DActionFilter(EngineContext context, String path, int pointIndex, int offsetX, int offsetY) {
        this(context, new Face2DFilter(context, path, pointIndex, offsetX, offsetY));
    }

    private Face2DActionFilter(EngineContext context, Face2DFilter sticker) {
        super(context, sticker);
        this.sticker = sticker;
    }

    @Override
    public Face2DActionFilter setScale(float scale) {
        // Returns this action filter rather than the sticker, so chained calls stay on the outer
        // type.
        sticker.setScale(scale);
        return this;
    }
}
