/*
 * Keeps the list of saved upload video records that is read from the "selfie" file in the record
 * directory. The file is read once, when getInstance first builds the lazily created singleton.
 * Only records whose video file still exists, is over 1024 bytes and does not have state 3 are
 * kept, and each kept record is set to state 4. getCurrentUserVideos then filters that in-memory
 * list by the signed-in uid.
 */
package com.calbenor.android.record.impl;

import com.ali.android.record.bean.UgcVideoInfo;
import com.alibaba.fastjson.JSON;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.log.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

public class UgcVideoStorage {

    private File storageFile;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile UgcVideoStorage INSTANCE;
    private List<UgcVideoInfo> videoInfos;

    private UgcVideoStorage() {
        File path = AppStorage.getInstance().getRecordDir();
        storageFile = new File(path, "selfie");
        videoInfos = new ArrayList<>();
        loadFromStorage();
    }

    public static UgcVideoStorage getInstance() {
        if (INSTANCE == null) {
            synchronized (UgcVideoStorage.class) {
                if (INSTANCE == null) {
                    INSTANCE = new UgcVideoStorage();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Reads the whole file under an exclusive FileLock on its channel. Any exception is logged
     * along with the raw content read so far, and the list is left as it was. The lock is released
     * before the file is closed in finally.
     */
    private void loadFromStorage() {
        byte content[] = {};
        RandomAccessFile raf = null;
        FileLock lock = null;
        try {
            // "rw" mode creates the file if it is missing, so a first run reads zero bytes.
            raf = new RandomAccessFile(storageFile, "rw");
            lock = raf.getChannel().lock();
            // The buffer is sized from the file length cast to int, and the whole file is read at
            // once.
            content = new byte[(int) raf.length()];
            raf.read(content);
            List<UgcVideoInfo> lists = fromJsonList(new String(content), UgcVideoInfo.class);
            videoInfos.clear();
            for (UgcVideoInfo info : lists) {
                File file = new File(info.videoPath);
                //过滤视频文件已被删除、过小或状态为 3 的记录，其余标记为状态 4
                if (file.exists() && file.length() > 1024 && info.state != 3) {
                    info.state = 4;
                    videoInfos.add(info);
                }
            }
            DebugLog.info("Upload_storage", "readFromStorage mUgcVideoInfos.size=" + videoInfos.size());
        } catch (Exception e) {
            DebugLog.error("Upload_storage", "readFromStorage error" + new String(content) + e.toString());
        } finally {
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException e) {
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Parses a JSON array into a list of clz objects with JSON.parseArray; parse errors reach the
     * caller.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> clz) throws Exception {
        return JSON.parseArray(json, clz);
    }

    /**
     * Synchronized, and returns an empty list when the session is not valid. The returned list is
     * new, but it holds the same record objects as the cache, so changes to a record show in both.
     */
    public synchronized List<UgcVideoInfo> getCurrentUserVideos() {
        List<UgcVideoInfo> infos = new ArrayList<>();
        if (UserManager.checkSessionValid()) {
            for (int i = 0; i < videoInfos.size(); i++) {
                if (videoInfos.get(i).uid.equals(UserManager.getCurrentUser().getUid())) {
                    infos.add(videoInfos.get(i));
                }
            }
        }
        return infos;
    }
}
