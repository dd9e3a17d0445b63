/*
 * Static helpers that open the recording, editing, music, effect, cover, cut, crop and post
 * screens. Each builds an explicit Intent, fills extras under fixed string keys and calls
 * startActivityForResult with the caller's request code, so the result comes back to the calling
 * activity's onActivityResult. The key strings are the only link to the target screens, which can
 * read a value only under the exact same key and with the same type. Drafts travel two ways: most
 * methods nest the draft in a Bundle stored as extra "bundle" under "draft_video", while
 * startVideoPost puts it directly as extra "draft_video". The main screen is opened by action name
 * instead of by class.
 */
package com.ali.android.record.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import com.ali.android.record.bean.DraftVideoInfo;
import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.bean.RecordInfo;
import com.ali.android.record.bean.VideoEffectInfo;
import com.ali.android.record.permission.PermissionHelper;
import com.ali.android.record.ui.activity.VideoCoverActivity;
import com.ali.android.record.ui.activity.VideoCropActivity;
import com.ali.android.record.ui.activity.VideoCutActivity;
import com.ali.android.record.ui.activity.VideoEditActivity;
import com.ali.android.record.ui.activity.VideoEffectActivity;
import com.ali.android.record.ui.activity.VideoMusicActivity;
import com.ali.android.record.ui.activity.VideoPostActivity;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.calbenor.base.analytics.BaseLogInfo;

public class ActivityNavigator {

    public static void launchMainActivity(Context context) {
        Intent intent = new Intent();
        // Restricting the action to this app's own package keeps it from resolving to another
        // app's activity or showing a chooser.
        intent.setPackage(context.getPackageName());
        intent.setAction("vaka.intent.action.MAIN");
        // Starting an activity from a non-activity context, such as an Application or Service,
        // needs FLAG_ACTIVITY_NEW_TASK or the framework rejects the call; an activity context
        // keeps the new screen in its own task.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startVideoEdit(Activity activity, String localPath, RecordInfo info, BaseLogInfo logInfo, int code) {
        Intent intent = new Intent(activity, VideoEditActivity.class);
        intent.putExtra("localPath", localPath);
        intent.putExtra("record_video", info);
        intent.putExtra("log_info", logInfo);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Same extras as startVideoEdit plus the draft, nested in a Bundle under "bundle", so the
     * editor reads it with getBundleExtra("bundle") and then getParcelable("draft_video").
     */
    public static void startVideoEditWithDraft(Activity activity, String localPath, RecordInfo info,
                                               DraftVideoInfo draft, BaseLogInfo logInfo, int code) {
        Intent intent = new Intent(activity, VideoEditActivity.class);
        intent.putExtra("localPath", localPath);
        intent.putExtra("record_video", info);
        intent.putExtra("log_info", logInfo);
        Bundle bundle = new Bundle();
        bundle.putParcelable("draft_video", draft);
        intent.putExtra("bundle", bundle);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Reopens a saved draft with no path or RecordInfo; "from" is fixed to "draft" and "refer"
     * carries the caller-supplied origin string.
     */
    public static void startDraftEdit(Activity activity, DraftVideoInfo draft, String intentFrom, int code) {
        Intent intent = new Intent(activity, VideoEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("draft_video", draft);
        intent.putExtra("bundle", bundle);
        intent.putExtra("from", "draft");
        intent.putExtra("refer", intentFrom);
        activity.startActivityForResult(intent, code);
    }

    /**
     * cycle is stored as a long under "music_max_record_time", so the receiver must read it with
     * getLongExtra; needCrop and showMore become boolean extras.
     */
    public static void startMusicSelect(Activity activity, long cycle, int code, boolean needCrop, boolean showMore) {
        Intent intent = new Intent(activity, VideoMusicActivity.class);
        intent.putExtra("music_max_record_time", cycle);
        intent.putExtra("music_can_crop", needCrop);
        intent.putExtra("key_music_more_btn_visible", showMore);
        activity.startActivityForResult(intent, code);
    }

    public static void startVideoEffect(Activity activity, RecordInfo recordInfo, int code) {
        Intent intent = new Intent(activity, VideoEffectActivity.class);
        intent.putExtra("record_video", recordInfo);
        activity.startActivityForResult(intent, code);
    }

    public static void startVideoCover(Activity activity, RecordInfo recordInfo, boolean genImage, int code) {
        Intent intent = new Intent(activity, VideoCoverActivity.class);
        intent.putExtra("record_video", recordInfo);
        intent.putExtra("key_param_should_generate_image", genImage);
        activity.startActivityForResult(intent, code);
    }

    public static void startVideoCut(Activity activity, String path, String from, int code) {
        Intent intent = new Intent(activity, VideoCutActivity.class);
        intent.putExtra("key_param_video_path", path);
        intent.putExtra("key_param_video_from", from);
        activity.startActivityForResult(intent, code);
    }

    public static void startVideoRecord(Activity activity, DraftVideoInfo draft, int code) {
        PermissionHelper permissionHelper = new PermissionHelper(activity);
        // Runtime permissions exist only from API 23, so earlier versions skip the check. When the
        // check fails nothing is started, and the caller receives no activity result for this
        // request code.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissionHelper.checkPermissions();
        if (granted) {
            Intent intent = new Intent(activity, VideoRecordActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("draft_video", draft);
            intent.putExtra("bundle", bundle);
            activity.startActivityForResult(intent, code);
        }
    }

    public static void startVideoCrop(Activity activity, String path, MusicInfo info, String from,
                                      String topic, String intentFrom, BaseLogInfo logInfo, int code) {
        Intent intent = new Intent(activity, VideoCropActivity.class);
        intent.putExtra("localPath", path);
        intent.putExtra("topic_title", topic);
        // The cast selects the Parcelable overload of putExtra, so the receiver reads the music
        // info with getParcelableExtra.
        intent.putExtra("music_info", (Parcelable) info);
        intent.putExtra("music_from", from);
        intent.putExtra("refer", intentFrom);
        intent.putExtra("log_info", logInfo);
        activity.startActivityForResult(intent, code);
    }

    public static void startVideoPost(Activity activity, RecordInfo recordInfo, DraftVideoInfo draft, VideoEffectInfo vfx,
                                      BaseLogInfo logInfo, int code) {
        Intent intent = new Intent(activity, VideoPostActivity.class);
        intent.putExtra("record_video", recordInfo);
        intent.putExtra("log_info", logInfo);
        // Unlike the other methods that carry a draft, this one passes it as a direct extra rather
        // than nesting it in "bundle"; the cast picks the Parcelable overload.
        intent.putExtra("draft_video", (Parcelable) draft);
        intent.putExtra("video_effect_info", vfx);
        activity.startActivityForResult(intent, code);
    }
}
