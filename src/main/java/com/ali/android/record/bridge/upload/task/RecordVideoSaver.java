/*
 * Strategy for persisting a finished recording given its file path; true reports success.
 */
package com.ali.android.record.bridge.upload.task;

/**
 * @desc 视频保存接口
 */
public interface RecordVideoSaver {
    boolean save(String path);
}
