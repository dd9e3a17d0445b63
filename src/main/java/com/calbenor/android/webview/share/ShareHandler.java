/*
 * Base for handlers that take over a WebView URL. matches is true only when the given string and
 * getName() are both non-empty and equal, and handle then receives the parsed URI.
 */
package com.calbenor.android.webview.share;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

public abstract class ShareHandler {
    private static final String TAG = ShareHandler.class.getSimpleName();

    public abstract void handle(Uri uri, Context context, WebView webView);

    public boolean matches(String str) {
        return !TextUtils.isEmpty(str) && !TextUtils.isEmpty(getName()) && getName().equals(str);
    }

    public abstract String getName();
}
