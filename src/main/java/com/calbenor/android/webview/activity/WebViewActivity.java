/*
 * Activity that reads a URL, a title and an optional header map from its launch intent, builds a
 * WebViewWrapper under a header bar and loads the page. It installs subclasses of the wrapper's
 * clients that add their own behavior on top of the wrapper's loading and error views. An
 * EmptyPageManager shows offline or retry pages, and URLs whose host matches a ShareHandler are
 * routed to that handler. File-chooser requests from the page open an image picker, and
 * onActivityResult hands the result back to the pending callback. Pause, resume and release are
 * forwarded to WebViewLifecycle, and Back walks the WebView history before leaving.
 */
package com.calbenor.android.webview.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ali.android.record.ui.widget.HeaderView;
import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.core.manager.ActivityMgr;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.webview.WebViewWrapper;
import com.calbenor.android.webview.interfaces.ApkCheckBridge;
import com.calbenor.android.webview.listener.IWebViewInterface;
import com.calbenor.android.webview.manager.EmptyPageManager;
import com.calbenor.android.webview.manager.WebSetManager;
import com.calbenor.android.webview.manager.WebViewLifecycle;
import com.calbenor.android.webview.share.JsbShareHandler;
import com.calbenor.android.webview.share.ShareHandler;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.LocaleUtils;
import com.calbenor.base.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WebViewActivity extends BaseFragmentActivity implements IWebViewInterface, EmptyPageManager.EmptyListener {
    private static final String TAG = "WebViewActivity";


    protected String url;
    protected String title;
    protected boolean autoLoad = true;
    protected Activity activity;
    protected HeaderView headerView;
    protected WebViewWrapper webViewWrapper;
    protected WebSetManager webSetManager;
    private RelativeLayout webViewLayout;
    private EmptyPageManager emptyPageManager;
    private ArrayList<ShareHandler> shareHandlers;
    /**
     * Pending callbacks from a page's file input. This one serves the single-Uri openFileChooser
     * forms and uploadMessageArray serves onShowFileChooser. Each is answered once and cleared in
     * onActivityResult.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;
    private WebViewWrapper.WebChromeClient chromeClient;
    private ApkCheckBridge jsInterface;
    JsbShareHandler jsbShareHandler;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mg_wb_webview_activity);
        activity = this;
        // parseIntent must run before initWebView because it creates the WebSetManager that
        // WebViewWrapper.init uses. The JS interface and share handlers must exist before
        // setupWebClients registers and references them. loadUrl comes last so the first page's
        // callbacks reach the custom clients.
        parseIntent(getIntent());
        //初始化
        initWebView();
        initJsInterface();
        initShareHandlers();
        setupWebClients();
        //加载网址
        loadUrl();
        //locale兼容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleUtils.applyLocale(this);
        }
    }

    /**
     * 获得intent后的一些初始化操作
     */
    protected void parseIntent(Intent intent) {
        // A missing intent finishes the activity and leaves the fields at their defaults.
        if (intent == null) {
            finish();
            return;
        }
        // Either extra may be null. loadUrl then skips loading when url is empty.
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");

        Log.e("webViewLoadUrl", String.valueOf(url));
        webSetManager = new WebSetManager();
    }

    private void initJsInterface() {
        jsInterface = new ApkCheckBridge(this);
    }

    private void initShareHandlers() {
        shareHandlers = new ArrayList<>();
        jsbShareHandler = new JsbShareHandler();
        shareHandlers.add(jsbShareHandler);
    }

    /**
     * webview初始化,包括错误页面，webWrapper条件页面
     */
    private void initWebView() {
        initHeaderView();
        LinearLayout errorLayoutView = (LinearLayout) findViewById(R.id.wb_error_page);
        // This error layout is managed by EmptyPageManager and is separate from the wrapper's own
        // error container. The activity is passed in as the retry listener.
        emptyPageManager = new EmptyPageManager(errorLayoutView, this);
        // The wrapper is built in code and must be initialized before it is added to the layout or
        // used by setupWebClients.
        webViewWrapper = new WebViewWrapper(this);
        webViewWrapper.init(webSetManager);
        webViewLayout = (RelativeLayout) findViewById(R.id.wb_wbview_layout);
        webViewLayout.addView(webViewWrapper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 初始化标题栏，传入title
     */
    private void initHeaderView() {
        headerView = (HeaderView) findViewById(R.id.wb_wbview_headerView);
        // The header is optional in the layout. Without it, no back handler or title is set.
        if (headerView != null) {
            headerView.setBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the keyboard and opens the main screen when this is the only activity
                    // left, then finishes.
                    KeyboardUtils.hideSoftInputForActivity(WebViewActivity.this);
                    if (ActivityMgr.getInstance().hasSingleActivity()) {
                        Navigation.openMain(WebViewActivity.this);
                    }
                    finish();
                }
            });
            headerView.setTitle(title);
        }
    }

    private void loadUrl() {
        setTitle(title);
        // Defaults to an empty map. A serializable "header" extra replaces it through an unchecked
        // cast to Map<String, String>.
        Map<String, String> header = new HashMap<>();
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getSerializable("header") != null) {
            header = (Map<String, String>) getIntent().getExtras().getSerializable("header");
        }
        // Nothing is loaded when url is null or empty, so the WebView stays blank.
        if (!TextUtils.isEmpty(url)) {
            webViewWrapper.loadUrl(url, header);
        }
    }

    /**
     * 传入各种除shareHandlers以外的handler(包括jsInterface,webViewClient, chromeClient);
     */
    private void setupWebClients() {
        //添加apk版本判断handler
        webViewWrapper.addJavascriptInterfaces(jsInterface);
        //WebViewClient类；onPageStart,shouldOverrideUrl,pagefinished,onReceivedError,onReceivedSslError
        WebViewWrapper.WebViewClient webViewClient = new WebViewWrapper.WebViewClient(webViewWrapper) {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Calling super keeps the wrapper's loading view and failure reset. Any empty page
                // left from an earlier failure is then hidden.
                super.onPageStarted(view, url, favicon);
                emptyPageManager.hideAllViews();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 按url的host匹配ShareHandler，匹配到则交给它处理
                Uri uri = Uri.parse(url);
                // The URL's host, held in scheme, is compared against each handler's name. The
                // first match handles the URL and returns true, so the WebView does not load it.
                // For example, a URL whose host is jsbshare goes to JsbShareHandler.
                String scheme = uri.getHost();
                if (!TextUtils.isEmpty(scheme)) {
                    for (ShareHandler shareHandler : shareHandlers) {
                        if (shareHandler.matches(scheme)) {
                            shareHandler.handle(uri, webViewWrapper.getContext(), view);
                            return true;
                        }
                    }
                }
                // URLs that no handler takes reset the soft input mode, then fall through to the
                // wrapper's UrlLoadPolicy check.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                setTitle(view.getTitle());
                if (view == null) {
                    return;
                }
                // A page titled "Ooops" is treated as an error page and shows the retry view. For
                // any other title, hideError runs when the EmptyPageManager reports it is not
                // showing.
                if (view.getTitle() != null && view.getTitle().equals("Ooops")) {
                    emptyPageManager.showRetryError();
                } else {
                    if (!emptyPageManager.isShowing()) {
                        emptyPageManager.hideError();
                    }
                }
            }

            /**
             * webView的错误处理
             * @param view
             * @param description
             * @param failingUrl
             */
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Without a network the offline page is shown, and with one the retry page is
                // shown. Super has already switched the wrapper to its own error container.
                if (!NetworkUtil.isNetworkAvailable()) {
                    emptyPageManager.showLoadError();
                } else {
                    emptyPageManager.showRetryError();
                }
            }

            /**
             * SSL错误处理,其实不处理的话默认的handler.cancel()
             */
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                // The load stops at the SSL error, and the user gets no prompt to continue.
                handler.cancel();
            }
        };
        //WebChromeClient类，处理标题、关闭窗口以及文件上传的选择
        chromeClient = new WebViewWrapper.WebChromeClient(webViewWrapper) {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Every title update goes through this activity's setTitle(String).
                setTitle(title);
            }

            /**
             * 监听js关闭窗口
             */
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }

            /**
             * 文件上传
             */
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // Each openFileChooser variant stores the single-Uri callback, replacing any
                // earlier pending one, and opens the same image chooser.
                uploadMessage = uploadMsg;
                openImageChooser();
            }

            /**
             * 重载
             */
            public void openFileChooser(ValueCallback uploadMsg,
                                        String acceptType) {
                uploadMessage = uploadMsg;
                openImageChooser();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType, String title) {
                uploadMessage = uploadMsg;
                openImageChooser();
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Returning true commits to answering filePathCallback later. onActivityResult
                // does so, passing null when nothing was picked.
                uploadMessageArray = filePathCallback;
                openImageChooser();
                return true;
            }


        };
        //为webview设置自定义的webViewClient和webChromeClient
        webViewWrapper.setWebViewClient(webViewClient);
        webViewWrapper.setWebChromeClient(chromeClient);
    }

    private void openImageChooser() {
        // Request code 10000 ties the picker result back to onActivityResult. If starting the
        // chooser throws, the stack trace is printed and the stored callback stays pending.
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,
                    "Image Chooser"),
                    10000);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        // The WebView is resumed before super.onResume and paused before super.onPause.
        WebViewLifecycle.resume(webViewWrapper.getWebView());
        super.onResume();
    }

    @Override
    protected void onPause() {
        WebViewLifecycle.pause(webViewWrapper.getWebView());
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history. Only when there is no history does the
        // activity close, and it opens the main screen if it was the last activity.
        if (webViewWrapper != null && webViewWrapper.getWebView().canGoBack()) {
            webViewWrapper.getWebView().goBack();
        } else {
            super.onBackPressed();
            if (ActivityMgr.getInstance().hasSingleActivity()) {
                Navigation.openMain(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release of the wrapper runs after super.onDestroy.
        WebViewLifecycle.release(webViewWrapper);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (requestCode == 10000) {
            // With no pending callback the result is dropped. The array callback takes priority.
            // Otherwise the single-Uri callback receives the picked Uri, or null when the pick was
            // cancelled or returned no data, and is then cleared so it is answered only once.
            if (uploadMessage == null && uploadMessageArray == null) return;
            Uri result = data == null || resultCode != RESULT_OK ? null
                    : data.getData();
            if (uploadMessageArray != null) {
                handleFileChooserResult(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }

    }

    //处理文件选择结果
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent){
        // The callback receives null unless the result is RESULT_OK with data. When both ClipData
        // and a data string are present the data string wins: three clip items plus a data string
        // yield a one-element array built from the data string.
        if (requestCode != 10000 || uploadMessageArray == null)
            return;
        Uri[] results = null;

        if(resultCode == Activity.RESULT_OK ){
            if(intent != null){
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                if(clipData != null){
                    results = new Uri[clipData.getItemCount()];
                    for(int i = 0;i<clipData.getItemCount();i++){
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                if (dataString != null){
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }
        uploadMessageArray.onReceiveValue(results);
        uploadMessageArray = null;
    }

    @Override
    public void onRetryClick(int type) {
        // The type argument is ignored, so every retry runs the same reload.
        reloadPage();
    }

    @Override
    public void setActionBarVisible(boolean visible) {
        if (visible) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(String title) {
    }

    public void reloadPage() {
        // Offline, the load error page is shown and no reload is attempted. Online, reloadWithUA
        // chooses between reload and loading the current URL again.
        emptyPageManager.hideAllViews();
        if (!NetworkUtil.isNetworkAvailable()) {
            emptyPageManager.showLoadError();
            return;
        }
        if (webViewWrapper != null) {
            webViewWrapper.reloadWithUA();
        }
    }


}
