/*
 * Saves a recorded video by converting the file at the given path to MP4 with MediaFileUtil and
 * asking the media scanner to index the new file. Returns true only when the source exists and
 * neither step throws.
 */
package com.ali.android.record.bridge.upload.task;

import com.ali.android.record.utils.MediaFileUtil;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.FileUtil;

import java.io.File;

/**
 * @desc 视频拷贝保存方式
 */
public class CopyVideoSaver implements RecordVideoSaver {
    @Override
    public boolean save(String path) {
        try {
            File file = new File(path);
            if(FileUtil.isFileExist(file)) {
                File newFile = MediaFileUtil.convertToMp4(file);

                // scan the new video for the gallery
                MediaFileUtil.scanMedia(AppHolder.getContext(), newFile);
                return true;
            }
        } catch (Throwable e) {

        }
        return false;
    }
}
