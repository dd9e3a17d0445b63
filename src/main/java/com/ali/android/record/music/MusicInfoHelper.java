/*
 * Fills in derived fields of a MusicInfo in place: item type 0, a path under the music directory
 * named by md5, and duration times 1000, e.g. 215 becomes 215000.
 */
package com.ali.android.record.music;

import com.ali.android.record.bean.MusicInfo;
import com.calbenor.base.common.AppStorage;

import java.io.File;

public class MusicInfoHelper {
    // 音乐信息的预处理
    public static MusicInfo prepare(MusicInfo musicInfo) {
        if (musicInfo == null) {
            return musicInfo;
        }

        File musicDir = AppStorage.getInstance().getMusicDir();
        musicInfo.itemType = 0;
        musicInfo.path = musicDir.getAbsolutePath() + File.separator + musicInfo.md5;

        // 时长由秒转换为毫秒
        musicInfo.duration *= 1000;

        return musicInfo;
    }
}
