/*
 * Static helpers that resume, pause and tear down a WebView, each doing nothing when given null.
 * release clears the wrapper's child views and then stops and destroys its WebView.
 */
package com.calbenor.android.webview.manager;

import android.content.Context;
import android.media.AudioManager;
import android.webkit.WebView;

import com.calbenor.android.webview.WebViewWrapper;

public class WebViewLifecycle {
    public static void resume(WebView webView){
        if(webView != null){
            webView.onResume();
            // resumeTimers restarts the JavaScript timers of every WebView in the process, not
            // only this one.
            webView.resumeTimers();
        }
    }

    /**
     * 停止WebView
     */
    public static void pause(WebView view) {
        if(view != null){
            view.onPause();
            // 停止后台音频播放
            AudioManager audioManager = (AudioManager) view.getContext().getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            // Requesting audio focus makes players that honour it lose focus and pause; abandoning
            // it right away leaves this app holding no focus.
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * 释放WebView
     */
    public static void release(WebViewWrapper wrapper) {
        if(wrapper != null){
            wrapper.removeAllViews();
            destroy(wrapper.getWebView());
        }
    }

    /**
     * 释放WebView
     */
    public static void destroy(WebView webView) {
        if(webView != null){
            // Loading is stopped before destroy so that no load is still running on the destroyed
            // view.
            webView.stopLoading();
            webView.destroy();
        }
    }
}
