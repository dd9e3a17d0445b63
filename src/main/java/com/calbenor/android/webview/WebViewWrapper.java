/*
 * Hosts a WebView inside a FrameLayout alongside a loading indicator and an error container, and
 * switches among them as page loads start, finish or fail. Callers must call init before anything
 * else. init inflates the layout, creates the JS bridge dispatcher and installs default
 * WebViewClient and WebChromeClient instances that point back at this wrapper. The two nested
 * client classes write straight into the wrapper's fields. Page start clears the failure state and
 * shows the loading view, an error sets loadFailed and shows the error container, and page finish
 * shows the WebView only when no error was recorded. Subclasses of the clients installed through
 * the setters keep this behavior as long as they call super.
 */
package com.calbenor.android.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.alibaba.vaka.video.R;
import com.calbenor.android.webview.interfaces.MGJSBridge;
import com.calbenor.android.webview.manager.UrlLoadPolicy;
import com.calbenor.android.webview.manager.WebSetManager;
import com.calbenor.base.widget.loading.LoadingView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class WebViewWrapper extends FrameLayout {
    private static final String TAG = "WebViewWrapper";
    private static final String TAG_CONSOLE = TAG + "Console";
    private WebSetManager mWebSetManager;
    /**
     * Created in init and handed to the WebSetManager in initWebView. addJavascriptInterfaces
     * registers bridges on it, so that method only works after init.
     */
    private MGJSBridge.BridgeDispatcher mJSPoxy;
    private String schemeExtra;
    private String touchIconUrl;
    /**
     * Compared with the WebView's current URL in reloadWithUA to choose between reload and
     * loadUrl. Reset to null in onPageStarted and onReceivedError.
     */
    private String failingUrl;
    /**
     * Set by onReceivedError and cleared by onPageStarted. While it is true, onPageFinished leaves
     * the error container showing instead of switching back to the WebView.
     */
    private boolean loadFailed;
    private Context context;
    private WebView mWebView;
    private LoadingView loadingView;
    private FrameLayout mErrorContainer;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    public WebViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public WebViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public WebViewWrapper(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Must run once before any other method, because the other members dereference the views,
     * manager and dispatcher assigned here.
     */
    public void init(WebSetManager webSetManager) {
        this.mWebSetManager = webSetManager;
        mJSPoxy = new MGJSBridge.BridgeDispatcher();
        LayoutInflater.from(getContext()).inflate(R.layout.mg_wb_webview_content, this, true);
        mWebView = (WebView) findViewById(R.id.wb_webView);

        loadingView = (LoadingView) findViewById(R.id.loading_lottie);
        // The error container is added after the inflated content, so as the last child of this
        // FrameLayout it draws above the WebView and the loading view. Both start hidden until a
        // load begins or fails.
        mErrorContainer = new FrameLayout(getContext());
        addView(mErrorContainer, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        mErrorContainer.setVisibility(GONE);
        loadingView.setVisibility(GONE);

        // initWebView depends on mWebSetManager and mWebView being set above. Swapping these calls
        // with the assignments would dereference null.
        initWebView();
        initSchemeJs();
    }

    private void initWebView() {
        // Default clients make the wrapper work on its own. A later setWebViewClient or
        // setWebChromeClient call replaces them on both the field and the WebView.
        mWebSetManager.attachJsBridge(mWebView, mJSPoxy);
        webViewClient = new WebViewClient(this);
        webChromeClient = new WebChromeClient(this);
        this.setWebViewClient(webViewClient);
        this.setWebChromeClient(webChromeClient);

        mWebSetManager.configureWebView(mWebView);

        WebSettings settings = mWebView.getSettings();
        mWebSetManager.configureSettings(getContext(), settings);

        // On API 14-18 replace the device motion service's handler and update runnable with no-ops
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT <= 18) {
            // Any failure along the reflective chain, such as a field or method absent on the
            // running platform, is caught and only logged. The WebView then stays as configured
            // above.
            try {
                Method method;
                Object obj;
                Field field = WebView.class.getDeclaredField("mProvider");
                field.setAccessible(true);
                obj = field.get(mWebView);
                field = obj.getClass().getDeclaredField("mWebViewCore");
                field.setAccessible(true);
                obj = field.get(obj);

                method = obj.getClass().getDeclaredMethod("getDeviceMotionService");
                method.setAccessible(true);
                obj = method.invoke(obj);
                Field mUpdateRunnable = obj.getClass().getDeclaredField("mUpdateRunnable");
                Field mHandler = obj.getClass().getDeclaredField("mHandler");
                mUpdateRunnable.setAccessible(true);
                mHandler.setAccessible(true);
                mHandler.set(obj, new Handler());
                mUpdateRunnable.set(obj, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            } catch (Exception exception) {
                Log.e("han", exception.getMessage());
            }
        }
    }

    private void initSchemeJs() {
    }

    /**
     * Makes exactly one of the WebView, the error container and the loading view visible by
     * comparing each one against showView. Passing any other view hides all three.
     */
    private void ensureView(View showView) {
        ensureView(mWebView, showView);
        ensureView(mErrorContainer, showView);
        ensureView(loadingView, showView);
    }

    private void ensureView(View view, View showView) {
        view.setVisibility(view == showView ? View.VISIBLE : View.GONE);
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Replaces any earlier error view. The container's visibility is driven only by ensureView, so
     * the new view appears only after a load error.
     */
    public void setErrorView(View view) {
        mErrorContainer.removeAllViews();
        mErrorContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Keeps the field in step with the client the WebView actually uses.
     */
    public void setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        mWebView.setWebViewClient(webViewClient);
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
        mWebView.setWebChromeClient(webChromeClient);
    }

    /**
     * A null varargs array is ignored. Otherwise every bridge goes to the dispatcher that init
     * attached to the WebView.
     */
    public void addJavascriptInterfaces(MGJSBridge... interfaces) {
        if (interfaces != null) {
            mJSPoxy.register(interfaces);
        }
    }

    public String getSchemeExtra() {
        return schemeExtra;
    }

    public void setSchemeExtra(String schemeExtra) {
        this.schemeExtra = schemeExtra;
    }

    /**
     * 刷新ua
     */
    public void reloadWithUA() {
        // On API 19 and above, a plain reload is used when the current URL differs from
        // failingUrl. When they are equal, or on older APIs, the current URL is passed to loadUrl
        // again. For example, on API 21 with the current URL equal to failingUrl, the loadUrl
        // branch runs.
        boolean reload;
        if (Build.VERSION.SDK_INT >= 19) {
            reload = !TextUtils.equals(mWebView.getUrl(), failingUrl);
        } else {
            reload = false;
        }
        if (reload) {
            mWebView.reload();
        } else {
            mWebView.loadUrl(mWebView.getUrl());
        }
    }

    public void loadUrl(String url, Map<String, String> addHeader) {
        mWebView.loadUrl(url, addHeader);
    }

    public String getTouchIconUrl() {
        return touchIconUrl;
    }

    public static class WebChromeClient extends android.webkit.WebChromeClient {
        private WebViewWrapper mWrapper;

        public WebChromeClient(WebViewWrapper mWrapper) {
            super();
            this.mWrapper = mWrapper;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress runs from 0 to 100 and only the final value hides the loading view. A load
            // that stops short of 100 keeps it showing until onPageFinished or onReceivedError
            // switches views.
            if (newProgress == 100) {
                mWrapper.loadingView.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
            super.onReceivedTouchIconUrl(view, url, precomposed);
            // Kept for getTouchIconUrl. Each new icon URL overwrites the previous one.
            mWrapper.touchIconUrl = url;
        }
    }

    public static class WebViewClient extends android.webkit.WebViewClient {
        private WebViewWrapper mWrapper;

        public WebViewClient(WebViewWrapper mWrapper) {
            super();
            this.mWrapper = mWrapper;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView not to load the URL itself, so URLs the policy
            // intercepts stop here.
            if (UrlLoadPolicy.getInstance().shouldInterceptUrl(view.getContext(), url)) {
                return true;
            }

            return shouldExecuteCustomLoad(view, url);
        }

        @Deprecated
        public void executeWebViewLoadUrl(WebView view, String url) {
            view.loadUrl(url);
        }

        /**
         * Hook for subclasses. The default false lets the WebView load the URL normally.
         */
        boolean shouldExecuteCustomLoad(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing the failure state at each new page start lets a later navigation recover
            // from an earlier error.
            mWrapper.failingUrl = null;
            mWrapper.loadFailed = false;
            mWrapper.loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Unless the load failed, shows only the WebView and hides both the loading view and
            // the error container.
            if (!mWrapper.loadFailed) {
                mWrapper.ensureView(mWrapper.mWebView);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mWrapper.failingUrl = null;
            // The flag is set before the view switch so that the onPageFinished which follows a
            // failed load keeps the error container visible.
            mWrapper.loadFailed = true;

            mWrapper.ensureView(mWrapper.mErrorContainer);
        }
    }
}
