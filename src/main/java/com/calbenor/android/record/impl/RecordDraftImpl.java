/*
 * Keeps the in-memory list of video drafts and mirrors it to a JSON index file in the record
 * directory, with cover images kept in the draft directory. The constructor loads the index, drops
 * drafts whose video is missing or 1 KiB or smaller, deletes files in the draft directory that
 * nothing refers to, and rewrites the index. saveToDraft and deleteDraftVideo change the list
 * under its lock, post a UgcVideoEvent and rewrite the whole index. saveToDraft also extracts a
 * cover when none exists and sets the "me_drafts" red point. getDrafts drops entries whose video
 * file is gone and returns a copy.
 */
package com.calbenor.android.record.impl;

import android.graphics.Bitmap;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bridge.inter.IRecordDraft;
import com.alibaba.fastjson.JSON;
import com.garbeto.media.facade.frame.FrameLoaderFactory;
import com.garbeto.media.facade.frame.IFrameCallback;
import com.garbeto.media.facade.frame.IFrameLoader;
import com.calbenor.android.core.redpoint.RedPointImpl;
import com.calbenor.android.ui.ugc.UgcVideoEvent;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * 录制类：视频草稿相关
 */
public class RecordDraftImpl implements IRecordDraft {

    /**
     * Created eagerly when the class loads, so the first access reads the index and may delete
     * files on disk.
     */
    private static final RecordDraftImpl INSTANCE = new RecordDraftImpl();

    public static RecordDraftImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 草稿箱内容
     */
    private List<DraftVideoInfo> drafts;

    /**
     * 草稿箱引索文件
     */
    private File draftConfigFile;

    /**
     * 草稿箱文件目录，存放视频封面等
     */
    private File draftDir;

    private RecordDraftImpl() {

        draftConfigFile = new File(AppStorage.getInstance().getRecordDir(), "draft_config");
        draftDir = AppStorage.getInstance().getDraftDir();
        // Created up front so listFiles in loadDrafts and the cover writes have a directory to
        // use.
        draftDir.mkdirs();

        // Must exist before loadDrafts, which locks on this list and fills it.
        drafts = new ArrayList<>();
        loadDrafts();
    }

    @Override
    public void saveToDraft(DraftVideoInfo videoInfo) {
        if (videoInfo == null || videoInfo.path == null) {
            return;
        }

        videoInfo.createTime = System.currentTimeMillis();
        // The id comes from the path's hash, so saving the same video again matches its existing
        // entry instead of adding a second one.
        videoInfo.id = videoInfo.path.hashCode();

        synchronized (drafts) {
            DraftVideoInfo localDraft = null;
            for (int i = 0; i < drafts.size(); i++) {
                if (videoInfo.id == drafts.get(i).id) {
                    localDraft = drafts.get(i);
                    break;
                }
            }

            if (localDraft == null) {
                drafts.add(videoInfo);
            } else {
                // The existing entry keeps its place in the list and takes the new values.
                localDraft.copyFrom(videoInfo);
            }
        }

        //生成封面
        if (!FileUtil.isFileExists(videoInfo.imagePath)) {
            // recycle is true, so the bitmap is freed after extraction. No callback is needed.
            extractCover(videoInfo.path, videoInfo.imagePath, true, null);
        }
        // Listeners are notified before the index is rewritten.
        EventBus.getDefault().post(new UgcVideoEvent(10));
        saveDrafts();

        RedPointImpl.getInstance().setRedPoint("me_drafts", true, null);
    }

    @Override
    public void deleteDraftVideo(DraftVideoInfo info) {
        if (info == null) {
            return;
        }

        boolean needSave = false;
        synchronized (drafts) {
            for (int i = 0; i < drafts.size(); i++) {
                // Entries are matched by path, not id, and only the first match is removed. A null
                // path or no match means no event and no save.
                if (info.path != null && info.path.equals(drafts.get(i).path)) {
                    drafts.remove(i);
                    needSave = true;
                    break;
                }
            }
        }

        if (needSave) {
            EventBus.getDefault().post(new UgcVideoEvent(10));
            saveDrafts();
        }
    }

    /**
     * 读取本地存储，初始化drafts
     */
    private void loadDrafts() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(draftConfigFile);
            // Reads the whole index in one call, with the buffer sized by available().
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            String json = new String(bytes);
            // Any exception here, for example no index file yet or bad JSON, reaches the empty
            // catch. The list then stays empty and no files are deleted.
            List<DraftVideoInfo> items = JSON.parseArray(json, DraftVideoInfo.class);

            File[] files = draftDir.listFiles();
            // Every file in the draft directory starts as removable. Paths still in use are taken
            // out of this set below.
            Set<String> invalid = new HashSet<>();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    invalid.add(file.getAbsolutePath());
                }
            }

            synchronized (drafts) {
                long timeStamp = System.currentTimeMillis();
                for (DraftVideoInfo item : items) {
                    File file = new File(item.path);
                    // Keeps only drafts whose video exists and is larger than 1024 bytes. Dropped
                    // drafts' covers stay in the set and are deleted.
                    if (file.exists() && file.length() > 1024) {
                        if (item.imagePath == null) {
                            // A missing cover path gets a name from an increasing timestamp. If
                            // now is 1000, two such drafts get 1001.icache and 1002.icache.
                            item.imagePath = draftDir.getAbsolutePath() + File.separator + String.valueOf(++timeStamp) + ".icache";
                        }
                        drafts.add(item);

                        // Removing the video's own path matters only when the video is stored
                        // inside the draft directory.
                        invalid.remove(file.getAbsolutePath());
                        invalid.remove(item.imagePath);
                    }
                }
            }

            List<UgcVideoInfo> videoInfos = UgcVideoStorage.getInstance().getCurrentUserVideos();
            for (UgcVideoInfo info : videoInfos) {
                // Covers of the current user's videos are kept too, unless the video's state
                // equals 3.
                if (info.state != 3) {
                    invalid.remove(info.coverPath);
                }
            }

            if (invalid.size() > 0) {
                for (String path : invalid) {
                    FileUtil.deleteFile(path);
                }
            }

            // Rewrites the index so dropped drafts and newly assigned cover paths are saved.
            saveDrafts();

        } catch (Exception e) {

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 获取草稿箱内容，去掉视频文件已不存在的草稿
     */
    public List<DraftVideoInfo> getDrafts() {
        List<DraftVideoInfo> copy = new ArrayList<>();
        synchronized (drafts) {
            if (drafts.size() > 0) {
                // Walks backward so removing index i does not shift entries not yet checked.
                for (int i = drafts.size() - 1; i >= 0; i--) {
                    if (!FileUtil.isFileExists(drafts.get(i).path)) {
                        drafts.remove(i);
                    }
                }
            }
            // The copy is shallow: callers get the same DraftVideoInfo objects that are in the
            // list.
            copy.addAll(drafts);
        }

        return copy;
    }

    /**
     * 从本地视频中提取一帧作为封面，保存到imagePath
     */
    public void extractCover(String videoPath, final String imagePath, final boolean recycle, final getCoverCallback callback) {
        IFrameLoader frameLoader = FrameLoaderFactory.create(videoPath);
        List<String> images = new ArrayList<>();
        images.add(imagePath);
        frameLoader.setImagePath(images);
        // Asks the loader for a single frame, written to imagePath.
        frameLoader.setCount(1);
        frameLoader.setFrameCallback(new IFrameCallback() {
            @Override
            public void onFrame(Bitmap bitmap, long time, int taskId) {
                // The callback gets the bitmap before any recycle, so with recycle true it must
                // not keep the bitmap after onSuccess returns.
                if (callback != null) {
                    callback.onSuccess(bitmap);
                }

                if (recycle && bitmap != null) {
                    bitmap.recycle();
                }
            }

            @Override
            public void onFail() {
                if (callback != null) {
                    callback.onFail();
                }
            }
        });
        frameLoader.start();
    }

    /**
     * 把草稿箱内容写到配置文件中
     */
    private void saveDrafts() {
        synchronized (drafts) {
            FileOutputStream fos = null;
            try {
                // Deletes and recreates the file, then writes the whole list. Any exception is
                // swallowed, and the in-memory list is left as it is.
                draftConfigFile.delete();
                draftConfigFile.createNewFile();
                // getBytes uses the default charset, which is UTF-8 on Android; this matches new
                // String(bytes) in loadDrafts.
                byte[] bytes = JSON.toJSONString(drafts).getBytes();
                fos = new FileOutputStream(draftConfigFile);
                fos.write(bytes);
                fos.flush();
            } catch (Exception e) {
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * 提取视频帧图像接口
     */
    public interface getCoverCallback {
        /**
         * Receives the extracted frame; with recycle set it is freed right after this returns.
         */
        void onSuccess(Bitmap coverBmp);

        void onFail();
    }
}
