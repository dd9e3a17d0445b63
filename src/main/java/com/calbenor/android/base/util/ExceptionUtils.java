/*
 * Logs throwables and strips a single-member CompositeException wrapper, so errors merged by
 * RxJava are logged and handled as their actual causes.
 */
package com.calbenor.android.base.util;

import android.util.Log;

import com.calbenor.base.util.FP;
import com.calbenor.base.util.log.DebugLog;

import io.reactivex.exceptions.CompositeException;

import java.util.List;

/**
 * 异常工具
 */

public class ExceptionUtils {
    public static void logError(String tag, Throwable t) {
        if (t == null) return;
        // Each inner exception is logged as its own entry with its full stack trace; an empty
        // composite logs nothing.
        if (t instanceof CompositeException) {
            CompositeException compositeException = (CompositeException) t;
            if (FP.isEmpty(compositeException.getExceptions())) return;
            for (Throwable inner : compositeException.getExceptions()) {
                DebugLog.error(tag, Log.getStackTraceString(inner));
            }
        } else {
            DebugLog.error(tag, Log.getStackTraceString(t));
        }
    }

    public static Throwable unwrap(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        if (throwable instanceof CompositeException) {
            final List<Throwable> exceptions = ((CompositeException) throwable).getExceptions();
            // Only a composite holding exactly one exception is unwrapped; with two or more, the
            // composite is returned as is, since no single cause can stand for it.
            if (exceptions.size() == 1) {
                return exceptions.get(0);
            }
        }
        return throwable;
    }
}
