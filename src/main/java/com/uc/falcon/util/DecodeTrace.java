/*
 * Both hooks are empty, so calls around each bitmap decode do nothing.
 */
package com.uc.falcon.util;

/**
 * stub class
 */
public class DecodeTrace {

    public static void begin() {
    }

    public static void end() {
    }
}
