/*
 * Answers a JavaScript query for whether an app package is installed: the JSON argument's "pkg"
 * value is looked up through the PackageManager, and the outcome comes back as a JSON string with
 * one boolean, "isInstalled".
 */
package com.calbenor.android.webview.interfaces;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSONObject;

/**
 * apk是否安装检测
 */
public class ApkCheckBridge extends DefaultJsBridge {

    private static final String LOG_TAG = "a";

    private Context context;

    public ApkCheckBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    @Override
    public String checkAPK(String jsonStr) {
        org.json.JSONObject jsonObject = parseJson(jsonStr);
        // Malformed JSON gives an empty object from parseJson, so "pkg" is empty, the lookup is
        // skipped and the reply is isInstalled false.
        String pkgName = jsonObject.optString("pkg");
        JSONObject ret = new JSONObject();
        boolean isExists = false;
        if (!TextUtils.isEmpty(pkgName)) {
            try {
                // A NameNotFoundException means the package is not installed; it is swallowed and
                // isExists stays false.
                if (context.getPackageManager().getPackageInfo(pkgName, 0) != null) {
                    isExists = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        ret.put("isInstalled", isExists);
        return ret.toJSONString();
    }
}
