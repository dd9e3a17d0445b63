/*
 * Receives each step change and progress update of an upload, together with its bean, video info
 * and message.
 */
package com.calbenor.android.record.upload_v1;

import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;

public abstract interface UploadListener {
  public abstract void onTaskState(UploadBean uploadBean, UgcVideoInfo videoInfo, int state, int total, int progress, String message);
}
