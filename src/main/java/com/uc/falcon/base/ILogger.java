/*
 * Logging sink taking a numeric level, ordered DEBUG 1 to ERROR 4, plus a tag.
 */
package com.uc.falcon.base;

public interface ILogger {

    int DEBUG = 1;
    int INFO = 2;
    int WARN = 3;
    int ERROR = 4;

    void log(int level, String tag, String msg);
}
