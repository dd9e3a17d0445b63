package com.calbenor.android.webview.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.activity.RouterActivity;
import com.calbenor.android.webview.interfaces.MGJSBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * A vaka://browser link opens the page in the app's web screen, with its bridge, its link
 * handling and its error page.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppWebPageTest {

    @Test
    public void browserLinkOpensPageWithBridgeLinksAndErrorPage() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        String url = "https://video-app.example/event";
        // The target URL is encoded so that its own colon, slashes and query stay inside the url
        // parameter; title=Event is what the title bar must show below.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vaka://browser?url=" + Uri.encode(url) + "&title=Event"));
        // The router finishes at once, and the system then destroys it.
        Robolectric.buildActivity(RouterActivity.class, link).setup().destroy();
        // The page is built from the very intent the router started, so it sees whatever extras
        // the router put on it.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();

        WebView webView = page.findViewById(R.id.wb_webView);
        ShadowWebView shadowWebView = Shadows.shadowOf(webView);
        // The shadow records the last URL handed to the WebView, which must be the decoded target
        // and not the vaka: link.
        assertEquals(url, shadowWebView.getLastLoadedUrl());
        assertEquals("Event", ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The page asks the bridge whether an app is installed.
        MGJSBridge bridge = (MGJSBridge) shadowWebView.getJavascriptInterface("MGJSBridge");
        // The app's own package counts as installed under Robolectric, while the made-up package
        // below does not; checkAPK takes and returns JSON text.
        assertEquals("{\"isInstalled\":true}", bridge.checkAPK("{\"pkg\":\"" + app.getPackageName() + "\"}"));
        assertEquals("{\"isInstalled\":false}", bridge.checkAPK("{\"pkg\":\"com.example.absent\"}"));

        // Web links load in place, other schemes are held back, and a jsbshare link opens the
        // share sheet instead of loading.
        WebViewClient client = shadowWebView.getWebViewClient();
        // false lets the WebView load the https link itself; true means the client took the URL
        // and the WebView does not load it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://video-app.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;end"));
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "https://jsbshare?weburl=" + Uri.encode(url) + "&desc=Join"));
        // The share sheet is the latest dialog and must be showing; it is dismissed before the
        // error-page steps.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // A failed load shows the error page; retry reloads while online and keeps the error
        // page offline.
        View errorPage = page.findViewById(R.id.wb_error_page);
        // A page start hides any error page, so it is GONE before the error arrives.
        client.onPageStarted(webView, url, null);
        assertEquals(View.GONE, errorPage.getVisibility());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, the code a failed host name lookup reports.
        client.onReceivedError(webView, -2, "host lookup", url);
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        // Still online, retry hides the error page and calls reload, the first reload counted.
        page.findViewById(R.id.wb_error_btn).performClick();
        assertEquals(View.GONE, errorPage.getVisibility());
        assertEquals(1, shadowWebView.getReloadInvocations());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        page.findViewById(R.id.wb_error_btn).performClick();
        assertEquals(View.VISIBLE, errorPage.getVisibility());
        // Offline, retry leaves the error page up and does not reload, so the count stays at 1.
        assertEquals(1, shadowWebView.getReloadInvocations());

        // Back on a page opened alone from a link goes to the main screen.
        page.onBackPressed();
        assertTrue(page.isFinishing());
        // The main screen is started from the page, so the page's own shadow holds that intent.
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
