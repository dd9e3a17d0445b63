/*
 * Provides empty implementations of every IUploadObserver callback, so an observer can extend this
 * class and override only the upload events it cares about instead of implementing all six
 * methods.
 */
package com.ali.android.record.bridge.upload.inter;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;

/**
 * 上传观察者
 */
public class UploadObserverAdapter implements IUploadObserver {
    @Override
    public void onStart(UploadBean uploadBean) {
    }

    @Override
    public void onProgress(UploadBean uploadBean) {
    }

    @Override
    public void onInterrupted(UploadBean uploadBean) {
    }

    @Override
    public void onFinished(UploadBean uploadBean) {
    }

    @Override
    public void onDelete(UploadBean uploadBean) {
    }

    @Override
    public void onError(UploadBean uploadBean, DraftVideoInfo errorDraft) {
    }
}
