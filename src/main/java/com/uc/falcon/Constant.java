/*
 * Shared string labels. Falcon.init passes DETECTOR as the tag of its Falcon.log call, so log
 * lines can be grouped by component.
 */
package com.uc.falcon;

public class Constant {

    public static final String PARSER = "parser";
    public static final String TRACKER = "tracker";
    public static final String STOPWATCH = "stopwatch";
    public static final String CAMERA = "camera";

    public static final String DETECTOR = "detector";
    public static final String GL = "opengl";
    public static final String GRAPHICS = "graphics";
    public static final String MUSIC = "music";
    public static final String SOURCE = "source";
}
