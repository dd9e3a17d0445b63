/*
 * Time source that is read through time() and advanced with update().
 */
package com.uc.falcon.base;

public interface ITime {
    long time();

    void update();
}
