/*
 * Runnable that copies the recorded video's title, cover, file path, source and log info into an
 * UploadBean, then passes it together with the video and draft info to the upload component
 * obtained from RecordBridge.
 */
package com.ali.android.record.bridge.upload.task;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.bridge.upload.bean.UploadBean;

public class UploadTask implements Runnable{
    private UploadBean uploadInfo;
    private UgcVideoInfo videoInfo;
    private DraftVideoInfo draftInfo;

    public UploadTask(UploadBean uploadBean, UgcVideoInfo recordInfo, DraftVideoInfo draftInfo) {
        this.uploadInfo = uploadBean;
        this.videoInfo = recordInfo;
        this.draftInfo = draftInfo;
    }

    @Override
    public void run() {
        if(!uploadInfo.uploadNeedEffect){
            uploadInfo.uploadVideoTitle = videoInfo.title;
            uploadInfo.uploadImage = videoInfo.coverPath;
            uploadInfo.from = videoInfo.from;
        }
        uploadInfo.logInfo = videoInfo.logInfo;

        // These assignments run unconditionally, so the title, cover and source forwarded are
        // always taken from videoInfo, whatever uploadNeedEffect holds.
        uploadInfo.uploadVideoTitle = videoInfo.title;
        uploadInfo.uploadImage = videoInfo.coverPath;
        uploadInfo.uploadVideoPath = videoInfo.videoPath;
        uploadInfo.from = videoInfo.from;
        RecordBridge.getInstance().getUpload().uploadVideo(uploadInfo, videoInfo, draftInfo);
    }
}
