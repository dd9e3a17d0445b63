/*
 * Unchecked exception for HTTP calls that records, through errorType, whether the failure happened
 * at the HTTP or the API level, together with the matching error code. The codes and the type are
 * set after construction and default to 0, which matches neither ErrorType constant. isApiError
 * tests any throwable for a given API code.
 */
package com.calbenor.base.network.base.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MGHttpException extends java.lang.RuntimeException {

    int apiErrorCode;
    int httpErrorCode;

    int errorType;

    public void setApiErrorCode(int apiErrorCode) {
        this.apiErrorCode = apiErrorCode;
    }

    public int getApiErrorCode() {
        return apiErrorCode;
    }

    public void setHttpErrorCode(int httpErrorCode) {
        this.httpErrorCode = httpErrorCode;
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }

    public MGHttpException(String message) {
        super(message);
    }

    public MGHttpException(String message, Throwable cause) {

        super(message, cause);
    }

    public void setErrorType(@ErrorType int errorType) {
        this.errorType = errorType;
    }

    public int getErrorType() {
        return errorType;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        int HTTP_ERROR = 1;
        int API_ERROR = 2;
    }

    /**
     * False for any throwable that is not an MGHttpException, null included. Also false for an
     * HTTP-typed exception, even when its API code matches.
     */
    public static boolean isApiError(Throwable throwable, int apiCode) {
        if (throwable instanceof MGHttpException) {
            MGHttpException exception = (MGHttpException) throwable;
            if (exception.getErrorType() == ErrorType.API_ERROR && exception.getApiErrorCode() == apiCode) {
                return true;
            }
            return false;
        }
        return false;
    }
}
