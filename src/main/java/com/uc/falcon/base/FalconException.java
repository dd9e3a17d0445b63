/*
 * Unchecked exception for engine failures, so callers need not declare or catch it.
 */
package com.uc.falcon.base;

public class FalconException extends RuntimeException {

    public FalconException(String msg) {
        super(msg);
    }

    public FalconException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
