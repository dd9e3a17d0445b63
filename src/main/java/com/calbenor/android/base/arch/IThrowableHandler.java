/*
 * Receives errors that a use case cannot turn into a value.
 */
package com.calbenor.android.base.arch;

public interface IThrowableHandler {
    public void onThrowable(Throwable throwable);

}
