/*
 * Downloads one URL to a file on whichever thread runs it. The bytes go into a ".tmp" sibling,
 * which is renamed to the destination only after the whole body has arrived. The constructor
 * creates the temp file. run sends a Range request that resumes from the temp file's current
 * length, appends what arrives, renames the file and reports the outcome; its finally block closes
 * the file and the HTTP client. Progress, success and error are each passed to
 * SimpleDownloadManager's dispatchResult as a Runnable that calls the listener, and progress is
 * limited to about one report per 300 ms. A cancel flag, read in the copy loop, stops the
 * transfer, ends the run as a failure and leaves the temp file in place.
 */
package com.calbenor.android.manager.share;

import android.accounts.NetworkErrorException;
import android.net.http.AndroidHttpClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

public class SimpleDownloadTask implements Runnable {
  /**
   * Minimum gap in milliseconds between progress reports. It is static, so every task shares it.
   */
  private static int progressInterval = 300;

  private File targetFile;
  private File tempFile;
  private String destinationPath;
  private String tempPath;
  private long totalLength;
  private long downloadedBytes;
  // 1 started, 2 downloading, 3 success, 4 failed
  private int state;
  private SimpleDownloadListener listener;
  private String url;
  private boolean supportsResume;
  private boolean cancelled;
  private RandomAccessFile file;
  private AndroidHttpClient httpClient;
  private int unusedCounter = -1;
  private Map<String,String> params;
  private Map<String,String> headers;
  /**
   * Added to the temp file's length to form the start of the Range header.
   */
  private long startOffset;
  /**
   * A positive value closes the Range at this byte; at 0 the range stays open-ended.
   */
  private long endOffset;

  public SimpleDownloadTask(String url, String destination, SimpleDownloadListener listener) {
    this.listener = listener;
    this.destinationPath = destination;
    this.url = url;
    // The temp path is derived from the destination, so two tasks that use the same destination
    // also use the same temp file.
    this.tempPath = destination + ".tmp";
    this.supportsResume = true;
    this.startOffset = 0;
    this.endOffset = 0;

    // Runs in the constructor, so the temp file exists even if run is never called.
    prepareFiles();
  }

  @Override
  public void run() {
    try {
      performDownload();
      // Reached only when performDownload returns normally, so a failed or cancelled transfer
      // never replaces the destination file.
      renameTempFile();
      notifyState(3, "download success");
    } catch (Throwable e) {
      SimpleDownloadManager.log("download exception:"+e.toString());
      // Every Throwable, cancellation included, ends as state 4 and an onError call carrying the
      // exception's text.
      notifyState(4, e.toString());
    } finally {
      try{
        // After a normal copy the file is already closed. This covers failures that happen before
        // performDownload's own finally, and any close error is ignored.
        if (file != null)
          file.close();
      }catch(Throwable te){}

      // After a normal copy this is null, because performDownload closes the client and clears the
      // field. Only earlier failures leave a client to close here.
      if (httpClient != null)
        httpClient.close();
    }
  }

  private void prepareFiles(){
    targetFile = new File(destinationPath);
    tempFile = new File(tempPath);
    if(!tempFile.exists()){
      try {
        tempFile.createNewFile();
      } catch (IOException e){
        SimpleDownloadManager.log("download create temp file faile:"+e.toString());
      }
    }
    downloadedBytes = 0;
    params = new HashMap<>();
    headers = new HashMap<>();
    this.state = 1;
  }

  private void renameTempFile(){
    tempFile.renameTo(targetFile);
  }

  public boolean isFailed(){
    return this.state == 4;
  }

  public boolean isDownloading(){
    return this.state == 2;
  }

  /**
   * Only sets a flag. The copy loop checks it before each read, so a read that is blocked must
   * return before the task stops.
   */
  public void cancel(){
    this.cancelled = true;
  }

  private void notifyState(final int state,final String msg) {
    // The field is updated on the download thread before dispatch, so isFailed and isDownloading
    // change at once, while the listener is called wherever dispatchResult runs the Runnable.
    this.state = state;
    SimpleDownloadManager.getInstance().dispatchResult(new Runnable() {
      @Override
      public void run() {
        switch(state){
          case 4:
            if(listener!=null){
              listener.onError(msg);
            }
            break;
          case 3:
            if(listener!=null){
              listener.onSuccess(msg);
            }
            break;
          // Reads totalLength and downloadedBytes when the Runnable runs, not when it was posted,
          // so a report can show later values.
          case 2:
            if(listener!=null){
              listener.onProgress(totalLength,downloadedBytes);
            }
        }
      }
    }, this);
  }

  private long performDownload() throws NetworkErrorException, IOException {
    // Mode "rw" opens the existing temp file without truncating it, so bytes from an earlier run
    // stay in place to be resumed.
    file = new RandomAccessFile(tempFile, "rw");
    httpClient = AndroidHttpClient.newInstance("SimpleDownloadTask");
    HttpGet httpRequest = new HttpGet(url);
    if(supportsResume && tempFile.exists()){
      // Example: with 1000 bytes already in the temp file and startOffset 0, the request asks for
      // bytes=1000-; with endOffset 5000 it asks for bytes=1000-5000.
      downloadedBytes = tempFile.length()+startOffset;
      if(endOffset>0){
        httpRequest.addHeader("Range", "bytes=" + downloadedBytes + "-" + endOffset);
      }else{
        httpRequest.addHeader("Range", "bytes=" + downloadedBytes + "-");
      }
    }

    // These are added after Range, so a Range header in this map is sent as a second header rather
    // than replacing the first.
    for(Map.Entry<String,String> entry : headers.entrySet()) {
      httpRequest.addHeader(entry.getKey(), entry.getValue());
    }

    for(Map.Entry<String,String> entry : params.entrySet()) {
      httpRequest.getParams().setParameter(entry.getKey(), entry.getValue());
    }

    SimpleDownloadManager.log("download execute");
    HttpResponse response = httpClient.execute(httpRequest);
    int status = response.getStatusLine().getStatusCode();
    // Any status outside 2xx fails the task before a single byte is written.
    if (status < 200 || status >= 300) {
      throw new IOException("Unexpected status: " + status);
    }
    // Only 206 Partial Content keeps the earlier bytes. Any other 2xx status, such as 200, means
    // the server ignored the Range.
    if (status != 206) {
      // The server sent the whole body, so start the temp file over.
      file.setLength(0);
      downloadedBytes = 0;
    }
    HttpEntity entity = response.getEntity();
    // For a 206 response this is the length of the remaining part, not of the whole file, and it
    // is -1 when the server gives no length. Progress reports pair it with downloadedBytes, which
    // includes the earlier bytes.
    totalLength = entity.getContentLength();
    InputStream input = entity.getContent();

    long size;
    try {
      size = this.copyStream(input, file);
    }finally {
      input.close();
      // Closing the client and clearing the field here keeps the finally block in run from closing
      // it a second time.
      httpClient.close();
      httpClient = null;
      file.close();
    }

    // Checked before the length test, so a cancelled download fails with this message even if all
    // of its bytes arrived.
    if (cancelled) {
      throw new IOException("Download cancelled");
    }
    // Example: 4000 bytes received out of a stated 5000 fails. With an unknown length of -1, any
    // amount received counts as complete.
    if (size < totalLength && totalLength != -1) {
      // A cancelled task has already thrown above, so run() does not rename it.
      if (!cancelled){
        throw new IOException("Download incomplete: " + size + " != " + totalLength);
      }
    }
    return size;
  }

  private long copyStream(InputStream source, RandomAccessFile target) throws IOException{
    if(supportsResume){
      // Appends after whatever the temp file holds. After the setLength(0) for a full response,
      // that position is 0.
      target.seek(target.length());
    }
    BufferedInputStream input = new BufferedInputStream(source, 8*1024);
    byte[] buffer = new byte[8*1024];
    long size = 0, lastNotifyTime = 0;
    int len = 0;
    long wait = -1;
    while(!cancelled && (len = input.read(buffer, 0, buffer.length)) != -1 ){
      // A zero-byte read starts a stall timer. A later zero-byte read more than 30 seconds on,
      // with no data in between, throws ConnectTimeoutException.
      if(len == 0){
        if(wait > 0){
          if(System.currentTimeMillis()-wait > 30*1000){
            throw new ConnectTimeoutException("connection time out.");
          }
        }else{
          wait = System.currentTimeMillis();
        }
      }else{
        // Any data clears the stall timer.
        wait = -1;
        target.write(buffer,0, len);
        size += len;
        downloadedBytes += len;
        // lastNotifyTime starts at 0, so the first chunk always sends a report; after that,
        // reports come at least progressInterval ms apart.
        if(System.currentTimeMillis()-lastNotifyTime >= progressInterval){
          lastNotifyTime = System.currentTimeMillis();
          notifyState(2,"downloading");
        }
      }
    }
    return size;
  }

  public File downloadSync() {
    // Runs on the calling thread. Failures reach the listener instead of being thrown, so the
    // returned file may not exist when the download failed.
    run();
    return targetFile;
  }

  /**
   * Calls arrive through SimpleDownloadManager.dispatchResult, not directly from the code that
   * does the download.
   */
  public interface SimpleDownloadListener {
    void onError(String err);
    void onProgress(long total,long curr);
    void onSuccess(String msg);
  }
}
