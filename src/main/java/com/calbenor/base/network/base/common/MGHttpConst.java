/*
 * Builds the shared values that the HTTP layer attaches to requests: a user-agent string, a device
 * parameter map, a per-request parameter map and a signature over parameter values. The device map
 * is built once and cached. The request map is rebuilt on each call so its timestamp and login
 * state stay current. initUserAgent must run before getUserAgent returns anything but the
 * placeholder. Values come from AppHolder, RunTime, the Build constants and the utility classes,
 * so AppHolder must already hold a context when the parameter methods run.
 */
package com.calbenor.base.network.base.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.BaseInterface;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.AppUtil;
import com.calbenor.base.util.AssetUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.crypto.AesUtil;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.ta.utdid2.device.UTDevice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MGHttpConst {
    /**
     * Placeholder returned until initUserAgent runs.
     */
    private static String userAgent = "not set yet";

    private static Map<String, String> deviceParams;

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * Produces "Vaka;<versionName>;Android;<release>;<model>". With a null context getVersionName
     * yields null, and string concatenation writes "null" in that slot.
     */
    public static void initUserAgent(Context context) {
        MGHttpConst.userAgent = "Vaka;" +
                MGHttpConst.getVersionName(context) + ";" +
                "Android;" + Build.VERSION.RELEASE + ";" + Build.MODEL;
    }

    /**
     * Builds the map on the first call and returns the same map afterwards. The method is
     * synchronized on the class, so concurrent first callers build it only once. Values are
     * captured at that first call, so later changes to RunTime entries are not seen.
     */
    public static synchronized Map<String, String> getDeviceParams() {
        if (deviceParams == null) {
            deviceParams = createDeviceParams();
        }

        return deviceParams;
    }

    /**
     * Returns a new map on each call. ts and sn share one timestamp: sn is the encryption of the
     * utdid followed directly by ts. login is "1" only when a BaseInterface exists and reports a
     * logged-in user, and user_id falls back to an empty string when there is no BaseInterface.
     */
    public static Map<String, String> getRequestParams() {
        Map<String, String> params = new HashMap<>();
        BaseInterface baseInterface = AppHolder.getBaseInterface();
        params.put("login", (baseInterface != null && baseInterface.isUserLogined()) ? "1" : "0");
        params.put("network", NetworkUtil.getNetworkType(AppHolder.getContext()));
        String ts = String.valueOf(System.currentTimeMillis());
        String utdid = UTDevice.getUtdid(AppHolder.getContext());
        params.put("ts", ts);
        params.put("sn", AesUtil.encrypt(utdid + ts));
        params.put("country", RunTime.getValue("country"));
        params.put("lang", Locale.getDefault().getLanguage());
        params.put("userLang", RunTime.getValue("language_user"));
        params.put("user_id", baseInterface != null ? baseInterface.getUserId() : "");
        return params;
    }

    /**
     * Resolution is height, then width, joined by '*'; for example, height 1920 and width 1080
     * give "1920*1080".
     */
    private static Map<String, String> createDeviceParams() {
        Context context = AppHolder.getContext();
        Map<String, String> params = new HashMap<>();

        //0 uTDID
        params.put("utdid", UTDevice.getUtdid(AppHolder.getContext()));
        //1 mac address
        params.put("mac", RunTime.getValue("mac_address"));
        //2 app name
        params.put("app", AppUtil.getAppName(context));
        //3 package name
        params.put("pkg", AppUtil.getPackageName(context));
        //4 app version
        params.put("vn", AppUtil.getVersionName(context));
        //5 app code
        params.put("vc", String.valueOf(AppUtil.getVersionCode(context)));
        //6 osver
        params.put("osver", Build.VERSION.RELEASE);
        //7 channel id
        params.put("channel", AssetUtils.getChannelId());
        //8 brand info
        params.put("brand", Build.BRAND);
        //9 model info
        params.put("model", Build.MODEL);
        //10 ctype
        params.put("ctype", "android");
        //11 location
        params.put("location", "ZD");
        //12 isp
        params.put("isp", RunTime.getValue("isp"));
        //13 resolution
        params.put("resolution", ScreenUtils.getDefaultHeight() + "*" + ScreenUtils.getDefaultWidth());

        return params;
    }


    /**
     * 获取当前客户端版本信息
     */
    public static String getVersionName(Context ctx) {
        // Returns null when ctx is null, and an empty string when the package info cannot be read.
        String version = null;
        if (ctx != null) {
            PackageInfo pi = getPackageInfo(ctx, ctx.getPackageName(), 0);
            version = pi != null ? pi.versionName : "";
        }
        return version;
    }

    /**
     * Lookup failures, including runtime errors from the package manager, are printed and turned
     * into a null result, so callers must handle null.
     */
    public static PackageInfo getPackageInfo(Context mContext, String packageName, int flags) {
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return packageInfo;
    }


    /**
     * Joins the parameter values in key order, each followed by a backtick, and signs the result.
     */
    public static String signParams(Map<String, String> requestParam) {
        // A TreeMap orders entries by key, so the signature does not depend on the input map's
        // iteration order. Only values enter the string, not keys. For {b=2, a=1} the plaintext is
        // "1`2`". A null key makes the TreeMap copy throw NullPointerException, and a null value
        // is appended as "null".
        Map<String, String> sortMap = new TreeMap<>(requestParam);
        StringBuilder paramsBuilder = new StringBuilder();
        for (Map.Entry<String, String> entry : sortMap.entrySet()) {
            paramsBuilder.append(entry.getValue()).append("`");
        }
        return AesUtil.encrypt(paramsBuilder.toString());
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface HttpMethod {
    }
}
