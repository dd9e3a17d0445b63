/*
 * Downloads one byte range of a URL into outputPath.tmp on an executor thread, then renames that
 * file to outputPath. run opens a range request that resumes after the bytes already in the temp
 * file and checks the status and Content-Range against the request. It then copies the body in 48
 * KiB chunks, reporting progress and checking free disk space. The outcome goes to the callback as
 * onSuccess, as onFailed with an AdvanceDownloadException carrying response and error codes, or as
 * onQuit after cancel. The owner sets finished and failed through their setters.
 */
package com.ali.android.record.download.advance;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * @detail 进阶下载分管线程
 */
public class AdvanceDownloadSlaver implements Runnable {

  private int id;
  private INetwork network;
  private File targetFile;
  private File tempFile;
  private File tempDir;
  private String url;
  private BaseNetwork.RequestOptions options;
  private BaseNetwork.ByteRange range;
  private long rangeStart;
  private long rangeEnd;
  private INetwork.IConnection connection;
  private InputStream inputStream;
  private RandomAccessFile outputFile;
  private OnSlaverCallback callback;
  private long contentLength;
  private long downloadedBytes;
  private boolean finished;
  private boolean failed;
  /**
   * Checked between reads, so a cancel takes effect after the current read returns.
   */
  private boolean cancelled; //是否已被取消
  private byte[] buffer;
  private int responseCode;
  private int errorCode;
  private AdvanceDownloadException error;

  public AdvanceDownloadSlaver(int id, String url, String outputPath, BaseNetwork.RequestOptions options) {
    this.id = id;
    this.options = options;
    this.url = url;
    this.rangeStart = 0;
    this.rangeEnd = 0;
    this.targetFile = new File(outputPath);
    tempFile = new File(outputPath + ".tmp");
    // The temp file is created up front so its length, 0 when new, drives the resume offset in
    // openConnection; creation errors are ignored.
    if (!tempFile.exists()) {
      try {
        tempFile.createNewFile();
      } catch (IOException e) {
      }
    }
    try {
      this.tempDir = tempFile.getParentFile();
    } catch (Throwable e) {
    }
    // One 48 KiB buffer, reused for every read.
    buffer = new byte[48 * 1024];
    finished = false;
    failed = false;
  }

  @Override
  public void run() {
    try {
      // lower priority for background download.
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      // Skips the network when the target already holds at least rangeEnd - rangeStart bytes (250
      // for part [250,500]), and then reports success. For an open-ended part with end -1, any
      // existing target qualifies.
      if (!targetFile.exists() || targetFile.length() < (rangeEnd - rangeStart)) {
        connection = openConnection();
        validateResponse();
        inputStream = connection.getInputStream();
        readStream(inputStream);
      }
      closeResources();
      if (callback != null) {
        if (cancelled) {
          callback.onQuit(this);
        } else {
          // Only a non-empty temp file replaces the target, so an existing target is kept when
          // nothing was downloaded. The delete afterwards removes a leftover empty temp file.
          if (tempFile.exists() && tempFile.length() > 0) {
            tempFile.renameTo(targetFile);
          }
          callback.onSuccess(this);
          tempFile.delete();
        }
      }
    } catch (Throwable ex) {
      closeResources();
      if (callback != null) {
        if (cancelled) {
          callback.onQuit(this);
        } else {
          // Errors from validateResponse or checkDiskSpace already carry codes. Other throwables
          // are wrapped with the last response code and the errorCode set by readStream or
          // writeBuffer.
          if (ex instanceof AdvanceDownloadException) {
            this.error = (AdvanceDownloadException) ex;
          } else {
            this.error = AdvanceDownloadException.ofCode(responseCode, ex);
            this.error.setErrorCode(errorCode);
          }
          callback.onFailed(this, error);
        }
      }
    }
  }

  /**
   * Resume example: a part starting at 250 with 100 bytes in its temp file requests from 350 to
   * rangeEnd. When rangeEnd is not positive, the end stays -1.
   */
  private INetwork.IConnection openConnection() throws IOException {
    range = new BaseNetwork.ByteRange();
    range.start = 0L;
    range.end = -1L;
    if (tempFile.exists()) {
      range.start = (tempFile.length() + rangeStart);
      if (rangeEnd > 0) {
        range.end = rangeEnd;
      }
    }

    network = new BaseNetwork();
    connection = network.connect(url, options, range);
    responseCode = connection.getResponseCode();
    errorCode = 0;

    // For an open-ended request the end comes from Content-Length, or from the Range total when
    // that is not positive. From here on range.end appears only in error messages.
    if (range.end == -1L) {
      long contentLength = connection.getContentLength();
      long rangeTotalEnd = connection.getRangeTotal();
      if (contentLength <= 0) {
        range.end = rangeTotalEnd;
      } else {
        range.end = contentLength;
      }
    }

    downloadedBytes = tempFile.length();
    // contentLength is the part's expected size: bytes already on disk plus what the server
    // reports for the remainder. The file pointer moves to the end so new data is appended.
    contentLength = tempFile.length() + connection.getContentLength();
    outputFile = new RandomAccessFile(tempFile, "rw");
    outputFile.seek(tempFile.length());
    error = AdvanceDownloadException.DEFAULT;
    return connection;
  }

  /**
   * A 200 is accepted only for a request from offset 0, because a resumed file needs the server to
   * honour the range. A 206 must have a parsable Content-Range that starts at the requested
   * offset. Any other status, 403 included, fails with its own error code.
   */
  private void validateResponse() throws AdvanceDownloadException {
    if (responseCode == 200) {
      if (range.start != 0) {
        Map headers = connection.getHttpResponseHeader();
        String requestRange = connection.getRequestRange();
        int httpStatusCode = responseCode;
        throw AdvanceDownloadException.ofResponse(httpStatusCode, -2001,
                "startPos:startPos!=0" + " range=" + range + ", requestRange=" + requestRange + ", headers=" + headers + ", url=" + url);
      }
    } else if (responseCode == 206) {
      String requestRange = connection.getRequestRange();
      if (!connection.parseContentRange()) {
        String contentRange = connection.getContentRangeField();
        throw AdvanceDownloadException.ofResponse(responseCode, -2063,
                "Content-Range format error" + " range=" + range + ", requestRange=" + requestRange + ", headers=" + contentRange);
      }
      if (connection.getRangeStart() != range.start) {
        int httpStatusCode = responseCode;
        throw AdvanceDownloadException.ofResponse(httpStatusCode, -2062,
                "[-2062]" + " range=" + range + ", requestRange=" + requestRange + ", headers=" + connection.getContentRangeField() + ", url=" + url);
      }
    } else if (responseCode == 403) {
      Map headers = connection.getHttpResponseHeader();
      String requestRange = connection.getRequestRange();
      int httpStatusCode = responseCode;
      throw AdvanceDownloadException.ofResponse(httpStatusCode, -9002,
              "unexpected error code," + " range=" + range + ", requestRange=" + requestRange + ", headers=" + headers + ", url=" + url);
    } else {
      Map headers = connection.getHttpResponseHeader();
      String requestRange = connection.getRequestRange();
      int httpStatusCode = responseCode;
      throw AdvanceDownloadException.ofResponse(httpStatusCode, -2100,
              "unexpected error code," + " range=" + range + ", requestRange=" + requestRange + ", headers=" + headers + ", url=" + url);
    }
  }

  /**
   * Reads until end of stream or cancel. A read returning 0 bytes starts a 30 second clock, and
   * any non-empty read resets it. Read failures are tagged -9007. Progress is reported at most
   * every 300 ms, and free space is checked after every read.
   */
  private void readStream(InputStream inStream) throws Exception {
    long reportTime = System.currentTimeMillis();
    long timeoutFromMark = -1L;
    while (!cancelled) {
      int bytesRead;
      try {
        bytesRead = inStream.read(buffer, 0, buffer.length);
        if (bytesRead == -1) {
          break;
        } else {
          downloadedBytes += bytesRead;
        }
      } catch (Exception e) {
        errorCode = -9007;
        throw e;
      }
      if (cancelled) {
        break;
      }
      long now = System.currentTimeMillis();
      if (bytesRead == 0) {
        if (timeoutFromMark < 0) {
          timeoutFromMark = System.currentTimeMillis();
        } else {
          boolean timeout = (System.currentTimeMillis() - timeoutFromMark) > 30000L;
          if (timeout) {
            throw new ConnectTimeoutException("connection time out.");
          }
        }
      } else {
        writeBuffer(0, bytesRead);
        timeoutFromMark = -1L;
      }

      if ((now - reportTime) >= 300) {
        if (callback != null) {
          callback.onProgress(this);
        }
        reportTime = now;
      }

      if (tempDir != null) {
        checkDiskSpace(tempDir.getAbsolutePath());
      }
    }
  }

  /**
   * Write errors are tagged -9011 when the message reports a full disk and -9010 otherwise, then
   * rethrown so run reports onFailed.
   */
  private void writeBuffer(int offset, int bytesRead) throws Exception {
    if (outputFile == null) {
      return;
    }
    synchronized (outputFile) {
      try {
        outputFile.write(buffer, offset, bytesRead);
      } catch (Exception e) {
        String msg = e.toString();
        if (msg.indexOf("No space left") >= 0 || msg.indexOf("No Space Left") >= 0) {
          errorCode = -9011;
        } else {
          errorCode = -9010;
        }
        throw e;
      }
    }
  }

  private void checkDiskSpace(String dir) throws AdvanceDownloadException {
    long available = availableBytes(dir);
    // Fails below 8192 free bytes. availableBytes returns 0 when StatFs throws, so an unreadable
    // directory also fails here.
    if (available < 8192) {
      int httpResponseCode = responseCode;
      throw AdvanceDownloadException.ofResponse(httpResponseCode, -9011,
              "**[No space left]," + " avilableSize=" + available);
    }
  }

  public static long availableBytes(String path) {
    long availableSize = 0L;
    try {
      StatFs sf = new StatFs(path);
      long size = sf.getBlockSize();
      long avail = sf.getAvailableBlocks();
      // Free bytes are block size times available blocks, for example 4096 × 1000 = 4,096,000.
      availableSize = size * avail;
    } catch (Exception e) {
    }
    return availableSize;
  }

  /**
   * Tolerates null or already closed resources, because run calls it on both the success and the
   * failure path.
   */
  private void closeResources() {
    try {
      if (inputStream != null) {
        inputStream.close();
      }
      inputStream = null;
    } catch (Throwable ex) {
    }
    connection = null;
    if (outputFile != null) {
      synchronized (outputFile) {
        try {
          outputFile.close();
          outputFile = null;
        } catch (IOException ex) {
        }
      }
    }
  }

  public void cancel() {
    this.cancelled = true;
  }

  public int getId() {
    return id;
  }

  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  public boolean isFailed() {
    return failed;
  }

  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  public boolean isFinished() {
    return finished;
  }

  public long getContentLength() {
    return contentLength;
  }

  public long getDownloadedBytes() {
    return downloadedBytes;
  }

  public void setRangeStart(long startOffset) {
    this.rangeStart = startOffset;
  }

  public void setRangeEnd(long endOffset) {
    this.rangeEnd = endOffset;
  }

  public AdvanceDownloadException getError() {
    return error;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public void setCallback(OnSlaverCallback callback) {
    this.callback = callback;
  }

  public interface OnSlaverCallback {
    void onQuit(AdvanceDownloadSlaver slaver);

    void onSuccess(AdvanceDownloadSlaver slaver);

    void onFailed(AdvanceDownloadSlaver slaver, AdvanceDownloadException exception);

    void onProgress(AdvanceDownloadSlaver slaver);

  }

}
