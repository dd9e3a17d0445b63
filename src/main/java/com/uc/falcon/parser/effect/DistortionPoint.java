package com.uc.falcon.parser.effect;

/**
 * Plain data holder for a labeled point; no field is validated here.
 */
public class DistortionPoint {
    public String label;
    public int index;
    public int pointCount;
    public int flags;
    public float x;
    public float y;
}
