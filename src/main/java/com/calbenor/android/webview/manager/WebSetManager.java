/*
 * Three separate setup calls for a WebView. One exposes the bridge dispatcher to page scripts. One
 * sets the scroll bars and removes interfaces that old system web views add by themselves. The
 * last sets WebSettings for scripts, storage, viewport, cache, user agent and mixed content.
 */
package com.calbenor.android.webview.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calbenor.android.webview.interfaces.MGJSBridge;
import com.calbenor.android.webview.interfaces.MGJSConfig;
import com.calbenor.base.network.base.common.MGHttpConst;

/**
 * Sets up the in-app web view: the page's JS bridge, the view itself and its settings.
 */
public class WebSetManager {

    /**
     * Pages reach the bridge as window.MGJSBridge.
     */
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void attachJsBridge(WebView webView, MGJSBridge.BridgeDispatcher dispatcher) {
        // The dispatcher's methods marked @JavascriptInterface become callable from page
        // JavaScript under this name.
        webView.addJavascriptInterface(dispatcher, MGJSConfig.INTERFACE_MG_NAME);
    }

    /**
     * Drops the interfaces old system web views add on their own, which pages could misuse.
     */
    public void configureWebView(WebView webView) {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void configureSettings(Context context, WebSettings settings) {
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Keeps the system user agent and appends the app's own, separated by a space.
        settings.setUserAgentString(settings.getUserAgentString() + " " + MGHttpConst.getUserAgent());
        // setMixedContentMode exists only from API 21, hence the guard. Compatibility mode lets a
        // secure page load some insecure content, such as images.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }
}
