/*
 * authorize opens a dialog holding a JavaScript-enabled WebView on the authorize url. Its
 * WebViewClient waits for a navigation that starts with CALLBACK_URL, then closes the dialog and
 * reads the code parameter. The code goes to a WorkThreadPool task, which POSTs it with OkHttp,
 * parses the answer with fastjson and saves the session. Success and every failure reach the
 * listener through AppHolder.post, and the listener is read only at that moment, so one set after
 * authorize still hears the result.
 */
package com.calbenor.android.third.Instagram;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.thread.WorkThreadPool;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Instagram sign-in by OAuth: the authorize page opens in a web view dialog, the code from the
 * redirect to the callback url is exchanged for an access token, and the session is kept in
 * InstagramSessionStore.
 */
public class InstagramApp {
    private static final String AUTH_URL = "https://api.instagram.com/oauth/authorize/";
    private static final String TOKEN_URL = "https://api.instagram.com/oauth/access_token";

    /** The redirect the authorize page ends on; set by the last InstagramApp made. */
    public static String CALLBACK_URL = "";

    public interface OAuthAuthenticationListener {
        void onSuccess();

        void onFail(String error);
    }

    private final Context context;
    private final String clientId;
    private final String clientSecret;
    private final InstagramSessionStore sessionStore;
    private OAuthAuthenticationListener listener;
    private Dialog dialog;

    public InstagramApp(Context context, String clientId, String clientSecret, String callbackUrl) {
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.sessionStore = new InstagramSessionStore(context);
        CALLBACK_URL = callbackUrl;
    }

    public void setListener(OAuthAuthenticationListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        // Uri.Builder encodes each value, giving
        // ?client_id=...&redirect_uri=...&response_type=code.
        String url = Uri.parse(AUTH_URL).buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", CALLBACK_URL)
                .appendQueryParameter("response_type", "code")
                .build().toString();
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other page itself, such as the login
                // form.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                // dialog is assigned before loadUrl, so it is set by the time any redirect
                // arrives.
                dialog.dismiss();
                String code = Uri.parse(url).getQueryParameter("code");
                // A redirect without code means no grant was given, and the whole url goes into
                // the error.
                if (code == null) {
                    notifyFail("authorization denied: " + url);
                } else {
                    // The exchange does blocking network I/O, so it moves off the UI thread this
                    // callback runs on.
                    WorkThreadPool.execute(() -> requestAccessToken(code));
                }
                // Returning true stops the WebView from loading the callback url itself.
                return true;
            }
        });
        dialog = new Dialog(context);
        dialog.setContentView(webView);
        dialog.show();
        webView.loadUrl(url);
    }

    private void requestAccessToken(String code) {
        // redirect_uri must equal the one sent to the authorize page, so both read CALLBACK_URL.
        FormBody body = new FormBody.Builder()
                .add("client_id", clientId)
                .add("client_secret", clientSecret)
                .add("grant_type", "authorization_code")
                .add("redirect_uri", CALLBACK_URL)
                .add("code", code)
                .build();
        Request request = new Request.Builder().url(TOKEN_URL).post(body).build();
        // Try-with-resources closes the response on every path.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Any exception here, including a body that is not a JSON object, ends in onFail with
            // the exception's message.
            JSONObject json = JSON.parseObject(response.body().string());
            String token = json.getString("access_token");
            JSONObject user = json.getJSONObject("user");
            if (token == null || user == null) {
                notifyFail("no access token: " + json);
                return;
            }
            sessionStore.saveSession(token, user.getString("id"), user.getString("username"), user.getString("full_name"));
            AppHolder.post(() -> {
                if (listener != null) {
                    listener.onSuccess();
                }
            });
        } catch (Exception e) {
            notifyFail(e.getMessage());
        }
    }

    private void notifyFail(String error) {
        AppHolder.post(() -> {
            if (listener != null) {
                listener.onFail(error);
            }
        });
    }
}
