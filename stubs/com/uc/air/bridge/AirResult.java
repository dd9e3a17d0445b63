// Plain stand-in for the result type of the AirBridge hand and segmentation natives, which cannot
// be had here; AirBridge.detect never makes one.
package com.uc.air.bridge;

public class AirResult {

    /**
     * The detected hand, or null.
     */
    public Hand hand;

    /**
     * The person mask of segmentation, or null.
     */
    public Image backgroundImage;

    /**
     * Box edges in pixels of the frame (SenseMeDetector scales them to 0..1) and the hand action.
     */
    public static class Hand {
        public float left;
        public float right;
        public float top;
        public float bottom;
        public int action;
    }

    /**
     * A one-byte-per-pixel mask of width x height.
     */
    public static class Image {
        public int width;
        public int height;
        public byte[] data;
    }
}
