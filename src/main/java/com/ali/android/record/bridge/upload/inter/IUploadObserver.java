package com.ali.android.record.bridge.upload.inter;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;

/**
 * 监听上传状态
 */
public interface IUploadObserver {

    /**
     * 上传开始
     *
     * @param uploadBean 任务信息实体
     */
    void onStart(UploadBean uploadBean);

    /**
     * 上传进度
     *
     * @param uploadBean 任务信息实体
     */
    void onProgress(UploadBean uploadBean);

    /**
     * 上传中断
     *
     * @param uploadBean 任务信息实体
     */
    void onInterrupted(UploadBean uploadBean);

    /**
     * 上传完成
     *
     * @param uploadBean 任务信息实体
     */
    void onFinished(UploadBean uploadBean);

    /**
     * 任务删除
     *
     * @param uploadBean 任务信息实体
     */
    void onDelete(UploadBean uploadBean);

    /**
     * 任务错误
     *
     * @param uploadBean 任务信息实体
     */
    void onError(UploadBean uploadBean, DraftVideoInfo errorDraft);
}
