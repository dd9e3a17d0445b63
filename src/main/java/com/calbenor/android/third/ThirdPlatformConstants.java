/*
 * Holds the log tag shared by the third-party platform code.
 */
package com.calbenor.android.third;

public class ThirdPlatformConstants {
    public static String TAG = "ThirdPlatform";
}
