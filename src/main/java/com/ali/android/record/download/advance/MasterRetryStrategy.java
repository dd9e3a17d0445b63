/*
 * Decides whether a failed AdvanceDownloadMaster job may run again, and AdvanceDownloadTool calls
 * shouldRetry from a job's failure callback. Each job gets a retry counter keyed by its file path
 * and URL. The limit comes from the job's error: an already negative error code is looked up
 * directly, otherwise the type of the exception's cause decides and the error code is rewritten.
 * While the count is below the limit the call waits one second and returns true; otherwise it
 * drops the counter and returns false.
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

public class MasterRetryStrategy {
    private android.support.v4.util.ArrayMap<String, Integer> retryMap = new android.support.v4.util.ArrayMap<>();

    /**
     * For example, with limit 3 the first three calls find counts 0, 1 and 2 and return true, and
     * the fourth finds 3, returns false and clears the key. A later failure of the same job then
     * counts from zero again. The sleep runs inside this synchronized method, so other callers
     * wait for it too.
     */
    public synchronized boolean shouldRetry(AdvanceDownloadMaster masterJob) {
        String key = this.buildKey(masterJob);
        int retryCount = 0;
        if(this.retryMap.containsKey(key)) {
            retryCount = this.retryMap.get(key);
        }

        AdvanceDownloadException exception = masterJob.getError();
        // Used when there is no error, and by resolveRetryLimit for a code it does not list.
        int limit = 60;
        if(exception != null) {
            if(exception.getErrorCode() < 0) {
                limit = this.resolveRetryLimit(exception, limit);
            } else {
                limit = this.resolveRetryLimitFromCause(exception, limit);
            }
        }

        if(retryCount >= limit) {
            this.retryMap.remove(key);
            return false;
        } else {
            this.retryMap.put(key, retryCount + 1);
            SystemClock.sleep(1000L);
            return true;
        }
    }

    /**
     * Jobs with the same file path and URL share one counter. The key is built from the hash of
     * the joined string, so different pairs with equal hashes share it too.
     */
    public String buildKey(AdvanceDownloadMaster job) {
        return "master_" + (job.getFilePath() + job.getUrl()).hashCode() + "_key";
    }

    /**
     * -9011 and -9002 give 0; -9001, -9004 and -2100 give 100. -9003, -2001, -2062 and -2063 give
     * 3, and -9007 gives 10. -9010, -2064, -9009, -9030 and -9031 give 1, and any other code gives
     * defaultLimit.
     */
    public int resolveRetryLimit(AdvanceDownloadException exception, int defaultLimit) {
        return exception.getErrorCode() != -9011 && exception.getErrorCode() != -9002?(exception.getErrorCode() != -9001 && exception.getErrorCode() != -9004?(exception.getErrorCode() == -9003?3:(exception.getErrorCode() == -9007?10:(exception.getErrorCode() == -9010?1:(exception.getErrorCode() != -2001 && exception.getErrorCode() != -2062 && exception.getErrorCode() != -2063?(exception.getErrorCode() == -2064?1:(exception.getErrorCode() == -2100?100:(exception.getErrorCode() != -9009 && exception.getErrorCode() != -9030 && exception.getErrorCode() != -9031?defaultLimit:1))):3)))):100):0;
    }

    public int resolveRetryLimitFromCause(AdvanceDownloadException exception, int defaultLimit) {
        int retryLimit = defaultLimit;
        if(exception != null) {
            Throwable cause = exception.getCause();
            // Network exceptions are checked first because they are also IOExceptions and would
            // otherwise fall into the IOException branch; they get 100 retries and code -9001.
            if(!(cause instanceof UnknownHostException) && !(cause instanceof ConnectException) && !(cause instanceof ConnectTimeoutException) && !(cause instanceof SocketTimeoutException) && !(cause instanceof SocketException)) {
                // Tested before the IOException branch because FileNotFoundException is a subclass
                // of it. For example, HTTP 403 gives 0 retries, 404 gives 1, both with code -9002,
                // and 500 gives 100 with code -500.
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
                    // Searched in exception.toString(), and both casings of the text are checked.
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
                    // Any other non-null cause gets one retry. A null cause keeps defaultLimit and
                    // leaves the error code as it was.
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
        return "DefaultConnectionRetryStrategy{mRetryMap=" + this.retryMap + '}';
    }
}
