/*
 * Detects a captive-portal redirect and signs in through that portal's gateway. probeNetworkState
 * GETs a probe URL; when the followed redirects end on the gateway's auth path, the query
 * parameters of that final URL are stored in the static gatewayInfo. checkAuthAsync later runs
 * authenticate on WorkThreadPool, which reads that stored info, sends it with an MD5 signature to
 * the gateway's activation path, and classifies where the request ended. A portal-detecting probe
 * must therefore run before authentication, or authentication fails with a gateway info error. All
 * requests share one lazily built OkHttpClient, and each base URL can be overridden through
 * RunTime keys.
 */
package com.calbenor.android.free_wifi;

import android.text.TextUtils;

import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.Md5Utils;
import com.calbenor.base.util.crypto.AesUtil;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.thread.WorkThreadPool;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Wifi认证工具类
 */
public class WifiAuthHelper {

    public static final String TAG = "WifiAuthHelper";

    /** RunTime keys of the probe, gateway and landing addresses; unset, the fixed hosts are used. */
    public static final String KEY_PROBE_URL = "wifi_probe_url";
    public static final String KEY_GATEWAY_URL = "wifi_gateway_url";
    public static final String KEY_LANDING_URL = "wifi_landing_url";

    private static OkHttpClient authClient;
    private static String cachedKey;
    private static GatewayInfo gatewayInfo;

    /**
     * Built once on first use. It keeps up to 2 idle connections for 1 minute, and every connect,
     * read and write gives up after 5 seconds, so a probe or auth call ends with an IOException
     * instead of hanging.
     */
    private static OkHttpClient getHttpClient() {
        if (authClient == null) {
            synchronized (WifiAuthHelper.class) {
                if (authClient == null) {
                    authClient = new OkHttpClient.Builder()
                        .connectionPool(new ConnectionPool(2, 1, TimeUnit.MINUTES))
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .writeTimeout(5, TimeUnit.SECONDS)
                        .build();
                }
            }
        }
        return authClient;
    }

    public static void checkAuthAsync(final Callback callback) {
        WorkThreadPool.execute(
            () -> notifyAuthResult(callback)
        );
    }

    /**
     * Runs on the worker thread, so the callback is invoked there too. A null callback still makes
     * the auth request and simply drops the result.
     */
    private static void notifyAuthResult(Callback callback) {
        AuthResult authResult = authenticate();
        if (callback != null) {
            callback.onWifiAuthState(authResult);
        }
    }

    /**
     * GET任意URL检测是否需要认证
     *
     * @return
     * 0 -> 请求失败
     * 1 -> 网络可用
     * 2 -> 重定向到认证页
     */
    public static int probeNetworkState() {
        // OkHttp follows redirects by default, so response.request().url() below is the final URL
        // after any portal redirect, not the probe URL itself.
        Request probeRequest = buildRequest(buildUrl(getUrl(KEY_PROBE_URL, "http://www.google.com")));
        Call detectCall = getHttpClient().newCall(probeRequest);
        Response response = null;
        try {
            response = detectCall.execute();
            // Only a 2xx final response counts; a non-2xx response falls through to 0, just like
            // an IOException.
            if (response != null && response.isSuccessful()) {
                HttpUrl requestUrl = response.request().url();
                // Portal detected, for example a redirect to the gateway's vkauth login page with
                // gw_id, gw_address, gw_port, mac and url in its query. The parsed values replace
                // any earlier gateway info.
                if (isAuthPortalUrl(requestUrl)) {
                    setGatewayInfo(parseGatewayInfo(requestUrl));
                    return 2;
                } else {
                    return 1;
                }
            }
        } catch (IOException e) {
            DebugLog.error(e.getMessage());
        } finally {
            // Closing the body on every path, including the early returns, releases the connection
            // back to the pool.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        return 0;
    }

    private static void setGatewayInfo(GatewayInfo gatewayInfo) {
        WifiAuthHelper.gatewayInfo = gatewayInfo;
    }

    private static GatewayInfo getGatewayInfo() {
        return gatewayInfo;
    }

    /**
     * 执行认证，认证接口约定:
     *
     * 1. 认证服务: http://192.168.1.1:8008
     * 2. 接口路径: /cgi-bin/luci/vkauth/active
     */
    private static AuthResult authenticate() {
        String originUrl = getUrl(KEY_GATEWAY_URL, "http://192.168.1.1:8008");

        GatewayInfo gwInfo = getGatewayInfo();
        // Without a prior portal probe gwInfo is null, so authentication fails at once without any
        // network call.
        if (gwInfo == null || !gwInfo.isValid()) {
            return AuthResult.failureResult("gateway info error, gwInfo:" + gwInfo);
        }
        Map<String, String> params = buildAuthParams(gwInfo);
        // The path string is split on slashes into segments appended after the gateway base URL,
        // and the signed parameters become the query string.
        HttpUrl requestUrl = buildUrl(originUrl, "cgi-bin/luci/vkauth/active", params);

        Request request = buildRequest(requestUrl);
        Call authCall = getHttpClient().newCall(request);
        ResponseBody body = null;
        try {
            Response response = authCall.execute();
            logResponse(authCall, response);
            if (response != null && response.isSuccessful()) {
                HttpUrl responseUrl = response.request().url();
                body = response.body();
                String bodyString = body.string();

                // Ending on the landing URL, or on any URL outside the gateway's auth path, counts
                // as success. Only a request that stays on the portal depends on the body.
                if (isLandingUrl(responseUrl)) {
                    return AuthResult.successResult();
                } else if (isAuthPortalUrl(responseUrl)) {
                    // Back on the portal, the body must start with "ok" in any letter case, e.g.
                    // "OK" or "ok:done", to count as activated.
                    if (isOkBody(bodyString)) {
                        return AuthResult.successResult();
                    } else {
                        return AuthResult.failureResult("active error, url:" + responseUrl
                                + ", body:" + bodyString);
                    }
                } else {
                    return AuthResult.successResult();
                }
            }
            // Reached for a non-2xx response. The message carries the request URL, not the final
            // one.
            return AuthResult.failureResult("unknow error, url:" + request.url());
        } catch (IOException e) {
            logFailure(authCall, e);
            // InterruptedIOException, which includes OkHttp's socket timeouts, is treated as
            // success. Every other IOException becomes a failure carrying its message.
            if (e instanceof InterruptedIOException) {
                return AuthResult.successResult();
            } else {
                return AuthResult.failureResult("io exception, url:" + request.url() + ", msg: " + e.getMessage());
            }
        } finally {
            // body stays null unless a 2xx response was read, so only that body is closed here.
            if (body != null) {
                body.close();
            }
        }
    }

    private static boolean isOkBody(String bodyString) {
        return bodyString != null && bodyString.toLowerCase().startsWith("ok");
    }

    /**
     * Compares the java.net.URL text against the configured gateway base, so a RunTime override
     * must match the scheme, host and port text of the redirect exactly. The path only has to
     * contain the vkauth prefix.
     */
    private static boolean isAuthPortalUrl(HttpUrl requestUrl) {
        String urlString = requestUrl.url().toString();
        return urlString.startsWith(getUrl(KEY_GATEWAY_URL, "http://192.168.1.1:8008")) && urlString.contains("cgi-bin/luci/vkauth/");
    }

    private static boolean isLandingUrl(HttpUrl requestUrl) {
        return requestUrl != null && requestUrl.toString().startsWith(getUrl(KEY_LANDING_URL, "http://www.home.example"));
    }

    /**
     * A RunTime value that is null or empty falls back to the given default.
     */
    private static String getUrl(String key, String defaultUrl) {
        String url = RunTime.getValue(key);
        return TextUtils.isEmpty(url) ? defaultUrl : url;
    }

    private static GatewayInfo parseGatewayInfo(HttpUrl responseUrl) {
        GatewayInfo gatewayInfo = new GatewayInfo();
        // Missing parameters become empty strings, so the signature text never contains the word
        // null.
        gatewayInfo.gatewayId = nullToEmpty(responseUrl.queryParameter("gw_id"));
        gatewayInfo.gatewayAddress = nullToEmpty(responseUrl.queryParameter("gw_address"));
        gatewayInfo.gatewayPort = nullToEmpty(responseUrl.queryParameter("gw_port"));
        gatewayInfo.mac = nullToEmpty(responseUrl.queryParameter("mac"));
        gatewayInfo.url = nullToEmpty(responseUrl.queryParameter("url"));
        return gatewayInfo;
    }

    /**
     * HashMap order is not fixed, so parameters may appear in any order in the query; only the
     * sign depends on a fixed field order.
     */
    private static Map<String, String> buildAuthParams(GatewayInfo gwInfo) {
        Map<String, String> params = new HashMap<>();
        params.put("sign", signGatewayInfo(gwInfo));
        params.put("gw_id", gwInfo.gatewayId);
        params.put("gw_address", gwInfo.gatewayAddress);
        params.put("gw_port", gwInfo.gatewayPort);
        params.put("mac", gwInfo.mac);
        params.put("url", gwInfo.url);
        params.put("vkf", "1");
        return params;
    }

    private static String signGatewayInfo(GatewayInfo gwInfo) {
        // The fields are concatenated with no separators in the order address, id, port, mac, url,
        // then the secret, and the MD5 of this text is the sign. Changing the order or the fields
        // changes every signature.
        String origin = gwInfo.gatewayAddress
                + gwInfo.gatewayId
                + gwInfo.gatewayPort
                + gwInfo.mac
                + gwInfo.url
                + getSecretKey();
        String sign = Md5Utils.md5String(origin);
        DebugLog.debug(TAG, "decrpty:" + sign);
        return sign;
    }

    public static String getSecretKey() {
        // Decrypted on first use and kept in cachedKey; an empty decryption result is retried on
        // the next call.
        if (TextUtils.isEmpty(cachedKey)) {
            cachedKey = AesUtil.decrypt("XozS2z3OXbN2hsxmhfHqXg==");
        }
        return cachedKey;
    }

    public interface Callback {

        void onWifiAuthState(AuthResult result);
    }

    private static Request buildRequest(HttpUrl requestUrl) {
        Request.Builder builder = new Request.Builder();
        Request request = builder.url(requestUrl)
                .get()
                .build();
        return request;
    }

    /**
     * Host-only form: no path segments or query parameters are added.
     */
    private static HttpUrl buildUrl(String host) {
        return buildUrl(host, null, null);
    }

    /**
     * host must parse as an HTTP or HTTPS URL. Each map entry is added as an encoded query
     * parameter after any path segments.
     */
    private static HttpUrl buildUrl(String host, String path, Map<String, String> queryMap) {
        HttpUrl.Builder builder = HttpUrl.parse(host).newBuilder();
        if (!TextUtils.isEmpty(path)) {
            builder.addPathSegments(path);
        }
        if (!FP.isEmpty(queryMap)) {
            for (String key : queryMap.keySet()) {
                String value = queryMap.get(key);
                builder.addQueryParameter(key, value);
            }
        }
        return builder.build();
    }

    private static void logFailure(Call call, IOException e) {
        if (call == null || e == null) {
            return;
        }
        DebugLog.debug(TAG, "printFailure -> request: " + call.request());
        DebugLog.debug(TAG, "printFailure -> error: " + e.getMessage());
    }

    private static void logResponse(Call call, Response response) {
        if (call == null || response == null) {
            return;
        }
        DebugLog.debug(TAG, "printResponse -> response:" + response);
        DebugLog.debug(TAG, "printResponse -> header:" + response.headers());
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Outcome of authenticate: success with a null errorMessage, or failure with a message naming
     * the failed step and the URL.
     */
    public static class AuthResult {

        public boolean success;
        public String errorMessage;

        static AuthResult successResult() {
            AuthResult result = new AuthResult();
            result.success = true;
            return result;
        }

        static AuthResult failureResult(String errorMessage) {
            AuthResult result = new AuthResult();
            result.success = false;
            result.errorMessage = errorMessage;
            return result;
        }
    }
}
