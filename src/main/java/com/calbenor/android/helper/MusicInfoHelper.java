/*
 * Fills a MusicInfo's missing file path and converts its duration to milliseconds.
 */
package com.calbenor.android.helper;

import android.text.TextUtils;

import com.ali.android.record.bean.MusicInfo;
import com.calbenor.base.common.AppStorage;

import java.io.File;

/**
 * 填充音乐信息冗余字段
 */
public class MusicInfoHelper {

    public static void normalizeMusicInfo(MusicInfo music) {
        if (music == null) {
            return;
        }
        // An empty path is derived from the music directory, with the md5 as the file name.
        if (TextUtils.isEmpty(music.path)) {
            File dir = AppStorage.getInstance().getMusicDir();
            music.path = new File(dir, music.md5).getAbsolutePath();
        }
        // unit: ms
        if (music.duration > 0 && music.duration < 1000) {
            // Values from 1 to 999 are taken as seconds, e.g. 180 becomes 180000; 0, negative
            // values and values of 1000 or more stay as they are.
            music.duration *= 1000;
        }
    }
}
