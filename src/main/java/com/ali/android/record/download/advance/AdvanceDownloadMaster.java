/*
 * Runs one download end to end on the calling thread. It probes the total length and returns early
 * when a file of that length already exists. Otherwise it splits the byte range into four parts,
 * or one part when the length is unknown, and hands each part to an AdvanceDownloadSlaver on the
 * executor. Slaver callbacks arrive on executor threads and update shared state under the
 * slaverMap lock. run's thread polls that state in monitor every 300 ms until no slaver is active.
 * Finished parts are joined into filePath, and the outcome is reported through onSuccess, onFailed
 * or onQuit.
 */
package com.ali.android.record.download.advance;

import android.os.SystemClock;
import android.support.v4.util.ArrayMap;

import com.calbenor.base.util.FP;
import com.calbenor.base.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;

/**
 * @detail 进阶下载主管线程
 */
public class AdvanceDownloadMaster implements Runnable {

  private OnMasterCallback callback;
  private ExecutorService executor;
  /**
   * Last id handed out; nextSlaverId increments it first, so ids start at 1.
   */
  private int slaverCount = 0;
  private String url;
  private String filePath;
  /**
   * Written by slaver callbacks under the slaverMap lock and read by the monitor loop to decide
   * when to stop.
   */
  private boolean finished;
  private boolean quit;
  /**
   * Set by probeLength when the probed length or part count differs from metaData. splitParts then
   * deletes existing part files, so a slaver cannot skip its download because of a stale part.
   */
  private boolean needsRebuild;
  private long totalLength;
  private ArrayMap<Integer, AdvanceDownloadSlaver> slaverMap;
  /**
   * Parallel arrays indexed by part number, sized 4 or 1 by splitParts; slaverIds maps each part
   * to its key in slaverMap.
   */
  private int[] slaverIds;
  private String[] partPaths;
  private long[] startOffsets;
  private long[] endOffsets;
  /**
   * Starts as the shared DEFAULT exception and is replaced when parts fail or combining fails.
   */
  private AdvanceDownloadException error;
  private String statusMessage;
  private int responseCode;
  private AdvanceDownloadTool.AdvanceDownloadMetaData metaData;
  private SlaverRetryStrategy retryPolicy;

  public AdvanceDownloadMaster(ExecutorService executor,
                               AdvanceDownloadTool.AdvanceDownloadMetaData metaData,
                               String url, String filePath) {
    this.executor = executor;
    this.metaData = metaData;
    this.retryPolicy = new SlaverRetryStrategy();
    this.slaverMap = new ArrayMap<Integer, AdvanceDownloadSlaver>();
    this.url = url;
    this.filePath = filePath;
    this.error = AdvanceDownloadException.DEFAULT;
  }

  @Override
  public void run() {
    try {
      // probeLength must run first, because checkExistingFile and splitParts both depend on the
      // totalLength and needsRebuild it sets.
      probeLength();
      boolean existFile = checkExistingFile();
      if (existFile) {
        return;
      }
      splitParts();
      if (callback != null) {
        callback.onStart(this);
      }

      // Slavers still in the map are cancelled before the map is rebuilt. Holding the lock keeps
      // callbacks from early-finishing slavers from seeing a half-filled map.
      synchronized (slaverMap) {
        if (slaverMap.size() > 0) {
          for (AdvanceDownloadSlaver slaver : slaverMap.values()) {
            slaver.cancel();
          }
        }
        slaverMap.clear();

        for (int i = 0; i < partPaths.length; i++) {
          AdvanceDownloadSlaver slaver = createSlaver(url, partPaths[i],
                  startOffsets[i], endOffsets[i]);
          startSlaver(slaver);
          slaverIds[i] = slaver.getId();
          slaverMap.put(slaverIds[i], slaver);
        }
      }
      monitor();
    } catch (Exception e) {
      // Failures from probing, file checks or slaver setup are reported with the last probed
      // response code. It is still 0 if the probe connection itself failed.
      if (callback != null) {
        error = AdvanceDownloadException.ofCode(responseCode, e);
        callback.onFailed(this, error);
      }
    }
  }

  /**
   * Opens an unbounded range request (0 to -1) only to read sizes. Content-Length is used when
   * positive, otherwise the connection's Range total, and the stream is closed without reading the
   * body.
   */
  private void probeLength() throws IOException {
    BaseNetwork.RequestOptions options = newConnectionOptions();
    BaseNetwork.ByteRange range = newByteRange();
    INetwork network = newNetwork();
    INetwork.IConnection conn = network.connect(url, options, range);
    long contentLength = conn.getContentLength();
    long rangeTotalEnd = conn.getRangeTotal();
    if (contentLength <= 0) {
      range.end = rangeTotalEnd;
    } else {
      range.end = contentLength;
    }
    totalLength = range.end;
    responseCode = conn.getResponseCode();
    conn.getInputStream().close();
    if (totalLength != metaData.length) {
      needsRebuild = true;
    }
    // A known length gets 4 parts; a length of 0 or less gets one part over the whole file. Both
    // values are written back into metaData.
    int parts = totalLength > 0 ? 4 : 1;
    if (parts != metaData.parts) {
      needsRebuild = true;
    }
    metaData.parts = parts;
    metaData.length = totalLength;
    if (callback != null) {
      callback.getTotalLength(totalLength);
    }
  }

  private BaseNetwork.RequestOptions newConnectionOptions() {
    return new BaseNetwork.RequestOptions();
  }

  private BaseNetwork.ByteRange newByteRange() {
    BaseNetwork.ByteRange range = new BaseNetwork.ByteRange();
    range.start = 0L;
    range.end = -1L;
    return range;
  }

  private INetwork newNetwork() {
    return new BaseNetwork();
  }

  private boolean checkExistingFile() {
    File file = new File(filePath);
    // A file whose size equals the probed length counts as already downloaded. Anything else at
    // filePath, including a partial file, is deleted before starting.
    if (file.exists() && file.length() > 0 && file.length() == totalLength) {
      finished = true;
      statusMessage = "download file exists, it has already success before.";
      if (callback != null) {
        callback.onSuccess(this);
      }
      return true;
    } else {
      file.delete();
    }
    return false;
  }

  /**
   * Example with totalLength 1003: the average is 250, giving parts [0,250], [250,500], [500,750]
   * and [750,1003]. The last part takes the remainder, and each part starts at the previous part's
   * end. With an unknown length, the single part writes straight to filePath with end -1.
   */
  private void splitParts() {
    if (totalLength > 0) {
      long partAvgLength = totalLength / 4;
      slaverIds = new int[4];
      partPaths = new String[4];
      startOffsets = new long[4];
      endOffsets = new long[4];
      partPaths[0] = filePath + ".part" + 0;
      if (needsRebuild) {
        FileUtil.deleteFile(new File(partPaths[0]));
      }
      startOffsets[0] = 0;
      endOffsets[0] = partAvgLength;
      for (int i = 1; i < 4; i++) {
        partPaths[i] = filePath + ".part" + i;
        if (needsRebuild) {
          FileUtil.deleteFile(new File(partPaths[i]));
        }
        startOffsets[i] = endOffsets[i - 1];
        if (i == 3) {
          endOffsets[i] = totalLength;
        } else {
          endOffsets[i] = startOffsets[i] + partAvgLength;
        }
      }
    } else {
      slaverIds = new int[1];
      partPaths = new String[1];
      startOffsets = new long[1];
      endOffsets = new long[1];
      partPaths[0] = filePath;
      if (needsRebuild) {
        FileUtil.deleteFile(new File(partPaths[0]));
      }
      startOffsets[0] = 0;
      endOffsets[0] = -1;
    }
  }

  private AdvanceDownloadSlaver createSlaver(
          String url, String filePath, long startOffset, long endOffset) {
    BaseNetwork.RequestOptions opts = newConnectionOptions();
    AdvanceDownloadSlaver slaver = new AdvanceDownloadSlaver(nextSlaverId(), url, filePath, opts);
    // Callbacks run on the slaver's executor thread. When retryPolicy allows, a failure is retried
    // by resubmitting the same slaver; otherwise it counts as a part failure.
    slaver.setCallback(new AdvanceDownloadSlaver.OnSlaverCallback() {
      @Override
      public void onQuit(AdvanceDownloadSlaver slaver) {

      }

      @Override
      public void onSuccess(AdvanceDownloadSlaver slaver) {
        onPartFinished(slaver);
      }

      @Override
      public void onFailed(
              AdvanceDownloadSlaver slaver, AdvanceDownloadException exception) {
        if (retryPolicy.shouldRetry(slaver)) {
          startSlaver(slaver);
        } else {
          onPartFailed(slaver);
        }
      }

      @Override
      public void onProgress(AdvanceDownloadSlaver slaver) {
      }
    });
    slaver.setRangeStart(startOffset);
    slaver.setRangeEnd(endOffset);
    return slaver;
  }

  private int nextSlaverId() {
    slaverCount++;
    return slaverCount;
  }

  /**
   * Marks the part done and joins the parts once every slaver in the map is finished. Clearing the
   * map leaves monitor no active slaver, so it stops.
   */
  private void onPartFinished(AdvanceDownloadSlaver slaver) {
    synchronized (slaverMap) {
      slaver.setFinished(true);
      // With a single part the slaver wrote filePath itself, so success only needs a non-empty
      // file there.
      if (partPaths.length == 1) {
        File file = new File(filePath);
        if (file.exists() && file.length() > 0) {
          slaverMap.clear();
          finished = true;
          statusMessage = "no need combined for one part";
        } else {
          finished = false;
          error = AdvanceDownloadException.ofMessage("one part error", error);
        }
        return;
      }

      boolean all = true;
      for (AdvanceDownloadSlaver s : slaverMap.values()) {
        if (!s.isFinished()) {
          all = false;
          break;
        }
      }
      if (all) {
        boolean success = combineParts(filePath, partPaths);
        slaverMap.clear();
        finished = success;
        if (!success) {
          error = AdvanceDownloadException.ofMessage("combine parts error", error);
        }
        statusMessage = "combined with result=" + success;
      }
    }
  }

  /**
   * Returns true without joining if targetPath already holds a non-empty file. Otherwise part 0 is
   * renamed to the target and the remaining parts are appended through a FileChannel.
   */
  private boolean combineParts(String targetPath, String[] partFiles) {
    if (FP.empty(targetPath) || FP.empty(partFiles)) {
      return false;
    }
    File targetFile = new File(targetPath);
    try {
      if (targetFile.exists() && targetFile.length() > 0) {
        return true;
      }

      new File(partFiles[0]).renameTo(targetFile);
      RandomAccessFile append = new RandomAccessFile(targetFile, "rw");
      // Writing starts at length - 1, so the first byte of part 1 overwrites the last byte of part
      // 0. Middle parts are copied without their last byte and the final part is copied whole, so
      // one byte is dropped at each junction where neighbouring parts share a boundary offset.
      if (targetFile.length() > 0) {
        append.seek(targetFile.length() - 1);
      }
      FileChannel appendChannel = append.getChannel();
      for (int i = 1; i < partFiles.length; i++) {
        File partFile = new File(partFiles[i]);
        FileInputStream partInStream = new FileInputStream(partFile);
        FileChannel partInChannel = partInStream.getChannel();
        if (i == partFiles.length - 1) {
          partInChannel.transferTo(0, partInChannel.size(), appendChannel);
        } else {
          partInChannel.transferTo(0, partInChannel.size() - 1, appendChannel);
        }
        partInStream.close();
        partInChannel.close();
        FileUtil.deleteFile(partFile);
      }
      append.close();
      appendChannel.close();
      // Removes whatever part paths remain, including part 0's path after its rename.
      deletePartFiles(partFiles);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private void deletePartFiles(String[] partFiles) {
    if (partFiles == null) {
      return;
    }
    for (String path : partFiles) {
      File file = new File(path);
      FileUtil.deleteFile(file);
    }
  }

  /**
   * Marks the part failed and rebuilds error from this slaver's codes plus error strings gathered
   * from the map. Collection stops at the first slaver that has not failed. The map is cleared and
   * finished set false only when every slaver has failed.
   */
  private void onPartFailed(AdvanceDownloadSlaver slaver) {
    synchronized (slaverMap) {
      boolean all = true;
      slaver.setFailed(true);
      StringBuilder sb = new StringBuilder();
      for (AdvanceDownloadSlaver s : slaverMap.values()) {
        if (s.getError() != null) {
          sb.append(s.getError().getErrorString()).append(";\n");
        }
        if (!s.isFailed()) {
          all = false;
          break;
        }
      }
      error = AdvanceDownloadException.ofResponse(slaver.getResponseCode(),
              slaver.getError().getErrorCode(), sb.toString());
      if (all) {
        slaverMap.clear();
        finished = false;
      }
    }
  }

  /**
   * Keeps slaverCount at least as large as any submitted id, so nextSlaverId never reuses one.
   * Retries resubmit the same slaver object with its existing id.
   */
  private void startSlaver(AdvanceDownloadSlaver slaver) {
    if (slaver.getId() > slaverCount) {
      slaverCount = slaver.getId();
    }
    executor.execute(slaver);
  }

  /**
   * Polls every 300 ms while any slaver is neither finished nor failed, and stops as soon as
   * finished is set. quit takes precedence over finished when the final callback is chosen.
   */
  private void monitor() {
    while (!finished && !quit) {
      if (hasActiveSlaver()) {
        reportProgress();
        SystemClock.sleep(300);
      } else {
        break;
      }
    }
    if (quit) {
      if (callback != null) {
        callback.onQuit(this);
      }
    } else {
      if (finished) {
        if (callback != null) {
          callback.onSuccess(this);
        }
      } else {
        if (callback != null) {
          callback.onFailed(this, error);
        }
      }
    }
  }

  private boolean hasActiveSlaver() {
    synchronized (slaverMap) {
      if (slaverMap.size() > 0) {
        for (AdvanceDownloadSlaver slaver : slaverMap.values()) {
          if (!slaver.isFinished() && !slaver.isFailed()) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Sums the slavers still in the map by part id; once the map is cleared, both totals report 0.
   */
  private void reportProgress() {
    long total = 0;
    long downloaded = 0;
    synchronized (slaverMap) {
      for (int i = 0; i < slaverIds.length; i++) {
        AdvanceDownloadSlaver slaver = slaverMap.get(slaverIds[i]);
        if (slaver != null) {
          total += slaver.getContentLength();
          downloaded += slaver.getDownloadedBytes();
        }
      }
    }
    if (callback != null) {
      callback.onProgress(this, total, downloaded);
    }
  }

  public void setCallback(OnMasterCallback callback) {
    this.callback = callback;
  }

  public OnMasterCallback getCallback() {
    return callback;
  }

  public String getFilePath() {
    return filePath;
  }

  public AdvanceDownloadTool.AdvanceDownloadMetaData getMetaData() {
    return metaData;
  }

  public String getUrl() {
    return url;
  }

  public AdvanceDownloadException getError() {
    return error;
  }

  public interface OnMasterCallback {
    void onStart(AdvanceDownloadMaster master);

    void getTotalLength(long length);

    void onQuit(AdvanceDownloadMaster master);

    void onSuccess(AdvanceDownloadMaster master);

    void onFailed(AdvanceDownloadMaster master, AdvanceDownloadException exception);

    void onProgress(AdvanceDownloadMaster master, long total, long download);
  }

}
