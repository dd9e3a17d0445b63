package com.uc.falcon.parser.effect;

/**
 * Plain data holder for one "distortion" parameter; no field is validated here.
 */
public class DistortionPoint {
    public String type;
    public int end;
    public int start;
    public int target;
    public float radius;
    public float intensity;
}
