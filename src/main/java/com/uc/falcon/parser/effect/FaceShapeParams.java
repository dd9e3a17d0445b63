/*
 * Plain holder with no logic or range checks. A key missing from the element leaves its field at
 * 0.
 */
package com.uc.falcon.parser.effect;

/**
 * Strengths of the face reshaping a "morph" element asks for, one per key of the element.
 * FaceMagicExFilter.setMorphBean hands them to its shader.
 */
public class FaceShapeParams {
    public float face;
    public float bigEye;
    public float smallEye;
    public float forehead;
    public float longChin;
    public float longNose;
    public float shortNose;
    public float thinNose;
    public float mouth;
    public float thinChin;
}
