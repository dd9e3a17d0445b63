/*
 * Process-wide store of string settings. Keys listed in sharedKeys are read and written through
 * SharedPrefsUtils and so survive restarts; every other key lives only in this ConcurrentHashMap
 * singleton. init fills the in-memory part with app, device and screen details. Each collector
 * reads AppHolder.getContext, so AppHolder.init must run first. The typed getters and setters
 * convert to and from strings, so ints, longs, doubles and booleans share the same two storage
 * paths.
 */
package com.calbenor.base.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.NetworkTypeHelper;
import com.calbenor.base.util.SharedPrefsUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RunTime extends ConcurrentHashMap {
    private static final long serialVersionUID = -7301106819403403695L;

    /**
     * These values are the literal storage keys. Changing one that appears in sharedKeys leaves
     * data already saved under the old name unreachable.
     */
    public static final String KEY_INSTALLED_VERSION_CODE = "appcreatever";
    public static final String KEY_LATEST_VERSION = "applastver";
    public static final String KEY_CLIENT_ID = "clientid";
    public static final String KEY_REG_ARGS_FILTER = "log_reg_args_filter";
    public static final String KEY_MIN_VERSION = "appminver";

    public static final String KEY_LANGUAGE_USER = "language_user";
    public static final String KEY_EXIT_MESSAGE_DURATION = "duration";
    public static final String KEY_IS_UPDATE_AUTO = "update_auto";
    public static final String KEY_UPDATE_TIME = "update_time";
    public static final String KEY_IS_VIDEO_DETAIL_AUTO_PLAY = "video_detail_auto_play";
    public static final String KEY_PRELOAD_FIRST_FRAME_COVER_NUM = "preload_first_frame_cover_num";
    public static final String KEY_IS_SHOW_HOME_GUIDE = "show_home_guide";
    public static final String KEY_IS_SHOW_PK_GUIDE = "show_pk_guide";
    public static final String KEY_DAILY_SHOW_SHARE_TIMES = "daily_show_share_times";
    public static final String KEY_DAILY_FIRST_SHOW_SHARE_TS = "daily_first_show_share_ts";
    public static final String KEY_MY_SHARE_LEAD = "guide_player";
    public static final String KEY_SHOW_SHARE_DLG_VIDEO_REPEAT_TIMES = "show_share_dlg_video_repeat_times";
    public static final String KEY_LAST_CACHE_TIME_DISCOVER = "ugc_feed_list_last_refresh_time";
    public static final String KEY_UGC_FEED_REQ_RETRY_COUNT = "feed_req_retry_count";
    public static final String KEY_LAST_CACHE_TIME_FORMOST = "ugc_author_list_last_refresh_time";
    public static final String KEY_LAST_CACHE_TIME_HOME_FEED = "ugc_personal_list_last_refresh_time";
    public static final String KEY_UGC_VIDEO_FAVOR_GUIDE = "guide_ugc_video_feed";
    public static final String KEY_UGC_VIDEO_PLAYER_GUIDE = "guide_ugc_video_player";
    public static final String KEY_UGC_VIDEO_COMMENT_GUIDE = "guide_ugc_video_comment";
    public static final String KEY_UGC_VIDEO_LIKE_GUIDE = "guide_ugc_video_like";
    public static final String KEY_UGC_USER_INFO = "user_info";

    public static final String KEY_UGC_AUTO_PLAY = "auto_play";
    public static final String KEY_UGC_VIDEO_ACCUMULATED_PLAY_NUM = "key_video_play_nums";

    public static final String KEY_GLIDE_ENGINE = "glide_down_engine";

    public static final String KEY_REC_HIGH_BITRATE = "rec_high_bitrate";
    public static final String KEY_REC_NORMAL_BITRATE = "rec_normal_bitrate";
    public static final String KEY_REC_LOW_BITRATE = "rec_low_bitrate";
    public static final String KEY_REC_UNDEFINED_BITRATE = "rec_undefined_bitrate";
    public static final String KEY_REC_LOCAL_WATERMARK = "rec_local_watermark";

    public static final String KEY_UGC_EFFECT_GUIDE = "guide_ugc_video_edit_effect";
    public static final String KEY_UGC_RECORD_MUSIC_GUIDE = "guide_ugc_record_music";
    public static final String KEY_UGC_RECORD_ALBUM_GUIDE = "guide_ugc_record_album";
    public static final String KEY_UGC_HOME_RECORD_CLICK_GUIDE = "guide_ugc_home_record_click";
    public static final String KEY_UGC_ENTER_HOME_TIMES_GUIDE = "guide_ugc_enter_home_times";

    public static final String KEY_LAST_TIME_SYNC_BANNER_DATA = "last_time_sync_banner_data";
    public static final String KEY_LAST_REPORT_PLATFORM_DATE = "last_report_platform_date";

    public static final String KEY_LAUNCHER_BADGER_COUNT = "launcher_badger_count";

    public static final String KEY_PRELOAD_MSG_VIDEO_ID = "preload_msg_video_id";

    public static final String KEY_UGC_VIDEO_FOLLOW_GUIDE = "guide_ugc_video_follow";
    public static final String KEY_UGC_VIDEO_FOLLOW_GUIDE_AGAIN = "guide_ugc_video_follow_again";

    public static final String KEY_USER_GUEST_BIND_POPUP = "user_guest_bind_popup";
    public static final String KEY_LATEST_POS_LAT = "lat";
    public static final String KEY_LATEST_POS_LON = "lon";
    public static final String KEY_PRELOAD_MSG_VIDEO_INFO = "preload_msg_video_info";
    public static final String KEY_PRELOAD_MSG_VIDEO_INFO_TS = "preload_msg_video_info_ts";
    public static final String KEY_SHARE_PLATFORM_ORDER = "share_platform_order";
    public static final String KEY_APP_SERVER_ONLINE = "serverOnline";

    public static final String KEY_UGC_ME_TAB_BUBBLE = "red_point_status";
    public static final String KEY_UGC_BANNER_POS_LIST = "banner_pos_list";

    public static final String KEY_G_VID_COUNT = "gVidCount";
    public static final String KEY_ME_DRAFTS = "me_drafts";
    public static final String KEY_GOOGLE_PLAY_REFERRER = "gp_referrer";
    public static final String KEY_APK_COMMENT = "apk_comment";
    public static final String KEY_APK_COMMENT_REPORTED = "apk_comment_reported";

    public static final String KEY_FEED_FIRST_LAUNCH = "feed_first_launch";

    public static final String KEY_MAGIC_GUIDE_TIME = "magic_guide_time";
    public static final String KEY_MAGIC_TIPS_SHOWED = "magic_tips_showed";

    public static final String KEY_LATEST_NOTICE_NUMS = "latest_notice_nums";
    public static final String KEY_ME_NOTICE = "me_notice";
    public static final String KEY_LATEST_NOTICE_TIME = "latest_notice_time";
    public static final String KEY_CHANNEL_ID = "channel_id";

    public static final String KEY_CHECK_UPDATE_TIMES = "check_update_id";

    public static final String KEY_AGOO_DEVICE_TOKEN = "agoo_device_token";

    public static final String KEY_UGC_VIDEO_RECORD_DE_GUIDE = "guide_ugc_video_record_de";

    public static final String KEY_RECORD_SPEED_SWITCH = "record_speed_switch";

    // 这些 Key 存放在 SharedPreferences 中，其余的只保存在内存中
    private static final String[] sharedKeys = {
            KEY_CLIENT_ID,
            KEY_INSTALLED_VERSION_CODE,
            KEY_LATEST_VERSION,
            KEY_MIN_VERSION,

            KEY_LANGUAGE_USER,
            KEY_EXIT_MESSAGE_DURATION,
            KEY_IS_UPDATE_AUTO,
            KEY_UPDATE_TIME,
            KEY_IS_VIDEO_DETAIL_AUTO_PLAY,
            KEY_PRELOAD_FIRST_FRAME_COVER_NUM,
            KEY_IS_SHOW_HOME_GUIDE,
            KEY_IS_SHOW_PK_GUIDE,

            KEY_DAILY_SHOW_SHARE_TIMES,
            KEY_DAILY_FIRST_SHOW_SHARE_TS,
            KEY_MY_SHARE_LEAD,
            KEY_SHOW_SHARE_DLG_VIDEO_REPEAT_TIMES,

            KEY_LAST_CACHE_TIME_DISCOVER,
            KEY_UGC_FEED_REQ_RETRY_COUNT,
            KEY_LAST_CACHE_TIME_FORMOST,
            KEY_LAST_CACHE_TIME_HOME_FEED,
            KEY_UGC_VIDEO_FAVOR_GUIDE,
            KEY_UGC_VIDEO_PLAYER_GUIDE,
            KEY_UGC_VIDEO_COMMENT_GUIDE,
            KEY_UGC_USER_INFO,
            KEY_USER_GUEST_BIND_POPUP,
            KEY_UGC_VIDEO_LIKE_GUIDE,
            KEY_UGC_VIDEO_RECORD_DE_GUIDE,
            KEY_UGC_AUTO_PLAY,
            KEY_UGC_VIDEO_ACCUMULATED_PLAY_NUM,

            KEY_GLIDE_ENGINE,

            KEY_REC_HIGH_BITRATE,
            KEY_REC_NORMAL_BITRATE,
            KEY_REC_LOW_BITRATE,
            KEY_REC_UNDEFINED_BITRATE,
            KEY_REC_LOCAL_WATERMARK,

            KEY_UGC_EFFECT_GUIDE,
            KEY_UGC_RECORD_MUSIC_GUIDE,
            KEY_LAST_TIME_SYNC_BANNER_DATA,
            KEY_UGC_RECORD_ALBUM_GUIDE,
            KEY_LAST_REPORT_PLATFORM_DATE,
            "push_last_id",
            KEY_LAUNCHER_BADGER_COUNT,
            KEY_PRELOAD_MSG_VIDEO_ID,

            KEY_UGC_VIDEO_FOLLOW_GUIDE,
            KEY_UGC_VIDEO_FOLLOW_GUIDE_AGAIN,

            KEY_LATEST_POS_LAT,
            KEY_LATEST_POS_LON,

            KEY_PRELOAD_MSG_VIDEO_INFO,
            KEY_PRELOAD_MSG_VIDEO_INFO_TS,
            KEY_SHARE_PLATFORM_ORDER,

            KEY_APP_SERVER_ONLINE,
            KEY_UGC_ME_TAB_BUBBLE,
            KEY_UGC_BANNER_POS_LIST,

            KEY_UGC_HOME_RECORD_CLICK_GUIDE,
            KEY_G_VID_COUNT,
            KEY_UGC_ENTER_HOME_TIMES_GUIDE,
            KEY_ME_DRAFTS,
            KEY_ME_NOTICE,
            KEY_LATEST_NOTICE_TIME,
            KEY_CHANNEL_ID,
            KEY_CHECK_UPDATE_TIMES,
            KEY_AGOO_DEVICE_TOKEN,
            KEY_GOOGLE_PLAY_REFERRER,

            KEY_APK_COMMENT,
            KEY_APK_COMMENT_REPORTED,

            KEY_FEED_FIRST_LAUNCH,
            KEY_LATEST_NOTICE_NUMS,

            KEY_MAGIC_GUIDE_TIME,
            KEY_MAGIC_TIPS_SHOWED,

            "discover_red_point_already_shown",
            "discover_red_point_effective_time_start",
            "discover_red_point_effective_time_end",
            "discover_red_point_already_click",

            KEY_REG_ARGS_FILTER,
            KEY_RECORD_SPEED_SWITCH,

            "has_follow_record",
            "show_record_guide",
    };

    /**
     * Filled once from sharedKeys by the static block. getValue and setValue test membership here
     * to choose preferences over the map. A new key that is left out of sharedKeys is kept in
     * memory only and is gone when the process ends.
     */
    private static final HashSet<String> sharedKeySet = new HashSet<>();

    static {
        sharedKeySet.addAll(Arrays.asList(sharedKeys));
    }

    /**
     * Creates the instance on first use. The second null check inside the lock stops a thread that
     * waited for the lock from building a second instance.
     */
    public static RunTime getInstance() {

        if (instance == null) {
            synchronized (RunTime.class) {
                if (instance == null)
                    instance = new RunTime();
            }
        }

        return instance;
    }

    private static RunTime instance = null;

    /**
     * All three collectors need AppHolder's context. The first two catch their own exceptions, so
     * a failing system service leaves some keys unset without stopping init.
     */
    static public void init() {
        RunTime.getInstance().collectAppInfo();
        RunTime.getInstance().collectDeviceInfo();
        RunTime.getInstance().collectScreenInfo();
    }

    /**
     * KEY_CLIENT_ID is a shared key, so the random UUID is written to preferences and reused on
     * later starts. A new one is made only when the stored value is null or empty.
     */
    public void ensureClientId() {
        if (TextUtils.isEmpty(getValue(KEY_CLIENT_ID)))
            setValue(KEY_CLIENT_ID, UUID.randomUUID().toString());
    }

    @Override
    public Object put(@NonNull Object key, @NonNull Object value) {
        return putValue((String) key, (String) value);
    }

    public String putValue(@NonNull String key, @NonNull String value) {
        // ConcurrentHashMap rejects null keys, so a null key is ignored and null is returned.
        if (key == null)
            return null;

        // A null value is stored as the empty string because ConcurrentHashMap also rejects null
        // values. This writes to the map even for keys in sharedKeySet, but getValue reads those
        // keys from preferences, so use setValue for them.
        return (String) super.put(key, value == null ? "" : value);
    }

    /**
     * Stores version name, version code, label and package name from the app's own PackageInfo. If
     * a step throws, keys stored before it remain and the later ones are skipped.
     */
    private void collectAppInfo() {
        Context ctx = AppHolder.getContext();
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            String app_ver = pi.versionName;
            putValue("app_ver", app_ver);
            int app_code = pi.versionCode;
            putValue("app_code", String.valueOf(app_code));
            String app_name = ctx.getResources().getString(pi.applicationInfo.labelRes);
            putValue("app_name", app_name);
            String pkg_name = ctx.getPackageName();
            putValue("pkg_name", pkg_name);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two separate try blocks, so a failure while reading OS, carrier or model details does not
     * stop mac_address from being written. Within the first block, a throw skips every key after
     * it; osver is stored before any system service is touched.
     */
    private void collectDeviceInfo() {
        Application ctx = (Application) AppHolder.getContext();
        try {
            String os_ver = Build.VERSION.RELEASE;
            putValue("osver", os_ver);

            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String carrier = tm.getNetworkOperatorName();
            putValue("brand", Build.BRAND);
            putValue("country", ActivityUtils.getCountry(ctx));
            // A null or empty operator name is stored as the empty string.
            putValue("isp", TextUtils.isEmpty(carrier) ? "" : carrier);
            putValue("device_model", Build.MODEL);

        } catch (Exception e) {
            e.printStackTrace();
        }
        String address = "";
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx // 获取系统的连接服务
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A non-null result shows only that the device reports a Wi-Fi network type. The
            // address is read whether or not that network is connected.
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // 获取WIFI连接的信息
            if (info != null) {
                WifiManager wifiManager = (WifiManager) ctx
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo winfo = wifiManager.getConnectionInfo();
                // A null address, like any exception here, ends up stored as the empty string, so
                // mac_address is always present after init.
                address = winfo.getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        putValue("mac_address", address);
    }

    /**
     * Goes through setInt, so the sizes are stored in the map as decimal text, for example 1080
     * becomes "1080". Nothing is written when resources or display metrics are missing.
     */
    private void collectScreenInfo() {
        Context context = AppHolder.getContext();
        if (context.getResources() == null || context.getResources().getDisplayMetrics() == null) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        setInt("screen_height", dm.heightPixels);
        setInt("screen_width", dm.widthPixels);
    }

    /**
     * Resolves a key in three steps. network_type is worked out fresh on every call, keys in
     * sharedKeySet come from preferences, and any other key comes from the map. The result is null
     * for a key that was never set; a null key throws at the map lookup because ConcurrentHashMap
     * rejects nulls.
     */
    public static String getValue(String key) {
        if (key == "network_type")
            return (new NetworkTypeHelper(AppHolder.getContext())).getNetworkType();

        if (sharedKeySet.contains(key))
            return SharedPrefsUtils.getString2(key, (String) null);

        return (String) getInstance().get(key);
    }

    /**
     * Shared keys go to preferences and all others to the map through putValue. Because putValue
     * turns null into the empty string, setValue(key, null) on an in-memory key later reads back
     * as "".
     */
    public static void setValue(String key, String value) {
        if (sharedKeySet.contains(key)) {
            SharedPrefsUtils.putString(key, value);
        } else if (key != null || value != null) {
            getInstance().putValue(key, value);
        }
    }

    /**
     * An unset key gives -1, which looks the same as a stored -1. Non-numeric text throws
     * NumberFormatException, and that includes the "" left by a null set.
     */
    public static int getInt(String key) {
        String value = getValue(key);
        return value == null ? -1 : Integer.parseInt(value);
    }

    /**
     * Same parsing as getInt(key), but returns the caller's fallback when the key is unset.
     */
    public static int getInt(String key, int defaultValue) {
        String value = getValue(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    /**
     * Use this for values written by setLong. For example, 5000000000 parses here but would make
     * getInt throw because it is outside the int range.
     */
    public static long getLong(String key) {
        String value = getValue(key);
        return value == null ? -1 : Long.parseLong(value);
    }

    public static void setInt(String key, int value) {
        setValue(key, String.valueOf(value));
    }

    public static void putInt(String key, int value) {
        setInt(key, value);
    }

    public static void setLong(String key, long value) {
        setValue(key, String.valueOf(value));
    }

    /**
     * Kept as String.valueOf text, so 0.5 is stored as "0.5".
     */
    public static void setDouble(String key, double value) {
        setValue(key, String.valueOf(value));
    }

    /**
     * Only a case-insensitive "yes" reads as true, which matches what setBoolean writes. Any other
     * stored text, such as "true" or "1", reads as false, and an unset key gives the default.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = getValue(key);
        return value == null ? defaultValue : value.equalsIgnoreCase("yes");
    }

    public static void setBoolean(String key, boolean value) {
        setValue(key, value ? "yes" : "no");
    }

    public static void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }

}
