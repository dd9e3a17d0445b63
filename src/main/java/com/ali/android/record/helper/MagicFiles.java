/*
 * Maps a MagicInfo to its zip and unpacked folder, both named by info.md5 inside the magic
 * directory, checks whether they exist, and unpacks one into the other.
 */
package com.ali.android.record.helper;

import android.text.TextUtils;

import com.ali.android.record.bean.MagicInfo;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.FileUtil;

import java.io.File;

public class MagicFiles {
    public static String zipPath(MagicInfo info) {
        return AppStorage.getInstance().getMagicDir().getAbsolutePath() + File.separator + info.md5 + ".zip";
    }

    public static String folderPath(MagicInfo info) {
        return AppStorage.getInstance().getMagicDir().getAbsolutePath() + File.separator + info.md5;
    }

    /**
     * Extraction errors are printed and swallowed, so callers see failure only through
     * isFolderPresent or isReady.
     */
    public static void unzip(MagicInfo info){
        try {
            FileUtil.unzip(zipPath(info), folderPath(info));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isZipPresent(MagicInfo info) {
        return FileUtil.isPathExist(zipPath(info));
    }

    public static boolean isFolderPresent(MagicInfo info) {
        return FileUtil.isPathExist(folderPath(info));
    }

    public static boolean isReady(MagicInfo info) {
        return isZipPresent(info) && isFolderPresent(info);
    }

    /**
     * Takes the last path segment of info.zip cut at its first dot ('a/b/pack.v2.zip' gives
     * 'pack') and returns that entry inside the unpacked folder only if it exists.
     */
    public static String findUnzippedFile(MagicInfo info) {
        if(info == null) return null;
        try {
            String name = null;
            if (!TextUtils.isEmpty(info.zip)){
                int idx = info.zip.lastIndexOf("/");
                // Because idx must be above zero, a zip value with no '/' or only a leading one
                // yields no name, and the method returns null.
                if (idx > 0){
                    name = info.zip.substring(idx + 1);
                    idx = name.indexOf(".");
                    if (idx > 0){
                        name = name.substring(0, idx);
                    }
                }
            }
            if(!TextUtils.isEmpty(name)) {
                String path = folderPath(info) + File.separator + name;
                return FileUtil.isPathExist(path) ? path : null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
