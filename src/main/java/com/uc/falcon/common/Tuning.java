package com.uc.falcon.common;

/**
 * Process-wide mutable values shared through static fields. frameRate starts at 0 and handAction at
 * -1.
 */
public class Tuning {

    public static float yaw;
    public static float roll;
    public static float pitch;
    public static float tx;
    public static float ty;
    public static float tz;
    public static int frameRate = 0;
    public static int handAction = -1;
}
