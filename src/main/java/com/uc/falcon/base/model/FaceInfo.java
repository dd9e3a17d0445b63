/*
 * Holds one detected face: score, yaw, pitch and roll, scale, translation values, landmark point
 * arrays, an id and a bounding RectF.
 */
package com.uc.falcon.base.model;

import android.graphics.RectF;

public class FaceInfo {

    public float score;
    public float z;
    public float y;
    public float x;
    public float yaw;
    public float pitch;
    public float scale ;
    public float q;
    public float r;
    public float s;
    public float t;
    public float tx;
    public float ty;
    public float tz;
    public float roll;
    public float[] pointsInfo;
    public float[] points;
    public int id;
    public RectF rect;

}
