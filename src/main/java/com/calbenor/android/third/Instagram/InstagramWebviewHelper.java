/*
 * WebViewClient hooks for the Instagram OAuth page, reported through WebViewCallback. Page start,
 * finish and error are forwarded, and the redirect to the callback URL is caught to pull out the
 * code.
 */
package com.calbenor.android.third.Instagram;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InstagramWebviewHelper {
    public interface WebViewCallback {
        void onCodeGot(String code);

        void onPageError();

        void onPageStart();

        void onPageFinish();
    }

    private WebViewCallback callback;

    private class InstagramWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(InstagramApp.CALLBACK_URL)) {
                // The code is whatever follows the first "=". For CALLBACK_URL + "?code=abc",
                // split gives ["…?code", "abc"], so "abc" is passed on; text after a second "="
                // would be cut off.
                String code = url.split("=")[1];
                callback.onCodeGot(code);
                // Returning true stops the WebView from loading the redirect target itself.
                return true;
            } else {
                // Other URLs load normally in the WebView.
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            callback.onPageError();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            callback.onPageStart();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            callback.onPageFinish();
        }
    }
}
