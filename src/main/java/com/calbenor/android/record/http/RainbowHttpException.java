/*
 * Checked IOException for this HTTP layer that can carry an integer error code, such as the HTTP
 * status set by OkHttpClientUtils. Constructors that take no code leave it at 0.
 */
package com.calbenor.android.record.http;

import java.io.IOException;

/**
 * 处理网络异常的方案
 */

public class RainbowHttpException extends IOException {

    private int errorCode;

    public RainbowHttpException() {
        super();
    }

    public RainbowHttpException(String detailMessage) {
        super(detailMessage);
    }

    public RainbowHttpException(int errorCode) {
        super();
        this.errorCode = errorCode;
    }

    public RainbowHttpException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }


     public RainbowHttpException(Throwable cause) {
        // Uses the cause's toString as the message, so getMessage is non-null whenever a cause is
        // given. errorCode stays 0.
        super((cause == null ? null : cause.toString()), cause);
    }

    public RainbowHttpException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public RainbowHttpException(String message, Throwable cause){
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
