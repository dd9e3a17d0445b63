/*
 * Decides whether a failed AdvanceDownloadSlaver task may run again, with the same limits as the
 * master strategy but a counter keyed by task id. The limit is looked up from a negative error
 * code, or for a non-negative code derived from the exception's cause, which also rewrites the
 * code. Below the limit the call sleeps one second, counts the attempt and returns true. At the
 * limit it removes the counter and returns false.
 */
package com.ali.android.record.download.advance;

import android.os.SystemClock;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;

public class SlaverRetryStrategy {
    /**
     * Tasks with the same id share one count; an entry is removed once shouldRetry returns false
     * for it.
     */
    private android.support.v4.util.ArrayMap<Integer, Integer> retryMap = new android.support.v4.util.ArrayMap<>();

    public SlaverRetryStrategy() {
    }

    /**
     * For example, with limit 1 the first call finds 0, stores 1 and returns true, and the second
     * returns false and removes the id, so counting restarts on the next failure. Because the
     * sleep holds this object's lock, concurrent tasks queue behind it.
     */
    public synchronized boolean shouldRetry(AdvanceDownloadSlaver task) {
        int retryCount = 0;
        if(this.retryMap.containsKey(task.getId())) {
            retryCount = this.retryMap.get(task.getId());
        }

        AdvanceDownloadException exception = task.getError();
        // Used when the task has no error, and by resolveRetryLimit for a code it does not list.
        int limit = 60;
        if(exception != null) {
            if(exception.getErrorCode() < 0) {
                limit = this.resolveRetryLimit(exception, limit);
            } else {
                limit = this.resolveRetryLimitFromCause(exception, limit);
            }
        }

        if(retryCount >= limit) {
            this.retryMap.remove(task.getId());
            return false;
        } else {
            this.retryMap.put(task.getId(), retryCount + 1);
            SystemClock.sleep(1000L);
            return true;
        }
    }

    /**
     * For example, -9003 gives 3, -2100 gives 100 and -9011 gives 0, while an unlisted code such
     * as -500 falls back to defaultLimit.
     */
    public int resolveRetryLimit(AdvanceDownloadException exception, int defaultLimit) {
        return exception.getErrorCode() != -9011 && exception.getErrorCode() != -9002?(exception.getErrorCode() != -9001 && exception.getErrorCode() != -9004?(exception.getErrorCode() == -9003?3:(exception.getErrorCode() == -9007?10:(exception.getErrorCode() == -9010?1:(exception.getErrorCode() != -2001 && exception.getErrorCode() != -2062 && exception.getErrorCode() != -2063?(exception.getErrorCode() == -2064?1:(exception.getErrorCode() == -2100?100:(exception.getErrorCode() != -9009 && exception.getErrorCode() != -9030 && exception.getErrorCode() != -9031?defaultLimit:1))):3)))):100):0;
    }

    public int resolveRetryLimitFromCause(AdvanceDownloadException exception, int defaultLimit) {
        int retryLimit = defaultLimit;
        if(exception != null) {
            Throwable cause = exception.getCause();
            // Connection and timeout exceptions are IOExceptions as well, so they are tested
            // first; they get 100 retries and code -9001.
            if(!(cause instanceof UnknownHostException) && !(cause instanceof ConnectException) && !(cause instanceof ConnectTimeoutException) && !(cause instanceof SocketTimeoutException) && !(cause instanceof SocketException)) {
                // Must come before the IOException branch, since FileNotFoundException extends
                // IOException. For example, 404 gives 1 retry with code -9002, while 503 gives 100
                // with code -503.
                if(cause instanceof FileNotFoundException) {
                    if(exception.getHttpResponseCode() == 403) {
                        retryLimit = 0;
                        exception.setErrorCode(-9002);
                    } else if(exception.getHttpResponseCode() >= 400 && exception.getHttpResponseCode() <= 499 && exception.getHttpResponseCode() != 408) {
                        retryLimit = 1;
                        exception.setErrorCode(-9002);
                    } else {
                        retryLimit = 100;
                        exception.setErrorCode(-exception.getHttpResponseCode());
                    }
                } else if(cause instanceof IOException) {
                    String exMsg = exception.toString();
                    // A full disk allows no retry, and its code -9011 also maps to 0 in
                    // resolveRetryLimit.
                    if(exMsg.indexOf("No space left") >= 0 || exMsg.indexOf("No Space Left") >= 0) {
                        retryLimit = 0;
                        exception.setErrorCode(-9011);
                    } else if(exception.getHttpResponseCode() != 401 && exception.getHttpResponseCode() != 403) {
                        retryLimit = 100;
                        exception.setErrorCode(-9004);
                    } else {
                        retryLimit = 3;
                        exception.setErrorCode(-9003);
                    }
                } else if(cause != null) {
                    // Any other non-null cause gets one retry, while a null cause keeps
                    // defaultLimit and the error code unchanged.
                    retryLimit = 1;
                    exception.setErrorCode(-9009);
                }
            } else {
                retryLimit = 100;
                exception.setErrorCode(-9001);
            }
        }

        return retryLimit;
    }

    public String toString() {
        return "SlaverRetryStrategy{mRetryMap=" + this.retryMap + '}';
    }
}
