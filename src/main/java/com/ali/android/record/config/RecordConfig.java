/*
 * Holds recording settings as public static non-final fields, so a change made by any code applies
 * to every later reader. Preview and output sizes both default to 360 by 640, and the cache limit
 * is 52,428,800.
 */
package com.ali.android.record.config;

public class RecordConfig {

    /** 摄像头采集视频宽 */
    public static int previewWidth = 360;
    /** 摄像头采集视频高 */
    public static int previewHeight = 640;
    /** 连拍编辑单次拍摄最大时长 */
    public static int shortClipMaxDuration = 4000;
    /** 连拍编辑单次拍摄最小时长 */
    public static int shortClipMinDuration = 3000;
    /** 长录制单次拍摄最大时长 */
    public static int longClipMaxDuration = 15000;
    /** 拍摄视频输出的分辨率高 */
    public static int outputHeight = 640;
    /** 拍摄视频输出的分辨率宽 */
    public static int outputWidth = 360;
    /** 最小的录制时长 */
    public static int minRecordDuration = 4000;
    /** 素材缓存目录文件夹大小限制 */
    public static int cacheSizeLimit = 50 * 1024 * 1024;
}
