/*
 * Lets asynchronous work hand back one Result, either a value or an error.
 */
package com.calbenor.android.base.arch;

public interface ICallback<T> {
    void onResult(Result<T> result);
}
