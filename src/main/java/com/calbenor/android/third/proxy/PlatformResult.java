/*
 * Event posted on the EventBus by BasePlatformLogin: a status code plus the login data or the
 * exception, with unused fields left null.
 */
package com.calbenor.android.third.proxy;

public class PlatformResult<T> {
    private int code;
    private T data;
    private Exception error;

    public PlatformResult(int code, T data, Exception error) {
        this.code = code;
        this.data = data;
        this.error = error;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public Exception getError() {
        return error;
    }
}
