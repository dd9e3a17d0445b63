/*
 * Wraps a single FaceTexture in a one-entry group list for MultiFaceFilter and keeps its own
 * reference to that texture, so setScale writes to the same FaceTexture object that was passed to
 * the parent.
 */
package com.uc.falcon.graphics.filter;

import com.uc.falcon.context.EngineContext;
import com.uc.falcon.parser.effect.FaceTexture;

import java.util.ArrayList;

/**
 * The filter of a "face2D" element: one image drawn on every face, anchored at a landmark and
 * turned with the head, as a MultiFaceFilter with a single texture set.
 */
public class Face2DFilter extends MultiFaceFilter {

    private FaceTexture texture;

    /**
     * pointIndex is the element's refIndex; offsetX and offsetY are its offsets in pixels of the
     * image.
     */
    public Face2DFilter(EngineContext context, String path, int pointIndex, int offsetX, int offsetY) {
        // The static helpers build the texture before super runs, and the private constructor
        // receives it so it can both pass it up and store it.
        this(context, createTexture(path, pointIndex, offsetX, offsetY));
    }

    private Face2DFilter(EngineContext context, FaceTexture texture) {
        super(context, createGroups(texture));
        this.texture = texture;
    }

    public Face2DFilter setScale(float scale) {
        texture.scale = scale;
        return this;
    }

    /**
     * Fills a FaceTexture the way FaceDistortionParser does for "multiFace" materials.
     */
    private static FaceTexture createTexture(String path, int pointIndex, int offsetX, int offsetY) {
        FaceTexture texture = new FaceTexture();
        texture.name = path;
        texture.refIndex = pointIndex;
        texture.pixelOffsetX = offsetX;
        texture.pixelOffsetY = offsetY;
        // Scale starts at 1 until setScale changes it.
        texture.scale = 1;
        return texture;
    }

    private static ArrayList<FaceTexture[]> createGroups(FaceTexture texture) {
        ArrayList<FaceTexture[]> groups = new ArrayList<FaceTexture[]>();
        // One group holding one texture.
        groups.add(new FaceTexture[]{texture});
        return groups;
    }
}
