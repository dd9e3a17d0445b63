/*
 * Reports, at most once per process, how many picture and video files are in the camera folder
 * under the public DCIM directory. report stops before counting if the storage permissions are
 * missing. It counts only plain files directly in that folder, by extension, then sends a
 * "media_info" event with both counts as args and only then marks itself reported.
 */
package com.calbenor.base.analytics;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.FileExt;
import com.calbenor.base.util.FileUtil;

import java.io.File;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 上传 用户媒体文件数量
 */
public class MediaLogInfo extends PerfLogInfo{
    public MediaLogInfo(){
        setType("media_info");
    }

    /**
     * Static, so it lasts for the process. It is set only after a report is sent, so a call turned
     * away for missing permissions can succeed later.
     */
    private static boolean reported = false;

    public static void report(){
        if(reported){
            return;
        }

        Context context = AppHolder.getContext();
        String[] perms = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        if(!EasyPermissions.hasPermissions(context, perms)){
            return;
        }

        File dcim = Environment.getExternalStoragePublicDirectory(Environment. DIRECTORY_DCIM);
        File cameraFolder = AppStorage.getInstance().getStorageDir(dcim, "Camera");
        int pictureSize = 0;
        int videoSize = 0;
        // A missing folder still sends a report, with both counts at zero.
        if(FileUtil.exists(cameraFolder)){
            File []files = cameraFolder.listFiles();
            if(files != null && files.length > 0){
                for(File file : files){
                    if(file.isFile()){
                        String name = file.getName();
                        // Pictures are tested first, so an extension in both lists counts as a
                        // picture.
                        if(isPictureName(name)){
                            pictureSize++;
                        } else if(isVideoName(name)){
                            videoSize++;
                        }
                    }
                }
            }
        }

        MediaLogInfo mediaLogInfo = new MediaLogInfo();
        mediaLogInfo.putArg("picture_size", String.valueOf(pictureSize));
        mediaLogInfo.putArg("video_size", String.valueOf(videoSize));
        LogDispatcher.logAsync(1, mediaLogInfo);

        reported = true;
    }

    private static boolean isPictureName(String filePath){
        if(!TextUtils.isEmpty(filePath)){
            int pos = filePath.lastIndexOf(".");
            // Requires a dot that is not the last character: "a.tar.gz" gives "gz", while "photo."
            // and "README" match nothing.
            if(pos >= 0 && pos < filePath.length() - 1){
                String ext = filePath.substring(pos+1);
                for (FileExt.Picture type : FileExt.Picture.values()) {
                    // Compared case-insensitively with the enum constant names, so upper-case
                    // extensions count too.
                    if (type.name().equalsIgnoreCase(ext))
                        return true;
                }
            }
        }
        return false;
    }

    private static boolean isVideoName(String filePath){
        if(!TextUtils.isEmpty(filePath)){
            int pos = filePath.lastIndexOf(".");
            if(pos >= 0 && pos < filePath.length() - 1){
                String ext = filePath.substring(pos+1);
                for (FileExt.Video type : FileExt.Video.values()) {
                    if (type.name().equalsIgnoreCase(ext))
                        return true;
                }
            }
        }
        return false;
    }
}
