/*
 * Error callback that takes no arguments and answers with a boolean.
 */
package com.uc.falcon.base;

public interface OnErrorListener {
    boolean onError();
}
