/*
 * Decides whether a failed upload step may be repeated, counting retries separately for each step
 * number and pausing 2.5 seconds before granting one. Server codes from 550 to 599 take a limit
 * from codeRetryLimit; any other failure takes one from defaultRetryLimit, based on the
 * exception's nested cause and network availability. resetRetry sets a step's count back to zero.
 */
package com.calbenor.android.record.upload_v1;

import android.os.SystemClock;
import android.util.SparseIntArray;

import com.calbenor.base.network.base.common.MGException;
import com.calbenor.base.util.crypto.NetworkUtil;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class RetryPolicy
{
  /**
   * Retries already granted, keyed by step number; get returns 0 for a step never seen, so
   * counting starts at zero without setup.
   */
  private SparseIntArray retryCounts = new SparseIntArray();
  
  public boolean shouldRetry(int state, MGException exception)
  {
    if (exception == null) {
      return false;
    }
    int retryTimes = this.retryCounts.get(state);
    int retryLimit;
    // For example, code 570 gives a limit of 1: the first failure is retried (0 < 1, stored as 1),
    // and the second is not (1 < 1 is false).
    if ((exception.getErrorCode() >= 550) && (exception.getErrorCode() < 600)) {
      retryLimit = codeRetryLimit(exception.getErrorCode());
    } else {
      retryLimit = defaultRetryLimit(exception);
    }
    if (retryTimes < retryLimit)
    {
      this.retryCounts.put(state, retryTimes + 1);
      
      // Blocks the calling thread, so the caller repeats its step only after this pause.
      SystemClock.sleep(2500L);
      return true;
    }
    return false;
  }
  
  public void resetRetry(int state)
  {
    this.retryCounts.put(state, 0);
  }
  
  private int defaultRetryLimit(MGException exception)
  {
    if (exception != null)
    {
      Throwable cause = exception.getCause();
      if (cause == null) {
        return 1;
      }
      // Network errors found as the cause's cause allow 10 retries while the network is available
      // and 3 when it is not; an exception with no cause allows 1.
      Throwable innerCause = cause.getCause();
      if (((innerCause instanceof UnknownHostException)) || ((innerCause instanceof SocketTimeoutException)) || ((innerCause instanceof ConnectException)) || ((innerCause instanceof SocketException)))
      {
        if (NetworkUtil.isNetworkAvailable()) {
          return 10;
        }
        return 3;
      }
      if ((innerCause instanceof FileNotFoundException)) {
        return 1;
      }
    }
    return 10;
  }
  
  private int codeRetryLimit(int code)
  {
    switch (code)
    {
    case 576: 
    case 577: 
    case 578: 
    case 579: 
    case 580: 
    case 581: 
    case 582: 
    case 583: 
    case 584: 
    case 585: 
    case 587: 
      return 0;
    case 567: 
    case 568: 
    case 569: 
    case 570: 
    case 571: 
    case 572: 
    case 573: 
    case 574: 
    case 575: 
    case 586: 
      return 1;
    case 564: 
    case 565: 
      return 0;
    case 551: 
    case 553: 
    case 555: 
    case 556: 
    case 557: 
    case 558: 
    case 559: 
    case 560: 
    case 561: 
    case 562: 
    case 563: 
      return 1;
    case 599: 
      return 1;
    case 552: 
    case 554: 
      return 1;
    case 601: 
    case 608: 
      return 0;
    }
    return 10;
  }
}
