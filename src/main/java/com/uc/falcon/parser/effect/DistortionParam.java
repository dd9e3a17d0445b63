/*
 * Plain holder of parsed values with no logic, checks or range limits. Each field is stored
 * exactly as read, and the filter applies the meaning.
 */
package com.uc.falcon.parser.effect;

/**
 * One warp of a "distortion2" element, read by FaceDistortionParser.parseDistortionParams.
 * FaceDistortionFilter centres it on landmark pos, sizes it by radiusX/radiusY (in fifths of the
 * eye distance), moves it by offsetX/offsetY (in radii, turned with the head roll) and drives it
 * with scale as the strength.
 */
public class DistortionParam {
    /**
     * 1 zoom, 2 move.
     */
    public int type;
    public int pos;
    /**
     * Degrees.
     */
    public int angle;
    public float radiusX;
    public float radiusY;
    public float offsetX;
    public float offsetY;
    public float min;
    public float max;
    public float scale;
}
