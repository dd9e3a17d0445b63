/*
 * Holds one detection pass: image size and bytes, face count, per-face FaceInfo and ActionInfo
 * arrays, and an AirResult.
 */
package com.uc.falcon.base.model;

import com.uc.air.bridge.AirResult;

public class DetectResult {
    public int imageWidth;
    public int imageHeight;
    public byte[] originData;
    public int imgDirection = 3;
    public int faceCount;
    public FaceInfo[] faces;
    public ActionInfo[] actions;
    public AirResult air;
}
