/*
 * Share handler matched by the URL host jsbshare. It reads share parameters from the query string
 * and passes the weburl and desc values, with the given context, to ShareApi.shareWebPage.
 */
package com.calbenor.android.webview.share;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.calbenor.android.manager.share.ShareApi;

public class JsbShareHandler extends ShareHandler {

    private static final String TAG = JsbShareHandler.class.getSimpleName();

    public JsbShareHandler() {
    }

    @Override
    public void handle(Uri uri, Context context, WebView webView) {
        final String title = uri.getQueryParameter("title");
        final String url = uri.getQueryParameter("weburl");
        final String image = uri.getQueryParameter("imageurl");
        final String msg = uri.getQueryParameter("desc");
        ShareApi.shareWebPage(context,url,msg);
    }

    @Override
    public String getName() {
        return "jsbshare";
    }
}
