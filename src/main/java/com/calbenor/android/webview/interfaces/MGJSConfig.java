/*
 * Holds the name under which the bridge is exposed to JavaScript, the same string as
 * MGJSBridge.TAG.
 */
package com.calbenor.android.webview.interfaces;

public interface MGJSConfig {
    /**
     * JS接口名
     */
    String INTERFACE_MG_NAME = "MGJSBridge";
}
