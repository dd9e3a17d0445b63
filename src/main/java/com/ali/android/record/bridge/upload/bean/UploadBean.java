/*
 * Public mutable record of one upload's state, paths, log data and draft status, passed to
 * IRecordUpload.uploadVideo.
 */
package com.ali.android.record.bridge.upload.bean;

import com.calbenor.base.analytics.BaseLogInfo;

import java.util.Map;

public class UploadBean {
    public int uploadId;
    public String uploadVideoId;//短视频id
    public String uploadVideoTitle;//标题
    public int uploadProgress;
    public int uploadStatus;
    public int uploadProcess;
    public int uploadError;
    public int uploadInterrupt;
    public boolean uploadNeedEffect;
    public String uploadImage;//封面
    public String uploadVideoPath;
    public String from;
    public Map<String, String> args;
    public BaseLogInfo logInfo;
    public String draftVideoPath;
    public String draftImagePath;
    public boolean hasSavedDraft;//是否已经保存到草稿箱

    /**
     * Builds a debug string of every field. Null references print as "null", and args uses the
     * Map's own toString. The two draft paths are printed without the quotes that the other
     * strings get.
     */
    @Override
    public String toString() {
        return "UploadBean{" +
                "uploadId=" + uploadId +
                ", uploadVideoId='" + uploadVideoId + '\'' +
                ", uploadVideoTitle='" + uploadVideoTitle + '\'' +
                ", uploadProgress=" + uploadProgress +
                ", uploadStatus=" + uploadStatus +
                ", uploadProcess=" + uploadProcess +
                ", uploadError=" + uploadError +
                ", uploadInterrupt=" + uploadInterrupt +
                ", uploadNeedEffect=" + uploadNeedEffect +
                ", uploadImage='" + uploadImage + '\'' +
                ", uploadVideoPath='" + uploadVideoPath + '\'' +
                ", from='" + from + '\'' +
                ", args=" + args +
                ", logInfo=" + logInfo +
                ", draftVideoPath=" + draftVideoPath +
                ", draftImagePath=" + draftImagePath +
                ", hasSavedDraft=" + hasSavedDraft +
                '}';
    }
}
