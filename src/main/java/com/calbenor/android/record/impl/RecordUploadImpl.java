/*
 * Runs video uploads as one lazily created shared instance, keeping running tasks keyed by video
 * path and the video records currently being uploaded, each collection guarded by locking on
 * itself. Creating the instance starts, on a worker thread, a restore that reloads stored records,
 * purges cancelled or invalid ones, and resubmits the current user's uploads, then tells
 * registered init callbacks on the main thread. A network observer resumes every known task
 * whenever a connection of known type appears. New or restored uploads go through prepareUpload,
 * which validates the files and fills hashes and sizes, then submitUpload, which records the
 * video, creates and runs an UploadTask and persists the record. Task progress comes back through
 * handleUploadStatus, which forwards it to UploadManager and writes the record after each event.
 */
package com.calbenor.android.record.impl;

import android.os.SystemClock;
import android.text.TextUtils;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bridge.inter.IRecordUpload;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.ali.android.record.bridge.upload.manager.UploadManager;
import com.ali.android.record.dao.UgcVideoInfoDao;
import com.ali.android.record.database.AppDatabase;
import com.calbenor.android.analytics.UploadPerfLog;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.core.receiver.NetStateChangeReceiver;
import com.calbenor.android.record.upload_v1.UploadTask;
import com.calbenor.android.ui.ugc.UgcVideoEvent;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.base.impl.retrofit.cookie.CookieJarProvider;
import com.calbenor.base.util.BitmapUtils;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.FileUtil;
import com.calbenor.base.util.MainThreadUtils;
import com.calbenor.base.util.Md5Utils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class RecordUploadImpl implements IRecordUpload {
  private static final String TAG = "RecordUploadImpl";
  
  /**
   * Built on first getInstance call.
   */
  private static RecordUploadImpl instance;
  
  /**
   * Receives, on the main thread, the upload beans resubmitted by a restore.
   */
  public interface RecordInitCallback {
    void initFinish(List<UploadBean> list);
  }
  
  /**
   * Keyed by taskKey; an entry stays until deleteUploadTask, cancelUpload or replacement in
   * submitUpload removes it.
   */
  private Map<String, UploadTask> uploadTasks;
  
  private List<RecordInitCallback> initCallbacks;
  
  /**
   * Filled wholesale by restore and one at a time by submitUpload; deleteUploadVideo and
   * cancelUpload remove entries.
   */
  private List<UgcVideoInfo> uploadingVideos;
  
  private UgcVideoInfoDao videoInfoDao;
  
  private RecordUploadImpl() {
    uploadTasks = new HashMap<>();
    initCallbacks = new ArrayList<>();
    uploadingVideos = new ArrayList<>();
    videoInfoDao = AppDatabase.getInstance().getUgcVideoInfoDao();

    // Runs on a worker thread, so it can finish after the constructor returns and after other
    // calls have started.
    restoreUploads();

    NetStateChangeReceiver.registerObserver(new NetStateChangeReceiver.NetStateChangeObserver() {
      @Override
      public void onNetConnected(String netType) {
        // Any connection event except type "unknown" resumes all tasks.
        if(!"unknown".equals(netType)){
          resumeAllUploads();
        }
      }

      @Override
      public void onNetDisconnected() {

      }
    });
  }
  
  public static RecordUploadImpl getInstance() {
    // Double-checked creation so the constructor, with its restore and observer registration, runs
    // only once.
    if (instance == null) {
      synchronized (RecordUploadImpl.class) {
        if (instance == null) {
          instance = new RecordUploadImpl();
        }
      }
    }
    return instance;
  }
  
  @Override
  public void uploadVideo(UploadBean bean, UgcVideoInfo info, DraftVideoInfo draftVideoInfo) {
    // Blocks the calling thread for one second, then runs validation, hashing and submission on
    // that same thread.
    SystemClock.sleep(1000);
    
    prepareUpload(bean, info, draftVideoInfo);
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public void deleteUploadVideo(String localPath) {
    UgcVideoInfo videoInfo = null;
    
    // Removes only the first record whose videoPath equals localPath; the task in uploadTasks is
    // left for deleteUploadTask.
    synchronized (uploadingVideos) {
      if (uploadingVideos != null && uploadingVideos.size() > 0) {
        Iterator<UgcVideoInfo> it = uploadingVideos.iterator();
        while (it.hasNext()) {
          UgcVideoInfo candidate = it.next();
          
          if (localPath.equals(candidate.videoPath)) {
            it.remove();
            videoInfo = candidate;
            break;
          }
        }
      }
    }
    
    if (videoInfo != null) {
      UploadPerfLog.reportUploadProcess(videoInfo, "loss_user_delete",
          null, null);
      final UgcVideoInfo innerInfo = videoInfo;
      // File and database deletion run off the caller's thread; an unknown path does nothing at
      // all.
      WorkThreadPool.execute(() -> deleteVideoFiles(innerInfo));
    }
  }
  
  private void deleteVideoFiles(UgcVideoInfo videoInfo) {
    FileUtil.deleteFile(videoInfo.videoPath);
    FileUtil.deleteFile(videoInfo.coverPath);
    videoInfoDao.delete(videoInfo);
  }
  
  @Override
  public void deleteUploadTask(UgcVideoInfo videoInfo) {
    // Same key derivation as submitUpload, so the task created for this path is the one removed.
    final String videoKey = taskKey(videoInfo);
    
    synchronized (uploadTasks) {
      uploadTasks.remove(videoKey);
    }
  }
  
  public void addInitCallback(RecordInitCallback listener) {
    synchronized (initCallbacks) {
      // A listener already registered is not added twice.
      if (!initCallbacks.contains(listener)) {
        initCallbacks.add(listener);
      }
    }
  }
  
  public void removeInitCallback(RecordInitCallback listener) {
    synchronized (initCallbacks) {
      initCallbacks.remove(listener);
    }
  }

  public void postInitFinish(final List<UploadBean> unfinishTask) {
    MainThreadUtils.runOnMainThread(() -> {
        notifyInitFinish(unfinishTask);
    });
  }
  
  private void notifyInitFinish(List unfinishTask) {
    // Listeners run while the lock is held, so adding or removing callbacks inside initFinish
    // changes the list during iteration.
    synchronized (initCallbacks) {
      for (RecordInitCallback listener : initCallbacks) {
        listener.initFinish(unfinishTask);
      }
    }
  }
  
  public void prepareUpload(UploadBean bean, UgcVideoInfo info, DraftVideoInfo draftVideoInfo) {
    // A null bean or info returns without reporting anything.
    if (bean == null || info == null) {
      return;
    }

    // The bean's args are replaced only when the record carries non-empty args.
    if (!FP.empty(info.args)) {
      bean.args = info.args;
    }
    // check if video file exist
    File videoFile = new File(info.videoPath);
    // A file smaller than 1024 bytes is treated as lost, so for example a 900-byte video is
    // reported as loss_video_lost and never submitted.
    if (!videoFile.exists() || videoFile.length() < 1024) {
      DebugLog.debug(TAG, "video not exist or lost, video path: " + videoFile.getAbsolutePath());
      UploadPerfLog.reportUploadProcess(info, "loss_video_lost", null,
          null);
      return;
    }
    
    // The hash is computed once and kept; if hashing fails it stays empty and the upload still
    // proceeds.
    if (FP.empty(info.videoMd5)) {
      try {
        info.videoMd5 = Md5Utils.md5File(new File(info.videoPath));
      } catch (Exception e) {
        // skip exception
        DebugLog.debug(TAG, "get video file md5 error, exception: " + e.toString());
      }
    }
    
    if (info.pickCover) {
      // With pickCover set, a missing or non-image cover stops the upload; the reported reason
      // depends on whether the file is missing, and the cover path is deleted either way.
      if (!FileUtil.isFileExists(info.coverPath) || !BitmapUtils.isImageFile(info.coverPath)) {
        // cover missing or damaged, abort
        if (FileUtil.isFileMissing(info.coverPath)) {
          UploadPerfLog.reportUploadProcess(info, "loss_cover_lost",
              null, null);
        } else {
          UploadPerfLog.reportUploadProcess(info, "loss_cover_damage",
              null, null);
        }
        FileUtil.deleteFile(info.coverPath);
        return;
      }

      if (FP.empty(info.coverMd5)) {
        try {
          info.coverMd5 = Md5Utils.md5File(new File(info.coverPath));
        } catch (Exception e) {
          // skip exception
          DebugLog.debug(TAG, "get cover md5 error, exception: " + e.toString());
        }
      }
    }
    
    // Both lengths are recorded even when pickCover is false, using whatever coverPath holds.
    info.videoLength = FileUtil.getFileLength(info.videoPath);
    info.coverLength = FileUtil.getFileLength(info.coverPath);
    
    submitUpload(bean, info, draftVideoInfo);
  }

  private String taskKey(UgcVideoInfo info) {
    // Same path always gives the same key, so resubmitting one video finds its earlier task.
    return "vid_" + info.videoPath.hashCode();
  }
  
  private void submitUpload(UploadBean bean, UgcVideoInfo info, DraftVideoInfo draftVideoInfo) {
    if (bean == null || info == null) {
      return;
    }
    
    synchronized (uploadingVideos) {
      if (!uploadingVideos.contains(info)) {
        uploadingVideos.add(info);
      }
    }

    final String videoKey = taskKey(info);
    
    synchronized (uploadTasks) {
      // A running task is not resubmitted, but the video has already been added to
      // uploadingVideos above.
      if (uploadTasks.containsKey(videoKey)) {
        UploadTask exist = uploadTasks.get(videoKey);
        // A task that exists but is not running is discarded and replaced by the fresh task
        // created below.
        if (exist != null && exist.isRunning()) {
          return;
        } else {
          // remove
          uploadTasks.remove(videoKey);
        }
      }
    }
    
    // to upload
    info.id = info.id <= 0 ? System.currentTimeMillis() : info.id;
    // The id line above keeps an existing positive id and otherwise uses the current time in
    // milliseconds; state 2 is then saved with the record.
    info.state = 2;
    info.uploadUrl = ServerUrls.getUrl("/upload/v1/ugc_upload");

    // set cookie
    CookieJarProvider.getInstance().syncCookie(info.uploadUrl);
    
    // The listener captures draftVideoInfo so that failure statuses can carry the draft along.
    UploadTask task = new UploadTask(bean, info);
    task.setListener(
        (uploadBean, ugcVideoInfo, action, total, percent, msg) -> handleUploadStatus(
            draftVideoInfo, uploadBean, ugcVideoInfo, action, total, percent, msg));
    
    // save video info
    WorkThreadPool.execute(() -> saveVideoInfo(info));
    
    // Registered before it is queued, so resumeAllUploads and cancelUpload can reach the task once
    // it runs.
    synchronized (uploadTasks) {
      uploadTasks.put(videoKey, task);
    }
    WorkThreadPool.execute(task);
    
    // Posted after the task has been queued, with event type 1 and the updated record.
    EventBus.getDefault().post(new UgcVideoEvent(1, info));
  }
  
  private void handleUploadStatus(final DraftVideoInfo draftVideoInfo, UploadBean bean,
                                  final UgcVideoInfo info, int action, int total, int percent,
                                  String msg) {
    // Actions 1 to 6 are forwarded as progress codes 22 to 27, action 7 as failure status 3 with
    // the draft, action 8 as status 2 with the local path; any other action only saves.
    switch (action) {
      case 1:
        UploadManager.getInstance().postStatus(bean, 1, 22, null, percent);
        break;
      case 2:
        UploadManager.getInstance().postStatus(bean, 1, 23, null, percent);
        break;
      case 3:
        // Only even percents are forwarded, e.g. 37 is dropped and 38 posted.
        if (percent % 2 == 0) {
          UploadManager.getInstance().postStatus(bean, 1, 24, null, percent);
        }
        break;
      case 4:
        UploadManager.getInstance().postStatus(bean, 1, 25, null, percent);
        break;
      case 5:
        // Only multiples of 5 are forwarded, e.g. 40 is posted and 41 to 44 are dropped.
        if (percent % 5 == 0) {
          UploadManager.getInstance().postStatus(bean, 1, 26, null, percent);
        }
        break;
      case 6:
        UploadManager.getInstance().postStatus(bean, 1, 27, null, percent);
        break;
      case 7:
        markUploadFailed(info);
        // Error 11 is set on the bean before the failure status goes out.
        bean.uploadError = 11;
        UploadManager.getInstance().postStatusWithDraft(bean, 3, 0, null, percent, draftVideoInfo);
        break;
      case 8:
        // cancelUpload removes the task, the list entry and the stored row, and returns the video
        // path that is sent to UploadManager.
        final String localPath = cancelUpload(info);
        bean.uploadVideoPath = localPath;
        UploadManager.getInstance().postStatus(bean, 2, 0, localPath, percent);
        break;
      default:
        break;
    }
    
    // Runs after every action, including the throttled and unknown ones.
    videoInfoDao.update(info);
  }
  
  private void saveVideoInfo(UgcVideoInfo info) {
    // Update first and insert only when no row matched, so saving the same record twice never
    // duplicates it.
    int ret = videoInfoDao.update(info);
    if (ret <= 0) {
      videoInfoDao.insert(info);
    }
  }
  
  private List<UgcVideoInfo> loadVideoInfos() {
    // Rows in state 3, or whose video fails isValidFile with 8L, are deleted together with their
    // files; null rows are skipped.
    List<UgcVideoInfo> fullList = videoInfoDao.queryAll();
    List<UgcVideoInfo> waitDeleteList = new ArrayList<>();
    if (!FP.empty(fullList)) {
      UgcVideoInfo info = null;
      Iterator<UgcVideoInfo> it = fullList.iterator();
      while (it != null && it.hasNext()) {
        info = it.next();
        if (info == null) {
          continue;
        }
        // The state is changed only in memory; the database keeps its old value until a later
        // save.
        if (info != null && info.state != 3 && FileUtil.isValidFile(info.videoPath, 8L)) {
          info.state = 4;
        } else {
          waitDeleteList.add(info);
        }
      }
    }
    
    if (!FP.empty(waitDeleteList)) {
      for (UgcVideoInfo info : waitDeleteList) {
        FileUtil.deleteFile(info.videoPath);
        FileUtil.deleteFile(info.coverPath);
      }
      
      UgcVideoInfo[] waitDeleteArray = new UgcVideoInfo[waitDeleteList.size()];
      waitDeleteList.toArray(waitDeleteArray);
      videoInfoDao.delete(waitDeleteArray);
      
      // Purged rows are dropped from the returned list as well.
      fullList.removeAll(waitDeleteList);
    }
    
    return fullList;
  }

  private void resumeAllUploads() {
    if(uploadTasks != null){
      List<UploadTask> tasks;
      synchronized (uploadTasks) {
        // Copied under the lock so that the resume calls run without holding it.
        tasks = new ArrayList<>(uploadTasks.values());
      }
      for(UploadTask task:tasks){
        if(task != null){
          task.resume();
        }
      }
    }
  }
  
  private void restoreUploads() {
    WorkThreadPool.execute(() -> restoreUploadTasks());
  }
  
  private void restoreUploadTasks() {
    List<UgcVideoInfo> list = loadVideoInfos();
    if (!FP.empty(list)) {
      // Holds every restored record, including those of other users, even though only the current
      // user's are resubmitted.
      synchronized (uploadingVideos) {
        uploadingVideos.clear();
        uploadingVideos.addAll(list);
      }
      
      // Without a valid session nothing is resubmitted and no init callbacks run, though
      // uploadingVideos is already filled.
      if (UserManager.checkSessionValid()) {
        ArrayList<UploadBean> taskList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
          UgcVideoInfo videoInfo = list.get(i);
          // only resume uploads owned by the current user
          if (videoInfo.uid.equals(UserManager.getCurrentUser().getUid())) {
            // The index in the full list becomes uploadId, so ids can skip numbers, e.g.
            // current-user videos at positions 0 and 2 get ids 0 and 2.
            final UploadBean uploadBean = createUploadBean(i, videoInfo);
            UploadManager.getInstance().addTask(uploadBean);
            // Each resubmission goes through prepareUpload on its own pool job.
            WorkThreadPool.execute(() -> {
              resumeUpload(uploadBean, videoInfo);
              });
            
            taskList.add(uploadBean);
          }
        }

        // Callbacks fire only when at least one upload was resubmitted.
        if (!FP.empty(taskList)) {
          postInitFinish(taskList);
        }
      } else {
        DebugLog.debug(TAG, "user no login!");
      }
    }
  }
  
  private void resumeUpload(UploadBean uploadBean, UgcVideoInfo info) {
    DraftVideoInfo draftVideoInfo = findDraftByPath(info.draftPath);
    prepareUpload(uploadBean, info, draftVideoInfo);
  }

  private DraftVideoInfo findDraftByPath(String draftPath) {
    if (TextUtils.isEmpty(draftPath)) {
      return null;
    }
    
    // A draft matches when its id equals the path's hashCode widened to long; the scan runs from
    // the end, so the last matching draft wins.
    final long draftId = draftPath.hashCode();
    List<DraftVideoInfo> draftList = RecordDraftImpl.getInstance().getDrafts();
    if (draftList != null) {
      for (int i = draftList.size() - 1; i >= 0; i--) {
        DraftVideoInfo info = draftList.get(i);
        if (info != null && draftId == info.id) {
          return info;
        }
      }
    }
    
    return null;
  }
  
  private static UploadBean createUploadBean(int index, UgcVideoInfo info) {
    UploadBean bean = new UploadBean();
    bean.uploadId = index;
    bean.uploadVideoTitle = info.title;
    bean.uploadImage = info.coverPath;
    bean.uploadVideoPath = info.videoPath;
    bean.from = info.from;
    return bean;
  }
  
  /**
   * cancel upload
   * @return return local saved video path
   */
  private String cancelUpload(final UgcVideoInfo info) {
    // set status
    info.state = 3;
    // The cancel event is posted before the task, list entry and row are removed.
    UgcVideoEvent event = new UgcVideoEvent(3, info);
    EventBus.getDefault().post(event);
    
    synchronized (uploadTasks) {
      uploadTasks.remove(taskKey(info));
    }
    
    synchronized (uploadingVideos) {
      uploadingVideos.remove(info);
    }
    
    videoInfoDao.delete(info);
    return info.videoPath;
  }
  
  private void markUploadFailed(final UgcVideoInfo info) {
    // set status
    info.state = 4;
    // Only the state and the event change; the task and the list entry stay, so a later network
    // reconnect can resume it.
    EventBus.getDefault().post(new UgcVideoEvent(4, info));
  }
  
  public UgcVideoInfo findVideoByPath(String path) {
    // Returns the first record whose videoPath exactly equals path, or null.
    if (!FP.empty(uploadingVideos)) {
      synchronized (uploadingVideos) {
        for (UgcVideoInfo video : uploadingVideos) {
          if (video.videoPath.equals(path)) {
            return video;
          }
        }
      }
    }
    
    return null;
  }
  
}
