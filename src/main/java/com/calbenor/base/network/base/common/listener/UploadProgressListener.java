/*
 * Callback interface that reports upload progress as bytes sent out of total bytes.
 */
package com.calbenor.base.network.base.common.listener;

/**
 * 文件上传进度监听
 */
public interface UploadProgressListener {

    void onProgress(long currentBytes, long totalBytes);
}
