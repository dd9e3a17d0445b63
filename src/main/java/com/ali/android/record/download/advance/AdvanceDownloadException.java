/*
 * Carries a download failure with an HTTP response code and a numeric error code alongside the
 * usual message and cause. The static factories build it from a response code and cause, from a
 * message and cause, or from a response code, error code and message. getErrorString flattens all
 * three into one line for logs.
 */
package com.ali.android.record.download.advance;

/**
 * @detail 进阶下载异常
 */
public class AdvanceDownloadException extends Exception {

  /**
   * Shared placeholder with both codes zero and no cause, used as the starting error before any
   * failure is recorded.
   */
  public static AdvanceDownloadException DEFAULT = new AdvanceDownloadException(0, null);

  private int errorCode;

  private int httpResponseCode;

  /**
   * errorCode stays 0 here; callers set it afterwards when they have one.
   */
  public AdvanceDownloadException(int httpResponseCode, Throwable cause) {
    super(cause);
    this.httpResponseCode = httpResponseCode;
  }

  public AdvanceDownloadException(String message) {
    super(message);
  }

  public AdvanceDownloadException(String message, Throwable cause) {
    super(message, cause);
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  public int getHttpResponseCode() {
    return httpResponseCode;
  }

  public void setHttpResponseCode(int httpResponseCode) {
    this.httpResponseCode = httpResponseCode;
  }

  public static AdvanceDownloadException ofMessage(String message, Throwable cause) {
    return new AdvanceDownloadException(message, cause);
  }

  public static AdvanceDownloadException ofCode(int httpResponseCode, Throwable cause) {
    return new AdvanceDownloadException(httpResponseCode, cause);
  }

  public static AdvanceDownloadException ofResponse(
          int httpResponseCode, int errorCode, String message) {
    AdvanceDownloadException exception = new AdvanceDownloadException(message);
    exception.setHttpResponseCode(httpResponseCode);
    exception.setErrorCode(errorCode);
    return exception;
  }

  /**
   * toString adds the class name and message after the two codes.
   */
  public String getErrorString() {
    return "errorCode:" + errorCode + ", httpResponseCode:" + httpResponseCode
            + ", message:" + this.toString();
  }

}
