/*
 * Singleton that keeps the list of upload tasks, starts each upload on a worker pool and passes
 * each task's state changes to registered observers on the main thread. Worker code reports
 * through postStatus or postStatusWithDraft, which pack the status, stage, stage progress and an
 * optional draft into a Message. MessageHandler then updates the UploadBean fields and calls the
 * matching IUploadObserver method. Stage progress is mapped into one overall percentage through
 * progressRanges. A finished upload clears its draft files and the saved record state, while an
 * error that carries a draft copies the upload files into that draft on a background thread.
 */
package com.ali.android.record.bridge.upload.manager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bridge.RecordBridge;
import com.ali.android.record.bridge.inter.IRecordUpload;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.inter.IUploadObserver;
import com.ali.android.record.bridge.upload.task.UploadTask;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.BackgroundScheduler;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 上传管理
 */
public class UploadManager {
    public static final String TAG = "a";

    /**
     * 针对不同流程分配不同的比例
     * 每项为 {起始值, 区间长度}
     */
    private static final SparseArray<int[]> progressRanges;

    static {
        // At progress 100 a stage reaches start plus length, so with progress from 0 to 100 stage
        // 22 covers 1–10, stage 23 covers 11–20, stage 24 covers 21–35, stage 25 covers 36–40,
        // stage 26 covers 41–85 and stage 27 covers 91–100.
        progressRanges = new SparseArray<>();
        progressRanges.put(22, new int[]{1, 9});
        progressRanges.put(23, new int[]{11, 9});
        progressRanges.put(24, new int[]{21, 14});
        progressRanges.put(25, new int[]{36, 4});
        progressRanges.put(26, new int[]{41, 44});
        progressRanges.put(27, new int[]{91, 9});
    }

    /**
     * Tasks are added and removed only while holding this list's monitor; callers outside the
     * manager get a copy through getUploadTasks.
     */
    private ArrayList<UploadBean> uploadTasks = new ArrayList<>();
    /**
     * Registration, removal and each notification loop all hold this list's monitor.
     */
    private ArrayList<IUploadObserver> observers = new ArrayList<>();
    /**
     * Bound to the main looper, so every observer callback and every status change the handler
     * makes to an UploadBean happen on the main thread.
     */
    private MessageHandler handler = new MessageHandler();
    /**
     * Number of attempts saveDraft makes to copy files into a draft before it gives up.
     */
    private final int maxRetries = 3;
    /**
     * Highest id handed out or added so far. Guarded by the uploadTasks monitor.
     */
    private int lastUploadId = 0;

    private UploadManager() {

    }

    private static final UploadManager INSTANCE = new UploadManager();

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new list holding the same UploadBean objects, so callers can change the list
     * without touching the manager's own list; changes to the beans themselves are still shared.
     */
    public ArrayList<UploadBean> getUploadTasks() {
        return new ArrayList<>(uploadTasks);
    }

    /**
     * Sets the status to -1, a value the handler never assigns, so a task counts as not started
     * until its first status message is handled.
     */
    public void addTask(UploadBean upload) {
        upload.uploadStatus = -1;
        synchronized (uploadTasks) {
            // Restored uploads come with their own ids, so later ids start above them.
            lastUploadId = Math.max(lastUploadId, upload.uploadId);
            uploadTasks.add(upload);
        }
    }

    /**
     * A repeated registration is ignored, so one observer gets each event once.
     */
    public void addObserver(IUploadObserver observer) {
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeObserver(IUploadObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    /**
     * When draftInfo refers to a task still in the list, that task is deleted first, which calls
     * onDelete on observers, and the draft itself is deleted on the worker pool. A draft whose id
     * matches no task is left alone. Observers get onStart for the new task once the main thread
     * handles the status-0 message.
     */
    public void startUpload(UgcVideoInfo ugcVideoInfo, DraftVideoInfo draftInfo, boolean needEffectUpload) {
        if (draftInfo != null) {
            int oldUploadId = draftInfo.uploadId;
            synchronized (uploadTasks) {
                for (UploadBean upload : uploadTasks) {
                    if (upload.uploadId == oldUploadId) {
                        // deleteUpload takes the same monitor again, which Java allows because
                        // monitors are reentrant; the break ends the loop right after the list has
                        // changed.
                        getInstance().deleteUpload(oldUploadId, ugcVideoInfo);
                        WorkThreadPool.execute(() -> deleteDraft(draftInfo));
                        break;
                    }
                }
            }
        }
        UploadBean uploadBean = new UploadBean();
        // The id comes from a counter that only grows, so it never repeats within the process.
        synchronized (uploadTasks) {
            uploadBean.uploadId = ++lastUploadId;
        }
        uploadBean.draftVideoPath = draftInfo != null ? draftInfo.path : null;
        uploadBean.draftImagePath = draftInfo != null ? draftInfo.imagePath : null;
        uploadBean.uploadVideoPath = ugcVideoInfo.videoPath;
        uploadBean.uploadNeedEffect = needEffectUpload;
        addTask(uploadBean);
        // The worker task gets the result of UgcVideoInfo.copyOf rather than the caller's object.
        UgcVideoInfo helperVideo = UgcVideoInfo.copyOf(ugcVideoInfo);
        // The bean joins the list before the worker starts, so deleteUpload and getUploadTasks can
        // already find any bean that UploadTask reports on.
        WorkThreadPool.execute(new UploadTask(uploadBean, helperVideo, draftInfo));
        // Status 0 with stage 22 and progress 1. The start branch reads neither the stage nor the
        // progress; it only sets the status and calls onStart.
        getInstance().postStatus(uploadBean, 0, 22, null, 1);
    }

    private static void deleteDraft(DraftVideoInfo draftInfo) {
        RecordBridge.getInstance().getDraft().deleteDraftVideo(draftInfo);
    }

    /**
     * Removes the first task with this id. Then, outside the list's monitor, it notifies observers
     * and asks the record upload bridge, if one is set, to delete the uploaded video file and the
     * task tied to ugcVideoInfo. An id that matches no task does nothing.
     */
    public void deleteUpload(int uploadId, UgcVideoInfo ugcVideoInfo) {
        UploadBean deleted = null;
        synchronized (uploadTasks) {
            Iterator<UploadBean> iterator = uploadTasks.iterator();
            while (iterator.hasNext()) {
                UploadBean upload = iterator.next();
                if (upload.uploadId == uploadId) {
                    iterator.remove();
                    deleted = upload;
                    break;
                }
            }
        }
        if (deleted != null) {
            synchronized (observers) {
                for (IUploadObserver observer : observers) {
                    observer.onDelete(deleted);
                }
            }
            IRecordUpload upload = RecordBridge.getInstance().getUpload();
            if (upload != null) {
                upload.deleteUploadVideo(deleted.uploadVideoPath);
                upload.deleteUploadTask(ugcVideoInfo);
            }
        }
    }

    /**
     * Key uploadStatus picks the branch: 0 start, 1 progress, 2 finished, 3 error, 4 interrupted.
     * Other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        private MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            final UploadBean task = (UploadBean) msg.obj;
            Bundle data = msg.getData();
            int uploadStatus = data.getInt("uploadStatus");
            switch (uploadStatus) {
                case 0: {
                    task.uploadStatus = 0;
                    synchronized (observers) {
                        for (IUploadObserver observer : observers) {
                            observer.onStart(task);
                        }
                    }
                    break;
                }
                case 1: {
                    int progress = data.getInt("progress");
                    int process = data.getInt("uploadProcess");
                    // Stays 0 when the stage is not one of 22 to 27.
                    int realProgress = 0;

                    int[] ranges;
                    int range0;
                    switch (process) {
                        case 22: {
                            ranges = progressRanges.get(22);
                            range0 = ranges[0];
                            // The stage's own progress is scaled to its slice length, truncated by
                            // the int cast, and then offset by the slice start. For stage 22 at
                            // 50: 50*9/100 = 4.5, which becomes 4, plus 1 gives 5.
                            realProgress = (int) ((float) progress * ranges[1] / 100f) + range0;
                            DebugLog.debug(TAG, "CURRENT_PROCESS_GET_TOKEN, range0:" + range0 + ", range1:" + ranges[1] + ", progress:" + realProgress + ", curProgress:" + progress);
                            break;
                        }
                        case 23: {
                            ranges = progressRanges.get(23);
                            range0 = ranges[0];
                            realProgress = (int) ((float) progress * ranges[1] / 100f) + range0;
                            DebugLog.debug(TAG, "CURRENT_PROCESS_GET_INFO, range0:" + range0 + ", range1:" + ranges[1] + ", progress:" + realProgress + ", curProgress:" + progress);
                            break;
                        }
                        case 24: {
                            ranges = progressRanges.get(24);
                            range0 = ranges[0];
                            realProgress = (int) ((float) progress * ranges[1] / 100f) + range0;
                            DebugLog.debug(TAG, "CURRENT_PROCESS_IMAGE, range0:" + range0 + ", range1:" + ranges[1] + ", progress:" + realProgress + ", curProgress:" + progress);
                            break;
                        }
                        case 25: {
                            ranges = progressRanges.get(25);
                            range0 = ranges[0];
                            realProgress = (int) ((float) progress * ranges[1] / 100f) + range0;
                            DebugLog.debug(TAG, "CURRENT_PROCESS_GET_VIDEO_INFO, range0:" + range0 + ", range1:" + ranges[1] + ", progress:" + realProgress + ", curProgress:" + progress);
                            break;
                        }
                        case 26: {
                            ranges = progressRanges.get(26);
                            range0 = ranges[0];
                            // For stage 26 at 50: 50*44/100 = 22, plus 41 gives 63 overall.
                            realProgress = (int) ((float) progress * ranges[1] / 100f) + range0;
                            DebugLog.debug(TAG, "CURRENT_PROCESS_VIDEO, range0:" + range0 + ", range1:" + ranges[1] + ", progress:" + realProgress + ", curProgress:" + progress);
                            break;
                        }
                        case 27: {
                            ranges = progressRanges.get(27);
                            range0 = ranges[0];
                            realProgress = (int) ((float) progress * ranges[1] / 100f) + range0;
                            DebugLog.debug(TAG, "CURRENT_PROCESS_SAVE_RECORD, range0:" + range0 + ", range1:" + ranges[1] + ", progress:" + realProgress + ", curProgress:" + progress);
                            break;
                        }
                    }

                    // In onProgress, observers read the overall value, the stage and status 1 from
                    // this bean.
                    task.uploadProgress = realProgress;
                    task.uploadProcess = process;
                    task.uploadStatus = 1;

                    synchronized (observers) {
                        for (IUploadObserver observer : observers) {
                            observer.onProgress(task);
                        }
                    }
                    break;
                }
                case 2: {
                    // The success log entry is written before observers are notified.
                    RecordBridge.getInstance().getLog().recEditStatusSuc(task.from, task.args, task.logInfo);

                    task.uploadStatus = 2;
                    synchronized (observers) {
                        for (IUploadObserver observer : observers) {
                            observer.onFinished(task);
                        }
                    }
                    // Draft files are removed only after observers have seen onFinished; empty or
                    // null paths are skipped.
                    if (!TextUtils.isEmpty(task.draftVideoPath)) {
                        FileUtil.deleteFile(task.draftVideoPath);
                    }
                    if (!TextUtils.isEmpty(task.draftImagePath)) {
                        FileUtil.deleteFile(task.draftImagePath);
                    }
                    //把标志位清空
                    SharedPrefsUtils.putInt("pre_key_record_state", 0);
                    // Together with the previous line, this resets the saved record state to 0 and
                    // its info to an empty string after a successful upload.
                    SharedPrefsUtils.putString("pre_key_record_info", "");
                    break;
                }
                case 3: {
                    task.uploadStatus = 3;
                    // Null when the worker reported the error through postStatus. In that case
                    // observers receive a null draft and nothing is saved.
                    DraftVideoInfo uploadError = data.getParcelable("draftVideoInfo");
                    synchronized (observers) {
                        for (IUploadObserver observer : observers) {
                            observer.onError(task, uploadError);
                        }
                    }
                    if (uploadError != null) {
                        // Copying files and saving the draft run on BackgroundScheduler, which
                        // keeps the file I/O off the main thread.
                        saveDraftAsync(task, uploadError);
                    }
                    RecordBridge.getInstance().getLog().recEditStatusFail(task.from, String.valueOf(task.uploadError), "error");
                    break;
                }
                case 4: {
                    task.uploadStatus = 4;
                    synchronized (observers) {
                        for (IUploadObserver observer : observers) {
                            observer.onInterrupted(task);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Same as postStatusWithDraft with no draft.
     */
    public void postStatus(UploadBean task, int uploadStatus, int process, String error, int progress) {
        postStatusWithDraft(task, uploadStatus, process, error, progress, null);
    }

    /**
     * Can be called from any thread; MessageHandler receives the message on the main looper. The
     * task travels as msg.obj, so the handler updates that same bean rather than a copy.
     */
    public void postStatusWithDraft(UploadBean task, int uploadStatus, int process, String error, int progress, DraftVideoInfo draftVideoInfo) {
        android.os.Message msg = handler.obtainMessage();
        msg.obj = task;
        Bundle data = new Bundle();
        data.putInt("uploadStatus", uploadStatus);
        data.putInt("progress", progress);
        data.putInt("uploadProcess", process);
        data.putString("msg", error);
        data.putParcelable("draftVideoInfo", draftVideoInfo);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    private void saveDraftAsync(UploadBean bean, DraftVideoInfo draftVideoInfo) {
        BackgroundScheduler.getInstance().post(() -> saveDraft(bean, draftVideoInfo));
    }

    /**
     * Makes up to maxRetries attempts to copy the upload video and cover into the draft paths,
     * skipping files that already exist, and sleeps 200 ms after each failed attempt. On success
     * it links the draft to the upload id and saves it through the draft bridge. If all attempts
     * fail, no draft is saved and nothing is reported.
     */
    private void saveDraft(UploadBean bean, DraftVideoInfo draftVideoInfo) {
        boolean saveSuc;
        String uploadVideoPath = bean.uploadVideoPath;
        String draftVideoPath = draftVideoInfo.path;
        String uploadImage = bean.uploadImage;
        String draftImagePath = draftVideoInfo.imagePath;
        for (int i = 0; i < maxRetries; i++) {
            saveSuc = true;
            try {
                // fileSaved stays true across retries, so once the video is in place, later
                // attempts retry only the cover copy.
                if (!draftVideoInfo.isFileSaved()) {
                    if (!FileUtil.exists(draftVideoPath)) {
                        FileUtil.copyFile(new File(uploadVideoPath), new File(draftVideoPath));
                    }
                    draftVideoInfo.fileSaved = true;
                }
                // The cover is checked on every attempt because no flag records that it was
                // copied.
                if (!FileUtil.exists(draftImagePath)) {
                    FileUtil.copyFile(new File(uploadImage), new File(draftImagePath));
                }
            } catch (Exception e) {
                saveSuc = false;
                // On an exception before the video copy completed, the partial draft video file
                // is removed before the next attempt.
                File file = new File(draftVideoPath);
                if (!draftVideoInfo.isFileSaved() && file.exists()) {
                    file.delete();
                }
            }

            if (!saveSuc) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // Reached only when both copies succeeded in this attempt.
            draftVideoInfo.uploadId = bean.uploadId;

            RecordBridge.getInstance().getDraft().saveToDraft(draftVideoInfo);

            DebugLog.info("UploadManager", "-----save draft success");
            break;
        }
    }
}
