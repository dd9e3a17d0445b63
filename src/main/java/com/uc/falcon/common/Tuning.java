package com.uc.falcon.common;

/**
 * Process-wide mutable values shared through static fields. counter starts at 0 and indexValue at
 * -1.
 */
public class Tuning {

    public static float paramA;
    public static float paramB;
    public static float paramC;
    public static float paramD;
    public static float paramE;
    public static float paramF;
    public static int counter = 0;
    public static int indexValue = -1;
}
