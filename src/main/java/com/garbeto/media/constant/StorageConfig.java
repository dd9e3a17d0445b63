/*
 * Holds static, mutable storage settings: a 50 MiB file-size cap and folder paths.
 */
package com.garbeto.media.constant;

public class StorageConfig {

    //最大容量为50M
    public static int maxFileSize = 1024 * 1024 * 50;
    public static String appFolder = "lfvideo";
    /**
     * These paths are built once, when the class initializes, so a later change to appFolder does
     * not reach them.
     */
    public static String videoPath = "/" + appFolder + "/Video/";
    public static String audioPath = "/" + appFolder + "/Audio/";
    public static String imagePath = "/" + appFolder + "/Image/";
    public static String savePath = "/" + appFolder + "/Save/";
}
