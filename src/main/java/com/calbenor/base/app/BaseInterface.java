/*
 * Implemented by the app and passed to AppHolder.init to supply domain, login state and logging
 * arguments.
 */
package com.calbenor.base.app;

import java.util.Map;

public interface BaseInterface {
    String getDomain();

    String getUserId();

    boolean isUserLogined();

    Map<String, String> getLogArgs();

    Map<String, String> getLogRegArgs();
}
