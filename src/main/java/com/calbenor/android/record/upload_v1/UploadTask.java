/*
 * Drives one video upload through a series of server calls on a single thread: get a token, ask
 * what the server already holds, upload the cover, ask about the video's progress, send the video
 * in chunks, and save the record. The integer state picks the step that runStateMachine's loop
 * runs next; each step makes at most one request, writes the server's answer into the shared
 * UgcVideoInfo and chooses the following state with setState. Failures go through the handle*Error
 * methods, which ask this task's RetryPolicy whether to repeat the same state or stop in state 7.
 * nextState keeps the last step that succeeded so that resume can restart there on the thread
 * pool. Listener updates pass through notifyState, which drops repeats.
 */
package com.calbenor.android.record.upload_v1;

import android.os.SystemClock;

import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.bridge.upload.bean.UploadBean;
import com.calbenor.android.analytics.UploadPerfLog;
import com.calbenor.android.entity.upload.GetUploadInfoResponse;
import com.calbenor.android.entity.upload.GetUploadTokenBean;
import com.calbenor.android.entity.upload.UploadResponse;
import com.calbenor.android.record.http.OkHttpClientUtils;
import com.calbenor.android.record.http.RainbowHttpException;
import com.calbenor.android.record.http.RequestParams;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.base.HttpRequester;
import com.calbenor.base.network.base.common.MGException;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class UploadTask
  implements Runnable
{
  private static final String TAG = "a";
  private final boolean debugLog;
  /**
   * Loop condition of runStateMachine; set only on reaching state 7 or 8, and cleared by resume.
   */
  private boolean finished = false;
  private UploadListener listener;
  /**
   * Last step whose request succeeded, where resume restarts. saveRecord never sets it, so after a
   * failed save it still names an earlier step, such as 5, whose skip checks lead back to 6 once
   * the video is complete on the server.
   */
  private int nextState;
  /**
   * Snapshot of the last notification sent, used by notifyState to drop repeats.
   */
  private ProgressState lastProgress;
  private RetryPolicy retryPolicy;
  private int state;
  /**
   * Message set with the latest state change; the next notification carries it.
   */
  private String stateMessage;
  private UploadBean taskHandle;
  private UgcVideoInfo videoInfo;
  
  /**
   * Starts at step 1 with a RetryPolicy of its own, so retry counts belong to this task alone.
   */
  public UploadTask(UploadBean handle, UgcVideoInfo videoInfo)
  {
    this.taskHandle = handle;
    this.videoInfo = videoInfo;
    this.retryPolicy = new RetryPolicy();
    this.debugLog = AppHolder.isDebug();
    this.state = 1;
    this.nextState = 1;
    this.stateMessage = "get upload token";
  }
  
  public void setListener(UploadListener listener)
  {
    this.listener = listener;
  }
  
  @Override
  public void run()
  {
    runStateMachine();
  }
  
  /**
   * Runs steps on the caller's thread until a terminal state. Each pass runs one step, which
   * either changes state through setState or leaves it unchanged so the step repeats. Steps 3 and
   * 5 send no start notification here; their progress callbacks report instead.
   */
  private void runStateMachine()
  {
    while (!this.finished) {
      switch (this.state)
      {
      default: 
        break;
      case 1: 
        notifyState(1, 0, 0, this.stateMessage);
        requestUploadToken();
        break;
      case 2: 
        notifyState(2, 0, 0, this.stateMessage);
        requestUploadInfo();
        break;
      case 3: 
        uploadCover();
        break;
      case 4: 
        notifyState(4, 0, 0, this.stateMessage);
        requestVideoInfo();
        break;
      case 5: 
        uploadVideoChunk();
        break;
      case 6: 
        notifyState(6, 0, 0, this.stateMessage);
        saveRecord();
        break;
      case 7: 
        // State 7 ends the run after a step stopped retrying; resume can continue the task from
        // nextState.
        notifyState(7, 0, 100, this.stateMessage);
        this.finished = true;
        break;
      case 8: 
        // Success reports step 6 at 100 and then state 8. The two snapshots differ in stage, so
        // notifyState sends both.
        notifyState(6, 0, 100, this.stateMessage);
        notifyState(8, 0, 100, this.stateMessage);
        this.finished = true;
      }
    }
  }
  
  /**
   * Acts only on a task that is finished and did not succeed, that is, one in state 7. A task that
   * is running, or has not started yet, has finished set to false and is left alone. Resume zeroes
   * only the retry count of the step it restarts, then submits the task to WorkThreadPool again.
   */
  public void resume()
  {
    if ((this.finished) && (this.state != 8))
    {
      this.finished = false;
      this.state = this.nextState;
      this.retryPolicy.resetRetry(this.state);
      WorkThreadPool.execute(this);
    }
  }
  
  public boolean isRunning()
  {
    return !this.finished;
  }
  
  /**
   * All the handle*Error methods work the same way: a granted retry keeps the step's state, so the
   * loop repeats it after RetryPolicy's pause; otherwise the task moves to 7. Because notifyState
   * drops repeats, a retried step 1 does not notify the listener a second time.
   */
  private void handleTokenError(MGException exception)
  {
    if (this.retryPolicy.shouldRetry(1, exception)) {
      setState(1, "retry get upload token");
    } else {
      setState(7, "retry get upload token error");
    }
  }
  
  private void requestUploadToken()
  {
    // A token already held in videoInfo sends the task straight to step 2 with no request.
    if (!FP.isEmpty(this.videoInfo.token))
    {
      setState(2, "get upload info");
    }
    else
    {
      HashMap<String, String> postParams = new HashMap();
      postParams.put("process", "process_get_token");
      UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "start", postParams);
      try
      {
        long beginTime = SystemClock.elapsedRealtime();
        RequestParams params = new RequestParams();
        params.addParam("method", "getuploadtoken");
        // postForObject reports failures as MGException, which the catch below handles. A reply
        // with a nonzero status is turned into an MGException from that status, so both paths end
        // in handleTokenError.
        GetUploadTokenBean responseObj = HttpRequester.getInstance().postForObject(this.videoInfo.uploadUrl, params.getParams(), GetUploadTokenBean.class);
        if (responseObj.getStatus() == 0)
        {
          this.nextState = 1;
          this.videoInfo.token = responseObj.getData();
          // Duration is the elapsed realtime since just before the request was built, in
          // milliseconds.
          postParams.put("duration", String.valueOf(SystemClock.elapsedRealtime() - beginTime));
          UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "finish", postParams);
          setState(2, "get upload info");
        }
        else
        {
          logError("get upload token failed, response:" + responseObj.toString());
          MGException exception = MGException.fromErrorCode(responseObj.getStatus());
          postParams.put("error_code", String.valueOf(exception.getErrorCode()));
          postParams.put("error_msg", exception.getMessage());
          UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
          
          handleTokenError(exception);
        }
      }
      catch (MGException exception)
      {
        logError("get upload token failed, exception:" + exception.getMessage());
        MGException mgException = MGException.fromThrowable(exception);
        postParams.put("error_code", String.valueOf(mgException.getErrorCode()));
        postParams.put("error_msg", mgException.getMessage());
        UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
        handleTokenError(mgException);
      }
    }
  }
  
  private void handleInfoError(MGException exception)
  {
    if (this.retryPolicy.shouldRetry(2, exception)) {
      setState(2, "retry get info");
    } else {
      setState(7, "retry get info error");
    }
  }
  
  private void requestUploadInfo()
  {
    // With a picked cover already complete on the server, the getinfo request is skipped and the
    // task goes directly to chunk uploads.
    if ((this.videoInfo.pickCover) && (this.videoInfo.uploadCoverLength >= this.videoInfo.coverLength))
    {
      setState(5, "upload video chunk");
    }
    else
    {
      HashMap<String, String> postParams = new HashMap();
      postParams.put("process", "process_get_info");
      UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "start", postParams);
      try
      {
        long beginTime = SystemClock.elapsedRealtime();
        RequestParams params = new RequestParams();
        params.addParam("method", "getinfo");
        params.addParam("token", this.videoInfo.token);
        params.addLongParam("video_total_length", this.videoInfo.videoLength);
        // Whether a cover was picked decides both the flag and img_total_length, which is 0 when
        // no cover was picked.
        params.addParam("user_upload_snapshot", this.videoInfo.pickCover ? "1" : "0");
        if (this.videoInfo.pickCover) {
          params.addLongParam("img_total_length", this.videoInfo.coverLength);
        } else {
          params.addIntParam("img_total_length", 0);
        }
        params.addParam("md5", this.videoInfo.coverMd5);
        GetUploadInfoResponse infoResponse = HttpRequester.getInstance().postForObject(this.videoInfo.uploadUrl, params.getParams(), GetUploadInfoResponse.class);
        if ((infoResponse.getStatus() == 0) && (infoResponse.getData() != null))
        {
          this.nextState = 2;
          // The server's byte counts become the resume offsets that steps 3 and 5 use.
          this.videoInfo.uploadCoverLength = infoResponse.getData().getImgUploadSize();
          this.videoInfo.uploadVideoLength = infoResponse.getData().getVideoUploadSize();
          postParams.put("have_upload", String.valueOf(this.videoInfo.uploadCoverLength));
          postParams.put("duration", String.valueOf(SystemClock.elapsedRealtime() - beginTime));
          UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "finish", postParams);
          // With no picked cover, or with the cover already complete, steps 3 and 4 are skipped
          // and the task goes to 5; otherwise step 3 uploads the rest of the cover.
          if ((!this.videoInfo.pickCover) || (this.videoInfo.uploadCoverLength >= this.videoInfo.coverLength)) {
            setState(5, "upload video chunk");
          } else {
            setState(3, "upload cover");
          }
        }
        else
        {
          logError("get info failed, response:" + infoResponse.toString());
          MGException exception = MGException.fromErrorCode(infoResponse.getStatus());
          postParams.put("error_code", String.valueOf(exception.getErrorCode()));
          postParams.put("error_msg", exception.getMessage());
          UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
          
          handleInfoError(exception);
        }
      }
      catch (MGException exception)
      {
        logError("get info failed, exception:" + exception.getMessage());
        MGException mgException = MGException.fromThrowable(exception);
        postParams.put("error_code", String.valueOf(mgException.getErrorCode()));
        postParams.put("error_msg", mgException.getMessage());
        UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
        handleInfoError(mgException);
      }
    }
  }
  
  private void handleCoverError(MGException exception)
  {
    if (this.retryPolicy.shouldRetry(3, exception)) {
      setState(3, "retry upload cover");
    } else {
      setState(7, "retry upload cover error");
    }
  }
  
  private void uploadCover()
  {
    // A cover already complete moves on to step 4. A count of 0 never counts as complete, even for
    // a cover whose length is 0.
    if ((this.videoInfo.uploadCoverLength > 0L) && (this.videoInfo.uploadCoverLength >= this.videoInfo.coverLength))
    {
      setState(4, "get video upload info");
    }
    else
    {
      HashMap<String, String> postParams = new HashMap();
      postParams.put("process", "process_upload_image");
      postParams.put("upload_length", String.valueOf(this.videoInfo.coverLength - this.videoInfo.uploadCoverLength));
      UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "start", postParams);
      try
      {
        // Without a picked cover, a skip report follows the start report already sent, and the
        // task goes to 5.
        if (!this.videoInfo.pickCover)
        {
          UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "skip", postParams);
          setState(5, "upload video chunk");
        }
        else
        {
          long beginTime = SystemClock.elapsedRealtime();
          RequestParams params = new RequestParams();
          params.addParam("method", "uploadimg");
          params.addParam("token", this.videoInfo.token);
          params.addLongParam("total_length", this.videoInfo.coverLength);
          // Only the missing tail is sent: offset is the server's count and length is the
          // remainder. The file stream is advanced by the same count, so its first byte matches
          // offset.
          params.addLongParam("length", this.videoInfo.coverLength - this.videoInfo.uploadCoverLength);
          params.addLongParam("offset", this.videoInfo.uploadCoverLength);
          params.addParam("md5", this.videoInfo.coverMd5);
          InputStream inputStream = new FileInputStream(new File(this.videoInfo.coverPath));
          if (this.videoInfo.uploadCoverLength > 0L) {
            inputStream.skip(this.videoInfo.uploadCoverLength);
          }
          params.setStreamUnknownLength("data", this.videoInfo.coverPath, inputStream, "image/jpg");
          
          UploadResponse uploadResponse = OkHttpClientUtils.getInstance().requestObject(this.videoInfo.uploadUrl, params, new OkHttpClientUtils.OnProgressHttpListener()
          {
            @Override
            public boolean onResponse(String responseStr)
            {
              return false;
            }
            
            @Override
            public void onFailure(RainbowHttpException exception) {}
            
            @Override
            public void onProgress(long total, long current)
            {
              // Progress counts bytes already on the server plus bytes sent by this request,
              // multiplied in long before the cast. For a 200,000-byte cover with 50,000 stored
              // and 50,000 sent: (50,000 + 50,000) * 100 / 200,000 = 50.
              int progress = (int)((UploadTask.this.videoInfo.uploadCoverLength + current) * 100L / UploadTask.this.videoInfo.coverLength);
              UploadTask.this.notifyState(3, 5, progress, UploadTask.this.stateMessage);
              DebugLog.debugToFile(TAG, "id:" + UploadTask.this.videoInfo.id + " -> uploading cover, percent:" + progress, UploadTask.this.debugLog);
            }
          }, UploadResponse.class);
          if ((uploadResponse.getStatus() == 0) && (uploadResponse.getData() != null))
          {
            this.nextState = 3;
            // The server's count replaces the local one. If the md5 check flag is set, the cover
            // is done and the task goes to 5; otherwise step 3 runs again from the new offset.
            // Success does not reset step 3's retry count.
            this.videoInfo.uploadCoverLength = uploadResponse.getData().getUploadSize();
            if (uploadResponse.getData().isCheckMd5())
            {
              postParams.put("have_upload", String.valueOf(this.videoInfo.uploadCoverLength));
              postParams.put("duration", String.valueOf(SystemClock.elapsedRealtime() - beginTime));
              UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "finish", postParams);
              
              setState(5, "upload video chunk");
            }
            else
            {
              setState(3, "upload cover");
            }
          }
          else
          {
            logError("upload cover failed, response:" + uploadResponse.getStatus());
            MGException exception = MGException.fromErrorCode(uploadResponse.getStatus());
            postParams.put("error_code", String.valueOf(exception.getErrorCode()));
            postParams.put("error_msg", exception.getMessage());
            UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
            handleCoverError(exception);
          }
        }
      }
      catch (Exception exception)
      {
        logError("upload cover failed, exception:" + exception.getMessage());
        MGException mgException = MGException.fromThrowable(exception);
        postParams.put("error_code", String.valueOf(mgException.getErrorCode()));
        postParams.put("error_msg", mgException.getMessage());
        UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
        handleCoverError(mgException);
      }
    }
  }
  
  private void handleVideoInfoError(MGException exception)
  {
    if (this.retryPolicy.shouldRetry(4, exception)) {
      setState(4, "retry get video info");
    } else {
      setState(7, "retry get video info error");
    }
  }
  
  private void requestVideoInfo()
  {
    // Skips the request when the video is already complete; a count of 0 is never treated as
    // complete.
    if ((this.videoInfo.uploadVideoLength > 0L) && (this.videoInfo.uploadVideoLength >= this.videoInfo.videoLength))
    {
      setState(6, "save record");
    }
    else
    {
      HashMap<String, String> postParams = new HashMap();
      postParams.put("process", "process_get_videoinfo");
      UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "start", postParams);
      try
      {
        long beginTime = SystemClock.elapsedRealtime();
        RequestParams params = new RequestParams();
        params.addParam("method", "getvideoinfo");
        params.addParam("token", this.videoInfo.token);
        params.addLongParam("total_length", this.videoInfo.videoLength);
        UploadResponse response = HttpRequester.getInstance().postForObject(this.videoInfo.uploadUrl, params.getParams(), UploadResponse.class);
        if ((response.getStatus() == 0) && (response.getData() != null))
        {
          this.nextState = 4;
          this.videoInfo.uploadVideoLength = response.getData().getUploadSize();
          postParams.put("have_upload", String.valueOf(this.videoInfo.uploadVideoLength));
          postParams.put("duration", String.valueOf(SystemClock.elapsedRealtime() - beginTime));
          UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "finish", postParams);
          // Any count other than the full length, smaller or larger, sends the task to chunk
          // uploads; only an exact match goes to saving.
          if (this.videoInfo.uploadVideoLength != this.videoInfo.videoLength) {
            setState(5, "upload video chunk");
          } else {
            setState(6, "save video record");
          }
        }
        else
        {
          logError("get video info failed, response:" + response.toString());
          MGException exception = MGException.fromErrorCode(response.getStatus());
          postParams.put("error_code", String.valueOf(exception.getErrorCode()));
          postParams.put("error_msg", exception.getMessage());
          UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
          handleVideoInfoError(exception);
        }
      }
      catch (MGException exception)
      {
        logError("get video info failed, exception:" + exception.getMessage());
        MGException mgException = MGException.fromThrowable(exception);
        postParams.put("error_code", String.valueOf(mgException.getErrorCode()));
        postParams.put("error_msg", mgException.getMessage());
        UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
        handleVideoInfoError(mgException);
      }
    }
  }
  
  private void handleChunkError(MGException exception)
  {
    if (this.retryPolicy.shouldRetry(5, exception)) {
      setState(5, "retry upload video chunk");
    } else {
      setState(7, "retry upload video chunk error");
    }
  }
  
  private void uploadVideoChunk()
  {
    // Same completion test as requestVideoInfo. Here it also ends the chunk loop once the server's
    // count reaches the video length.
    if ((this.videoInfo.uploadVideoLength > 0L) && (this.videoInfo.uploadVideoLength >= this.videoInfo.videoLength))
    {
      setState(6, "save record");
    }
    else
    {
      HashMap<String, String> postParams = new HashMap();
      postParams.put("process", "process_upload_video");
      postParams.put("upload_length", String.valueOf(this.videoInfo.videoLength - this.videoInfo.uploadVideoLength));
      UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "start", postParams);
      // For a 1,300,000-byte video with 1,048,576 bytes stored, 251,424 bytes remain; that is
      // below the cap, so the whole remainder becomes the final chunk.
      try
      {
        // at most 512 KiB are sent per request
        long chunkSize = this.videoInfo.videoLength - this.videoInfo.uploadVideoLength >= 524288L ? 524288L : this.videoInfo.videoLength - this.videoInfo.uploadVideoLength;
        long beginTime = SystemClock.elapsedRealtime();
        RequestParams params = new RequestParams();
        params.addParam("method", "uploadvideo");
        params.addParam("token", this.videoInfo.token);
        params.addLongParam("total_length", this.videoInfo.videoLength);
        params.addLongParam("offset", this.videoInfo.uploadVideoLength);
        params.addLongParam("length", chunkSize);
        params.addParam("md5", this.videoInfo.videoMd5);
        InputStream inputStream = new FileInputStream(new File(this.videoInfo.videoPath));
        if (this.videoInfo.uploadVideoLength > 0L) {
          inputStream.skip(this.videoInfo.uploadVideoLength);
        }
        // chunkSize is passed as the stream length, matching the length parameter sent with the
        // request.
        params.setStream("data", this.videoInfo.videoPath, inputStream, chunkSize, "video/mp4");
        
        UploadResponse response = OkHttpClientUtils.getInstance().requestObject(this.videoInfo.uploadUrl, params, new OkHttpClientUtils.OnProgressHttpListener()
        {
          @Override
          public boolean onResponse(String responseStr)
          {
            return false;
          }
          
          @Override
          public void onFailure(RainbowHttpException exception) {}
          
          @Override
          public void onProgress(long total, long current)
          {
            // For the video above with 130,000 bytes of this chunk sent: (1,048,576 + 130,000) *
            // 100 / 1,300,000 = 90.66, which the cast truncates to 90.
            int progress = (int)((UploadTask.this.videoInfo.uploadVideoLength + current) * 100L / UploadTask.this.videoInfo.videoLength);
            UploadTask.this.notifyState(5, 5, progress, UploadTask.this.stateMessage);
            DebugLog.debugToFile(TAG, 
              "id:" + UploadTask.this.videoInfo.id + " -> uploading video chunk, precent:" + progress, 
              UploadTask.this.debugLog);
          }
        }, UploadResponse.class);
        if ((response.getStatus() == 0) && (response.getData() != null))
        {
          // After each chunk, the server's count becomes the next offset. Without the md5 flag,
          // more remains and step 5 runs again for the next chunk. Step 5's retry count is not
          // reset between chunks, so one budget covers every chunk in a run.
          this.nextState = 5;
          this.videoInfo.uploadVideoLength = response.getData().getUploadSize();
          if (response.getData().isCheckMd5())
          {
            postParams.put("check_md5", "true");
            postParams.put("have_upload", String.valueOf(this.videoInfo.uploadVideoLength));
            postParams.put("duration", String.valueOf(SystemClock.elapsedRealtime() - beginTime));
            UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "finish", postParams);
            
            setState(6, "save video record");
          }
          else
          {
            postParams.put("check_md5", "false");
            postParams.put("have_upload", String.valueOf(this.videoInfo.uploadVideoLength));
            UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "finish", postParams);
            
            setState(5, "upload video next chunk");
          }
        }
        else
        {
          logError("upload video chunk failed, response:" + response.getStatus());
          MGException exception = MGException.fromErrorCode(response.getStatus());
          postParams.put("error_code", String.valueOf(exception.getErrorCode()));
          postParams.put("error_msg", exception.getMessage());
          UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
          handleChunkError(exception);
        }
      }
      catch (Exception exception)
      {
        logError("upload video chunk failed, exception=" + exception.getMessage());
        MGException mgException = MGException.fromThrowable(exception);
        postParams.put("error_code", String.valueOf(mgException.getErrorCode()));
        postParams.put("error_msg", mgException.getMessage());
        UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
        handleChunkError(mgException);
      }
    }
  }
  
  private void handleSaveError(MGException exception)
  {
    // Error 599 from saving is handled as a cover failure, and any retry is counted under step 3.
    // A granted retry moves the task back to step 3. If the cover is complete, that step passes to
    // 4, which returns to 6 if the video is complete.
    if (exception.getErrorCode() == 599) {
      handleCoverError(exception);
    } else if (this.retryPolicy.shouldRetry(6, exception)) {
      setState(6, "retry save record");
    } else {
      setState(7, "retry save record error");
    }
  }
  
  /**
   * Sends the record's metadata with the token. This runs every time state 6 is entered, with no
   * completion check.
   */
  private void saveRecord()
  {
    HashMap<String, String> postParams = new HashMap();
    postParams.put("process", "process_save_videoinfo");
    UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "start", postParams);
    try
    {
      long beginTime = SystemClock.elapsedRealtime();
      RequestParams params = new RequestParams();
      params.addParam("method", "saverecord");
      params.addParam("token", this.videoInfo.token);
      params.addParam("hashtag", this.videoInfo.hashtag);
      params.addIntParam("is_front_camera", this.videoInfo.isFrontCamera);
      params.addIntParam("bgmusic_song_id", this.videoInfo.musicId);
      params.addParam("bgmusic_song_title", this.videoInfo.musicTitle);
      params.addParam("user_upload_snapshot", this.videoInfo.pickCover ? "1" : "0");
      params.addParam("title", this.videoInfo.title);
      params.addParam("longitude", this.videoInfo.longitude);
      params.addParam("latitude", this.videoInfo.latitude);
      params.addLongParam("duration", this.videoInfo.duration);
      params.addParam("privateStatus", this.videoInfo.privateStatus);
      // recording is "2" only when from equals "album", and "3" for any other value, including
      // null.
      if ("album".equals(this.videoInfo.from)) {
        params.addParam("recording", "2");
      } else {
        params.addParam("recording", "3");
      }
      UploadResponse response = HttpRequester.getInstance().postForObject(this.videoInfo.uploadUrl, params.getParams(), UploadResponse.class);
      if ((response.getStatus() == 0) && (response.getData() != null))
      {
        // The server's id and title go into the shared UploadBean before the move to 8, so the
        // final callbacks receive a handle that carries them.
        this.taskHandle.uploadVideoId = response.getData().getId();
        this.taskHandle.uploadVideoTitle = response.getData().getTitle();
        postParams.put("duration", String.valueOf(SystemClock.elapsedRealtime() - beginTime));
        postParams.put("video_id", response.getData().getId());
        postParams.put("video_title", response.getData().getTitle());
        UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "finish", postParams);
        setState(8, "success");
      }
      else
      {
        logError("save record failed, response:" + response.toString());
        MGException exception = MGException.fromErrorCode(response.getStatus());
        postParams.put("error_code", String.valueOf(exception.getErrorCode()));
        postParams.put("error_msg", exception.getMessage());
        UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
        handleSaveError(exception);
      }
    }
    catch (MGException exception)
    {
      logError("save record failed, exception:" + exception.getMessage());
      MGException mgException = MGException.fromThrowable(exception);
      postParams.put("error_code", String.valueOf(mgException.getErrorCode()));
      postParams.put("error_msg", mgException.getMessage());
      UploadPerfLog.reportUploadActionWithExtras(this.videoInfo, "error", postParams);
      handleSaveError(mgException);
    }
  }
  
  /**
   * Only stores the new state and message; the change takes effect on the loop's next pass, after
   * the current step method returns.
   */
  private void setState(int state, String message)
  {
    DebugLog.debugToFile(TAG, "id:" + this.videoInfo.id + " -> pre-state:" + this.state + ", new-state:" + state + ", msg:" + message, this.debugLog);
    
    this.stateMessage = message;
    this.state = state;
  }
  
  /**
   * Builds a snapshot of stage, total and progress and skips the listener when it equals the
   * previous one, so repeated percentages during an upload give one callback each. lastProgress is
   * updated even when no listener is set.
   */
  private void notifyState(int state, int total, int progress, String msg)
  {
    ProgressState progressState = new ProgressState(state, total, progress);
    if (progressState.isSameAs(this.lastProgress)) {
      return;
    }
    this.lastProgress = progressState;
    if (this.listener != null) {
      this.listener.onTaskState(this.taskHandle, this.videoInfo, state, total, progress, msg);
    }
  }
  
  private void logError(String error)
  {
    DebugLog.errorToFile(TAG, error, this.debugLog);
  }
  
  /**
   * Snapshot compared field by field in isSameAs. A null previous snapshot never matches, so the
   * first notification is always sent.
   */
  static class ProgressState
  {
    int stage;
    int total;
    int progress;
    
    ProgressState(int stage, int total, int progress)
    {
      this.stage = stage;
      this.total = total;
      this.progress = progress;
    }
    
    boolean isSameAs(ProgressState last)
    {
      return (last != null) && (last.stage == this.stage) && (last.total == this.total) && (last.progress == this.progress);
    }
  }
}
