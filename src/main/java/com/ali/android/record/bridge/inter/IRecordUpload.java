/*
 * Upload operations: start an upload from an UploadBean plus video and draft info. A task can be
 * deleted by UgcVideoInfo, or an uploaded video by its string id.
 */
package com.ali.android.record.bridge.inter;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;

public interface IRecordUpload {

    void deleteUploadTask(UgcVideoInfo videoInfo);

    void uploadVideo(UploadBean uploadBean, UgcVideoInfo videoInfo, DraftVideoInfo draftVideoInfo);

    void deleteUploadVideo(String id);
}
