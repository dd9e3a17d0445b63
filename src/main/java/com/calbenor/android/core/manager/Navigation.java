/*
 * Builds and fires Android intents that open the app's screens: the video player, profiles,
 * topics, the recorder, web views, settings pages and outside browser targets. Almost every method
 * makes an explicit Intent for one activity class, puts extras under the string keys that activity
 * reads, and calls startActivity on the given Context. The video-detail entry points share the
 * playerClass target and the "position", "data_type" and "single_detail_mode" extras.
 * openVideoDetail also pushes feed filter parameters into the cached feed loader before launching.
 * The three create...Intent methods at the end return intents without starting them, and
 * ShortcutHelper wraps them into launcher shortcuts.
 */
package com.calbenor.android.core.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.ali.android.record.bean.MagicInfo;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bean.activity.BannerPos;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.calbenor.android.banner.BannerPosModel;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.detail.VideoPlayActivity;
import com.calbenor.android.entity.msg.Msg;
import com.calbenor.android.manager.NewbieManager;
import com.calbenor.android.ui.activity.AboutUsActivity;
import com.calbenor.android.ui.activity.CommentSettingActivity;
import com.calbenor.android.ui.activity.ContactsActivity;
import com.calbenor.android.ui.activity.LanguageActivity;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.activity.NoticeUserListActivity;
import com.calbenor.android.ui.activity.PrivacySettingActivity;
import com.calbenor.android.ui.activity.ProfileEditActivity;
import com.calbenor.android.ui.activity.RouterActivity;
import com.calbenor.android.ui.activity.SettingActivity;
import com.calbenor.android.ui.activity.ShortcutSettingActivity;
import com.calbenor.android.ui.activity.SplashActivity;
import com.calbenor.android.ui.ugc.follow.UGCMeFollowActivity;
import com.calbenor.android.ui.ugc.music.MusicTopicActivity;
import com.calbenor.android.ui.ugc.preview.Picture2Activity;
import com.calbenor.android.ui.ugc.search.UGCSearchActivity;
import com.calbenor.android.ui.ugc.topic.TopicActivity;
import com.calbenor.android.ui.ugc.userinfo.UserInfoActivity;
import com.calbenor.android.ui.ugc.userinfo.phone.PhoneLoginActivity;
import com.calbenor.android.webview.activity.WebViewActivity;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.SystemUtil;
import com.calbenor.base.util.log.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class Navigation {
    /**
     * Target class for every video-detail launch here except createPlayerShortcutIntent, which
     * names VideoPlayActivity directly.
     */
    private static final Class<?> playerClass = VideoPlayActivity.class;

    /**
     * Maps the string data_type found in an incoming bundle to the integer code the player reads.
     * Only "feed" (code 0) is registered, so any other string, or a missing one, takes the
     * single-video path in openVideoDetail.
     */
    private static final Map<String, Integer> dataTypeCodes = new HashMap();

    static {
        dataTypeCodes.put("feed", 0);
    }

    /**
     * Rewrites the caller's bundle in place and opens the player with it. A registered data_type
     * is replaced by its int code and the player starts in list mode at position 0. An
     * unregistered or absent data_type is removed and the player opens in single-detail mode.
     * Because the bundle object itself is mutated, a caller that reuses it afterwards sees the int
     * code, not the original string.
     */
    public static void openVideoDetail(Context context, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        String dataType = bundle.getString("data_type");
        String source = bundle.getString("source");
        boolean singleDetailMode = false;
        // Example: data_type "feed" with source "push" becomes code 0, position 0 and
        // single_detail_mode false. The loader then receives isNewUser, the bundle's other entries
        // and col=push.
        if (dataTypeCodes.containsKey(dataType)) {
            int code = dataTypeCodes.get(dataType);
            bundle.putInt("position", 0);
            bundle.putBoolean("single_detail_mode", singleDetailMode);
            // Overwrites the String stored under data_type with an int, so the player must read it
            // with getInt.
            bundle.putInt("data_type", code);
            if (code == 0) {
                Map<String, String> feedFilterParams = new HashMap<>();
                // isNewUser goes in first, so a same-named key copied from the bundle by putAll
                // below replaces it.
                feedFilterParams.put("isNewUser", String.valueOf(NewbieManager.getInstance().isNewbie()));
                Map<String, String> extraParams = ActivityUtils.bundleToMap(bundle);
                // data_type now holds the int code written above; removing it keeps that key out
                // of the loader parameters.
                extraParams.remove("data_type");
                feedFilterParams.putAll(extraParams);
                // Only the fb_link and push sources, compared ignoring case, hand the map to the
                // cached feed loader, each with its own col value. Any other source leaves the
                // loader untouched.
                if ("fb_link".equalsIgnoreCase(source)) {
                    feedFilterParams.put("col", "detail");
                    PageCacheManager.getInstance().getFeedModel().getLoader().addParams(feedFilterParams);
                } else if ("push".equalsIgnoreCase(source)) {
                    feedFilterParams.put("col", "push");
                    PageCacheManager.getInstance().getFeedModel().getLoader().addParams(feedFilterParams);
                }
            }
        } else {
            singleDetailMode = true;
            // In single mode the string data_type is dropped, so the player never receives a
            // String under a key it reads as an int in list mode.
            bundle.putBoolean("single_detail_mode", singleDetailMode);
            bundle.remove("data_type");
        }
        Intent intent = new Intent(context, playerClass);
        // Starting an activity from a non-Activity Context, such as an application or service
        // context, requires FLAG_ACTIVITY_NEW_TASK. From an Activity, the new screen joins the
        // caller's task instead. The same check recurs throughout this class.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Opens the player for a single video named by vid, with cid passed through unchanged. A null
     * or empty vid returns without launching. No position is sent, because single-detail mode is
     * forced on.
     */
    public static void openVideoDetailById(Context context, String vid, String cid) {
        if (TextUtils.isEmpty(vid)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("single_detail_mode", true);
        bundle.putString("vid", vid);
        bundle.putString("cid", cid);
        Intent intent = new Intent();
        intent.setClass(context, playerClass);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Opens the player in list mode at itemPosition. A null videoInfo or a negative position
     * returns without launching.
     */
    public static void openVideoDetailAt(Context context, MGVideoInfo videoInfo, final int itemPosition) {
        if (videoInfo == null || itemPosition < 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("position", itemPosition);
        bundle.putBoolean("single_detail_mode", false);
        Intent intent = new Intent();
        intent.setClass(context, playerClass);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * uid and refer are stored under the "user_id" and "refer" extras exactly as given, null
     * included.
     */
    public static void openUserInfo(Context context, String uid, String refer) {
        Intent intent = new Intent();
        intent.setClass(context, UserInfoActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("user_id", uid);
        intent.putExtra("refer", refer);
        context.startActivity(intent);
    }

    /**
     * Reads the profile id from the bundle's "uid" key and sends it as "user_id"; no other bundle
     * entry is forwarded.
     */
    public static void openUserInfoFromBundle(Context context, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(context, UserInfoActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("user_id", bundle.getString("uid"));
        context.startActivity(intent);
    }

    /**
     * Returns without launching when context is null or id is empty.
     */
    public static void openTopic(Context context, String id, String refer) {
        if (context == null || TextUtils.isEmpty(id)) {
            return;
        }
        Intent intent = new Intent(context, TopicActivity.class);
        intent.putExtra("refer", refer);
        intent.putExtra("id", id);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Forwards the whole bundle as extras, so the caller must already use the keys TopicActivity
     * reads. A null bundle opens the screen with no extras.
     */
    public static void openTopicFromBundle(Context context, Bundle bundle) {
        Intent intent = new Intent(context, TopicActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the recorder with an empty topic, the given music and log info, and no magic info.
     */
    public static void openRecorderWithMusic(Context context, MusicInfo musicInfo, BaseLogInfo logInfo) {
        startRecorder(context, "", musicInfo, null, logInfo);
    }

    public static void openRecorder(Context context) {
        // Looks up banner position 5 in BannerPosModel. When a banner is present, its magic info
        // is passed to the recorder; otherwise the recorder gets only the empty topic.
        BannerPos.Banner recordFrameBanner = BannerPosModel.getInstance().getBanner(5);
        if (recordFrameBanner != null) {
            startRecorder(context, "", null, recordFrameBanner.getMagicInfo(), null);
        } else {
            startRecorder(context, "", null, null, null);
        }
    }

    /**
     * Shared recorder launcher used by the two methods above. topic is always put, even when
     * empty. Music, magic and log info are added only when non-null, so the recorder can tell an
     * absent value from a present one by whether the key exists.
     */
    public static void startRecorder(Context context, String topic,
                                     MusicInfo musicInfo, MagicInfo magicInfo, BaseLogInfo logInfo) {
        // The isFastClick check runs before any intent is built, so a suppressed call has no side
        // effects.
        if (SystemUtil.isFastClick()) {
            return;
        }

        Intent intent = new Intent(context, VideoRecordActivity.class);
        intent.putExtra("topic_title", topic);
        if (musicInfo != null){
            // The casts select the Parcelable overload of putExtra, so the recorder must read
            // these values back as Parcelables.
            intent.putExtra("music_info" ,(Parcelable) musicInfo);
        }
        if (magicInfo != null) {
            intent.putExtra("magic_info", (Parcelable) magicInfo);
        }
        if (logInfo != null) {
            intent.putExtra("log_info", logInfo);
        }
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Sends the image URL, the ImageView's scale type and its visible rectangle to the preview
     * screen. Any exception, a null iv included, is printed and swallowed, so the caller gets no
     * signal that nothing opened.
     */
    public static void openPicturePreview(Context context, String imageUrl, ImageView iv) {
        Intent intent;
        try {
            intent = new Intent(context, Picture2Activity.class);

            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.putExtra("image_url", imageUrl);
            intent.putExtra("image_scale", iv.getScaleType());
            Rect rect = new Rect();
            // getGlobalVisibleRect fills rect with the part of iv that is visible, in the root
            // view's coordinates. For a partly hidden view, only the visible part is recorded.
            iv.getGlobalVisibleRect(rect);
            intent.putExtra("image_rect", rect);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Any error while starting the search screen is printed and otherwise ignored.
     */
    public static void openSearch(final Context context) {
        Intent intent;
        try {
            intent = new Intent(context, UGCSearchActivity.class);
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands off entirely to UGCMeFollowActivity.start, which builds its own intent; no flag
     * handling happens here.
     */
    public static void openMeFollow(final Context context, int tabIndex, String userId) {
        UGCMeFollowActivity.start(context, tabIndex, userId);
    }

    /**
     * msg is put under the "UserMsg" key; Msg must fit one of the putExtra overloads, Parcelable
     * or Serializable, for this call to compile.
     */
    public static void openNoticeUsers(final Context context, Msg msg) {
        Intent intent = new Intent(context, NoticeUserListActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("UserMsg", msg);
        context.startActivity(intent);
    }

    public static void openRouter(Context context, Bundle bundle) {
        Uri uri = Uri.parse("vaka://main");
        final Intent intent = new Intent();
        intent.setData(uri);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setClass(context, RouterActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * createMainIntent carries no extras, so MainActivity receives only the task flag when one is
     * needed.
     */
    public static void openMain(Context context) {
        final Intent intent = createMainIntent(context);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Copies only "url" and "title" from the bundle; every other key is dropped.
     */
    public static void openWebViewFromBundle(Context context, Bundle bundle) {
        String url = bundle.getString("url");
        String title = bundle.getString("title");
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.setClass(context, WebViewActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Same extras as openWebViewFromBundle, taken directly from the arguments.
     */
    public static void openWebView(final Context context, String url, String title) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.setClass(context, WebViewActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * type is forwarded as given; openProfileEditForResult below always sends 2. No
     * FLAG_ACTIVITY_NEW_TASK is added here, so a non-Activity context fails when startActivity is
     * called.
     */
    public static void openProfileEdit(Context context, int type) {
        Intent intent = new Intent();
        intent.setClass(context, ProfileEditActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * The editor opens with type 2, and its result returns to activity.onActivityResult under
     * requestCode.
     */
    public static void openProfileEditForResult(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, ProfileEditActivity.class);
        intent.putExtra("type", 2);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the page in the installed Facebook app through an app URI when its package is present,
     * and in a browser otherwise. Returns "app" or "browser" to report which was attempted. If
     * startActivity throws, the error is logged and the value already set is still returned. If
     * the install check itself throws, the empty string comes back.
     */
    public static String openFacebookPage(final Context context) {
        String event = "";
        Intent intent;
        try {
            if (ActivityUtils.isAppInstalled(context, "com.facebook.katana")) {
                event = "app";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));

            } else {
                event = "browser";
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.page"));
            }
            context.startActivity(intent);
        } catch (Exception e) {
            DebugLog.error("NavigationUtils", e.toString());
        }
        return event;
    }

    /**
     * This and the following settings openers add no task flag, so they expect an Activity
     * context.
     */
    public static void openAboutUs(Context context) {
        context.startActivity(new Intent(context, AboutUsActivity.class));
    }

    public static void openLanguage(final Context context) {
        context.startActivity(new Intent(context, LanguageActivity.class));
    }

    public static void openShortcutSettings(final Context context){
        context.startActivity(new Intent(context, ShortcutSettingActivity.class));
    }

    public static void openPrivacySettings(final Context context) {
        context.startActivity(new Intent(context, PrivacySettingActivity.class));
    }

    public static void openCommentSettings(final Context context) {
        context.startActivity(new Intent(context, CommentSettingActivity.class));
    }

    /**
     * Explicit MainActivity intent with no flags or extras; callers add flags themselves.
     */
    private static Intent createMainIntent(final Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MainActivity.class);
        return intent;
    }

    /**
     * Opens the player in list mode for dataType at position. On API 21 and later with a non-null
     * sharedView, the new screen animates up from that view; otherwise it starts with the default
     * transition. No task flag is added.
     */
    public static void openDetailWithTransition(Context context, int dataType,
                                                int position, View sharedView) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("data_type", dataType);

        Intent intent = new Intent();
        intent.setClass(context, Navigation.playerClass);
        intent.putExtras(bundle);

        //enter transition Animation
        if (sharedView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The scale-up starts at offset 0,0 within sharedView and covers its full width and
            // height. Example: a 300x400 thumbnail makes the new screen grow out of that whole
            // 300x400 rectangle.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(sharedView,
                    0, 0, sharedView.getWidth(), sharedView.getHeight());
            context.startActivity(intent, options.toBundle());
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Same list-mode extras as openDetailWithTransition plus "user_id", with no animation and no
     * task flag.
     */
    public static void openDetailForUser(Context context, int dataType,
                                         int position, String uid) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("data_type", dataType);
        bundle.putString("user_id", uid);

        Intent intent = new Intent();
        intent.setClass(context, Navigation.playerClass);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Same list-mode extras plus "hashtag_id".
     */
    public static void openDetailForHashtag(Context context, int dataType,
                                            int position, String hashtag) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("data_type", dataType);
        bundle.putString("hashtag_id", hashtag);

        Intent intent = new Intent();
        intent.setClass(context, Navigation.playerClass);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Same list-mode extras plus "music_id".
     */
    public static void openDetailForMusic(Context context, int dataType,
                                          int position, String musicId) {
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("data_type", dataType);
        bundle.putString("music_id", musicId);

        Intent intent = new Intent();
        intent.setClass(context, Navigation.playerClass);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * The caller's bundle is added first and "nav_tab_index" 2 afterwards. A nav_tab_index inside
     * the bundle is therefore overwritten, and MainActivity always receives 2.
     */
    public static void openMainTab(Context context, Bundle bundle) {
        Intent intent = new Intent(context, MainActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("nav_tab_index", 2);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openSettings(Context context, Bundle bundle) {
        Intent intent = new Intent(context, SettingActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Forwards every bundle entry as extras to MusicTopicActivity.
     */
    public static void openMusicTopic(Context context, Bundle bundle) {
        Intent intent = new Intent(context, MusicTopicActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void openContacts(Context context) {
        Intent intent = new Intent(context, ContactsActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Implicit VIEW intent, so the system picks a handler by the URL's scheme. If no app can
     * handle it, startActivity throws ActivityNotFoundException, which is not caught here.
     */
    public static void openUrlInBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));

        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openPhoneLogin(Context context) {
        Intent intent = new Intent(context, PhoneLoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Builds, but does not start, the intent a player shortcut fires. It opens list mode at
     * position 0 with data_type 0 and "entrance" set to "shortcut_player". Here data_type is
     * already an int, unlike the string accepted by openVideoDetail.
     */
    public static Intent createPlayerShortcutIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, VideoPlayActivity.class);
        intent.putExtra("entrance", "shortcut_player");
        intent.putExtra("data_type", 0);
        intent.putExtra("position", 0);
        // setFlags must come before addFlags: setFlags replaces all flags, while addFlags ORs
        // CLEAR_TASK in. Together they make a shortcut built from a non-Activity context start a
        // new task after clearing the app's existing one.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    /**
     * setPackage limits resolution to this app, and setClass then names the exact recorder
     * component.
     */
    public static Intent createRecorderShortcutIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("entrance", "shortcut_recorder");
        intent.setPackage(context.getPackageName());
        intent.setClass(context, VideoRecordActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    /**
     * Recreates the standard MAIN/LAUNCHER entry to SplashActivity, which ShortcutHelper uses as
     * the home-screen shortcut target.
     */
    public static Intent createLauncherIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(context.getPackageName());
        intent.setClass(context, SplashActivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }
}
