/*
 * Declares a single release hook for objects that hold resources.
 */
package com.uc.falcon.base;

public interface Disposable {
    void dispose();
}
