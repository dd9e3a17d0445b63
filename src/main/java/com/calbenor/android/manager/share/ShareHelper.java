/*
 * Sends one ShareContent to a chosen messaging app, Facebook, the system chooser or the clipboard,
 * after showing one of several picker dialogs. share() stores the platform in a field and then
 * either fetches a short link and sends text, or finds or downloads the video file and sends it as
 * a stream. currentDialog holds the dialog this helper last showed, and dismissDialog, the
 * auto-close timer and the download callbacks all act on it. shareTask holds the running download
 * so the preparing dialog can cancel it. Every share is logged through ShareLogger, and UGC videos
 * are also reported through notifyUgcShared.
 */
package com.calbenor.android.manager.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.config.ConfigManager;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.entity.setting.OnlineConfigResponse;
import com.calbenor.android.entity.share.ShortLink;
import com.calbenor.android.manager.InteractionManager;
import com.calbenor.android.manager.share.dialog.ShareBottomDialog;
import com.calbenor.android.manager.share.dialog.ShareTopDialog;
import com.calbenor.android.manager.share.dialog.ShareMiddleDialog;
import com.calbenor.android.manager.share.dialog.SharePreparingDialog;
import com.calbenor.android.manager.share.menu.PlatformShareItem;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.uri.UriUtils;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.ToastUtils;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.log.DebugLog;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class ShareHelper {

    private static final String TAG = "ShareHelper";

    /**
     * Fixed order used to pick platforms for the middle dialog and to match a saved package name.
     * MESSENGER, SYSTEM and COPY_LINK are absent, so platformForPackageName never returns them.
     */
    private static final PlatformType[] SHARE_PLATFORMS = new PlatformType[]{
            PlatformType.WHATS_APP,
            PlatformType.FACEBOOK,
            PlatformType.LINE,
            PlatformType.INSTAGRAM,
            PlatformType.TWITTER,
            PlatformType.SHARE_IT
    };

    /**
     * Shares straight to WHATS_APP with no dialog whenever that app is installed. Otherwise
     * preferPlat comes from the last saved package, with WHATS_APP mapped to null, so it can never
     * equal WHATS_APP and that branch always ends in the bottom dialog.
     */
    public static void shareVideoFromActivity(Activity activity, MGVideoInfo videoInfo, DialogInterface.OnDismissListener dismissListener) {
        PlatformType preferPlat = null;
        if (ActivityUtils.isAppInstalled(activity, PlatformType.WHATS_APP.pkgName)) {
            preferPlat = PlatformType.WHATS_APP;
        } else {
            PlatformType useredPlat = ShareHelper.platformForPackage(activity,
                    SharedPrefsUtils.getString2("last_im_share_plat_pkg", ""));
            preferPlat = useredPlat == PlatformType.WHATS_APP ? null : useredPlat;
        }
        if (preferPlat == PlatformType.WHATS_APP) {
            ShareContent shareInfo = ShareApi.buildVideoShareInfo(videoInfo);
            new PlatformShareItem(shareInfo, preferPlat, ShareHelper.ActionFrom.DIALOG_BOTTOM).onClick(activity, shareInfo);
        } else {
            ShareApi.shareVideoWithDialog(activity, videoInfo, dismissListener);
        }
    }

    /**
     * Matches WHATS_APP, TWITTER, INSTAGRAM and MESSENGER only when the name is equal and that app
     * is installed, but FACEBOOK matches on the name alone. Any other name gives null. Unlike
     * platformForPackageName, the match is case-sensitive and covers MESSENGER.
     */
    @Nullable
    public static PlatformType platformForPackage(Context context, String pkgName) {
        PlatformType result = null;
        if (PlatformType.WHATS_APP.pkgName.equals(pkgName)
                && ActivityUtils.isAppInstalled(context, PlatformType.WHATS_APP.pkgName)) {
            result = PlatformType.WHATS_APP;
        } else if (PlatformType.TWITTER.pkgName.equals(pkgName)
                && ActivityUtils.isAppInstalled(context, PlatformType.TWITTER.pkgName)) {
            result = PlatformType.TWITTER;
        } else if (PlatformType.INSTAGRAM.pkgName.equals(pkgName)
                && ActivityUtils.isAppInstalled(context, PlatformType.INSTAGRAM.pkgName)) {
            result = PlatformType.INSTAGRAM;
        } else if (PlatformType.MESSENGER.pkgName.equals(pkgName)
                && ActivityUtils.isAppInstalled(context, PlatformType.MESSENGER.pkgName)) {
            result = PlatformType.MESSENGER;
        } else if (PlatformType.FACEBOOK.pkgName.equals(pkgName)) {
            result = PlatformType.FACEBOOK;
        }
        return result;
    }

    private Context context;

    private ShareContent shareInfo;
    /**
     * Not cleared on dismiss, so later checks such as the instanceof in showProgressDialog still
     * see the previous dialog.
     */
    private Dialog currentDialog;
    /**
     * Set at the start of share() and read by every later step, including async callbacks, so
     * those callbacks act on the platform of the most recent share() call.
     */
    private ShareHelper.PlatformType platform;
    private ShareLogger reporter;

    public ShareHelper(Context context, ShareContent shareInfo) {
        this.context = context;
        this.shareInfo = shareInfo;
        // Built with the application context from AppHolder rather than the passed context, and
        // with the content's share type.
        reporter = new ShareLogger(AppHolder.getContext(), shareInfo.getShareType());
    }

    /**
     * Swallows any exception from dismiss and leaves currentDialog set, so callers can call it
     * repeatedly, as the download callbacks do.
     */
    private void dismissDialog() {
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With no network it shows only a toast and returns false. Otherwise it fills the bottom
     * dialog with showFunctionData, makes it current and logs one exposure at the bottom position.
     */
    public boolean showShareDialog() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtils.showShortToast(context, R.string.player_no_net);
            return false;
        }
        ShareBottomDialog shareBottomDialog = new ShareBottomDialog(context);
        shareBottomDialog.showFunctionData(shareInfo);
        shareBottomDialog.show();
        currentDialog = shareBottomDialog;

        reporter.logExposure(shareInfo.getId(), shareInfo.getTitle(), ShareLogger.BOTTOM_POSITION);

        return true;
    }

    /**
     * Same checks as showShareDialog, but fills the dialog with showShareData for the given video
     * and attaches the dismiss listener only when one is passed.
     */
    public boolean showVideoShareDialog(MGVideoInfo info, DialogInterface.OnDismissListener dismissListener) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtils.showShortToast(context, R.string.player_no_net);
            return false;
        }
        ShareBottomDialog shareBottomDialog = new ShareBottomDialog(context);
        if (dismissListener != null) {
            shareBottomDialog.setOnDismissListener(dismissListener);
        }
        shareBottomDialog.showShareData(shareInfo, info);
        shareBottomDialog.show();
        currentDialog = shareBottomDialog;

        reporter.logExposure(shareInfo.getId(), shareInfo.getTitle(), ShareLogger.BOTTOM_POSITION);

        return true;
    }

    /**
     * One handler on the main looper is shared by all helpers, while dismissRunnable is per
     * instance, so removeCallbacks cancels only this helper's timer.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Dismisses whatever currentDialog is when it fires, not necessarily the menu that scheduled
     * it.
     */
    private Runnable dismissRunnable = () -> dismissDialog();

    /**
     * When close is true, the menu closes itself after 10000 ms. onMenuDismiss removes the pending
     * runnable so a dismissed menu cannot later close a dialog shown after it, such as the
     * preparing dialog.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void showShareMenu(boolean close) {
        ShareTopDialog shareTopDialog = new ShareTopDialog(context);
        shareTopDialog.setPosterClickListener(this::onPosterClick);
        shareTopDialog.bindVideo(shareInfo);
        shareTopDialog.setOnDismissListener(this::onMenuDismiss);
        shareTopDialog.show();
        currentDialog = shareTopDialog;
        if (close) {
            mainHandler.postDelayed(dismissRunnable, 10000);
        }

        reporter.logExposure(shareInfo.getId(), shareInfo.getTitle(), ShareLogger.TOP_POSITION);
    }

    /**
     * Closes the menu first, then opens the detail screen for the content's video.
     */
    private void onPosterClick(View view) {
        dismissDialog();
        Navigation.openVideoDetailAt(context, shareInfo.getVideoInfo(), 0);
    }

    private void onMenuDismiss(DialogInterface dialog) {
        mainHandler.removeCallbacks(dismissRunnable);
    }

    private void showProgressDialog() {
        // currentDialog is read before it is replaced. The flag tells the preparing dialog whether
        // it was opened from ShareTopDialog.
        SharePreparingDialog sharePreparingDialog = new SharePreparingDialog(context, currentDialog instanceof ShareTopDialog);
        sharePreparingDialog.showPoster(shareInfo.getIconUrl());
        sharePreparingDialog.setCancelListener(this::onProgressCancel);
        sharePreparingDialog.show();
        currentDialog = sharePreparingDialog;
    }

    /**
     * Cancels the running download if there is one. shareTask is null once a download has ended,
     * so a late cancel only logs, using the platform of the current share.
     */
    private void onProgressCancel(View v) {
        if (shareTask != null) {
            shareTask.cancel();
        }
        reporter.reportFileCancel(platform, shareInfo.getId(), shareInfo.getTitle());
    }

    /**
     * Builds a list of at most two platforms: the last used one first, if it is still installed
     * and in SHARE_PLATFORMS, then installed ones in SHARE_PLATFORMS order. Returns false and
     * shows nothing when none of them is installed.
     */
    public boolean showMiddleShareDialog(ShareMiddleDialog.Callback callback) {
        ArrayList<ShareHelper.PlatformType> shownPlats = new ArrayList<>();
        String lastPkg = SharedPrefsUtils.getString2("last_im_share_plat_pkg", "");
        // Only a saved package that is still installed is considered.
        if (!TextUtils.isEmpty(lastPkg) && ActivityUtils.isPackageInstalled(context, lastPkg)) {
            PlatformType lastPlatform = platformForPackageName(lastPkg);
            if (lastPlatform != null) {
                shownPlats.add(lastPlatform);
            }
        }

        // At most one platform is in the list here, so the loop stops after adding the second;
        // contains() keeps the last used one from appearing twice.
        for (PlatformType targetPlat : SHARE_PLATFORMS) {
            if (!shownPlats.contains(targetPlat) && ActivityUtils.isPackageInstalled(context, targetPlat.pkgName)) {
                shownPlats.add(targetPlat);
                if (shownPlats.size() >= 2) {
                    break;
                }
            }
        }

        if (shownPlats.isEmpty()) {
            return false;
        }

        // The second slot gets the first SHARE_PLATFORMS entry not yet shown, without an install
        // check. Example: only LINE installed and saved gives [LINE], padded with WHATS_APP.
        if (shownPlats.size() == 1) {
            for (PlatformType targetPlat : SHARE_PLATFORMS) {
                if (!shownPlats.contains(targetPlat)) {
                    shownPlats.add(targetPlat);
                    break;
                }
            }
        }
        // currentDialog is not set to this dialog, so dismissDialog and the download callbacks do
        // not act on it.
        ShareMiddleDialog shareDialog = new ShareMiddleDialog(context);
        shareDialog.setCallback(callback);
        if (shownPlats.size() == 2) {
            shareDialog.bindPlatforms(new PlatformShareItem(shareInfo, shownPlats.get(0), ActionFrom.DIALOG_MIDDLE),
                    new PlatformShareItem(shareInfo, shownPlats.get(1), ActionFrom.DIALOG_MIDDLE));
        } else {
            shareDialog.bindPlatforms(new PlatformShareItem(shareInfo, shownPlats.get(0), ActionFrom.DIALOG_MIDDLE), null);
        }
        shareDialog.show();
        reporter.logExposure(shareInfo.getId(), shareInfo.getTitle(), ShareLogger.MIDDLE_POSITION);
        return true;
    }

    /**
     * Case-insensitive lookup limited to SHARE_PLATFORMS; returns null for any other package,
     * MESSENGER's included.
     */
    private static PlatformType platformForPackageName(String packageName) {
        for (PlatformType target : SHARE_PLATFORMS) {
            if (target.pkgName.equalsIgnoreCase(packageName)) {
                return target;
            }
        }

        return null;
    }

    /**
     * Constructor order is title, package, icon, which differs from the field order. SYSTEM and
     * COPY_LINK have an empty package and are handled without launching a specific app.
     */
    public static enum PlatformType {
        FACEBOOK(R.string.platform_facebook, "com.facebook.katana", com.alibaba.vaka.video.R.drawable.fb),
        WHATS_APP(R.string.platform_whatsapp, "com.whatsapp", com.alibaba.vaka.video.R.drawable.whatsapp),
        LINE(R.string.platform_line, "jp.naver.line.android", com.alibaba.vaka.video.R.drawable.line),
        INSTAGRAM(R.string.platform_instagram, "com.instagram.android", com.alibaba.vaka.video.R.drawable.ins),
        MESSENGER(R.string.platform_messenger, "com.facebook.orca", com.alibaba.vaka.video.R.drawable.messenger),
        SHARE_IT(R.string.platform_shareit, "com.lenovo.anyshare.gps", com.alibaba.vaka.video.R.drawable.shareit),
        TWITTER(R.string.platform_twitter, "com.twitter.android", com.alibaba.vaka.video.R.drawable.twitter),
        SYSTEM(R.string.platform_more, "", com.alibaba.vaka.video.R.drawable.more),
        COPY_LINK(R.string.platform_copy_link, "", com.alibaba.vaka.video.R.drawable.ic_copy_link);
        public int title;
        public int icon;
        public String pkgName;

        PlatformType(int title, String pkgName, int icon) {
            this.title = title;
            this.pkgName = pkgName;
            this.icon = icon;
        }
    }

    /**
     * Where a share was started; reportKeyFor turns it into the position key for reporting, and
     * OUTSIDE gives an empty key.
     */
    public static enum ActionFrom {
        DIALOG_TOP, DIALOG_BOTTOM, OUTSIDE, DIALOG_MIDDLE
    }

    /**
     * Only UGC_VIDEO triggers notifyUgcShared's report and sync event, and on FACEBOOK also copies
     * the share text.
     */
    public static enum ShareType {
        UGC_VIDEO, WEB_VIEW, HASH_TAG, MUSIC_TAG, USER
    }

    /**
     * Sets platform first because every branch and callback reads the field. dismissDialog does
     * not clear currentDialog, so a download started here still knows whether the top menu was
     * open. The short-link branches end in sharing text, while INSTAGRAM and SHARE_IT send a video
     * file. Reporting runs at once, before any of this completes or fails.
     */
    public void share(PlatformType platform, ShareHelper.ActionFrom actionFrom) {
        this.platform = platform;
        dismissDialog();
        switch (platform) {
            case WHATS_APP:
            case MESSENGER:
            case FACEBOOK:
            case LINE:
            case TWITTER:
                requestShortLink();
                // Only these five platforms are saved as last used, which feeds
                // showMiddleShareDialog and shareVideoFromActivity.
                SharedPrefsUtils.putString("last_im_share_plat_pkg", platform.pkgName);
                break;
            case INSTAGRAM:
            case SHARE_IT:
                downloadAndShare(shareInfo);
                break;
            case SYSTEM:
                requestShortLink();
                break;
            case COPY_LINK:
                requestShortLink();
                break;
        }
        reporter.reportShare(platform, shareInfo, reportKeyFor(actionFrom));
        reportPlatformInteraction(platform);
    }

    private String reportKeyFor(ShareHelper.ActionFrom actionFrom) {
        String reportKey = "";
        switch (actionFrom) {
            case DIALOG_TOP:
                reportKey = ShareLogger.TOP_POSITION;
                break;
            case DIALOG_BOTTOM:
                reportKey = ShareLogger.BOTTOM_POSITION;
                break;
            case DIALOG_MIDDLE:
                reportKey = ShareLogger.MIDDLE_POSITION;
                break;
            case OUTSIDE:
                break;
        }

        return reportKey;
    }

    private void reportShare() {
        // getId is the video id, here and in the vid extra of shareViaSystem.
        notifyUgcShared(shareInfo.getId(), shareInfo.getShareType());
    }

    /**
     * Static, so ShareMoreBroadcast can report a chooser pick without a helper. Does nothing for
     * an empty id or any type but UGC_VIDEO; otherwise it calls MGHttpManager.reportShare and
     * posts a SHARE sync event for the video.
     */
    public static void notifyUgcShared(String videoId, ShareHelper.ShareType shareType) {
        if (!TextUtils.isEmpty(videoId) && shareType == ShareHelper.ShareType.UGC_VIDEO) {
            MGHttpManager.getInstance().reportShare(videoId, null);
            EventBus.getDefault().post(new VideoDataSyncEvent(VideoDataSyncEvent.SyncType.SHARE, videoId));
        }
    }

    /**
     * Every PlatformType constant is listed, so each share passes 3 to onInteraction.
     */
    private void reportPlatformInteraction(PlatformType platform) {
        switch (platform) {
            case WHATS_APP:
            case MESSENGER:
            case INSTAGRAM:
            case SHARE_IT:
            case FACEBOOK:
            case LINE:
            case TWITTER:
            case SYSTEM:
            case COPY_LINK:
                InteractionManager.getInstance().onInteraction(3);
                break;
        }
    }

    /**
     * LINE, SHARE_IT, SYSTEM and COPY_LINK fall through to the default detail_share drawable.
     */
    public static int getPlatformIcon(PlatformType type) {
        switch (type) {
            case FACEBOOK:
                return com.alibaba.vaka.video.R.drawable.ic_video_detail_share_fb;
            case WHATS_APP:
                return com.alibaba.vaka.video.R.drawable.ic_video_detail_share_whatsapp;
            case INSTAGRAM:
                return com.alibaba.vaka.video.R.drawable.ic_video_detail_share_ins;
            case MESSENGER:
                return com.alibaba.vaka.video.R.drawable.ic_video_detail_share_messenger;
            case TWITTER:
                return com.alibaba.vaka.video.R.drawable.ic_video_detail_share_twitter;
            default:
                return com.alibaba.vaka.video.R.drawable.detail_share;
        }
    }

    /**
     * Pairs the Rx subscription with its download so one cancel stops both. Disposing also fires
     * doFinally, which dismisses the preparing dialog and clears shareTask.
     */
    private class DownloadSession {
        Disposable disposable;
        SimpleDownloadTask downloadTask;

        public DownloadSession(Disposable disposable, SimpleDownloadTask downloadTask) {
            this.disposable = disposable;
            this.downloadTask = downloadTask;
        }

        void cancel() {
            disposable.dispose();
            downloadTask.cancel();
        }
    }

    /**
     * Set after the download stream starts; onDownloadUri, onDownloadError and onDownloadComplete
     * set it back to null.
     */
    private DownloadSession shareTask;

    /**
     * Reuses a local file before downloading. It tries the share-dir file named from the id,
     * then getLocalVideoPath. Only if neither exists does it download
     * getVideoUrl into the share-dir path. It returns without sharing when that URL is empty.
     */
    private void downloadAndShare(ShareContent shareInfo) {
        // Example: for id 42 this is VAKA_42.mp4 in the share dir; if that file exists, it is sent
        // at once with no dialog or download.
        String videoFilePath = getVideoFilePath();
        if (!TextUtils.isEmpty(videoFilePath)) {
            File destFile = new File(videoFilePath);
            if (destFile.exists()) {
                shareUriToPlatform(platform, UriUtils.getFileUri(destFile));
                return;
            }
        }
        String localPath = shareInfo.getLocalVideoPath();
        if (!TextUtils.isEmpty(localPath)) {
            File localFile = new File(localPath);
            if (localFile.exists()) {
                shareUriToPlatform(platform, UriUtils.getFileUri(localFile));
                return;
            }
        }
        // Nothing has been shown yet at this point, so no dialog needs closing.
        if (TextUtils.isEmpty(shareInfo.getVideoUrl())) {
            Log.e(TAG, "shareInfo.getSharePlayUri is null ");
            return;
        }
        final String url = shareInfo.getVideoUrl();
        final SimpleDownloadTask task = new SimpleDownloadTask(url,
                videoFilePath,
                new SimpleDownloadTask.SimpleDownloadListener() {
                    @Override
                    public void onSuccess(String msg) {

                    }

                    // Progress reaches the dialog only while currentDialog is still a
                    // SharePreparingDialog.
                    @Override
                    public void onProgress(long total, long current) {
                        if (currentDialog instanceof SharePreparingDialog) {
                            ((SharePreparingDialog) currentDialog)
                                    .updateProgress(current, total);
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                });

        // doOnSubscribe runs when subscribe is called, before work moves to the io scheduler, so
        // the preparing dialog is shown from the calling thread. The blocking download runs in map
        // on io, and the result is handled on the main thread. After doOnSuccess shares, doFinally
        // dismisses again and finds the dialog already closed. The error consumer in subscribe
        // keeps RxJava from routing the failure to its global error handler.
        Disposable subscription = Single.just(url)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(u -> {
                    return toUri(task, u);
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe((Consumer<Disposable>) this::onDownloadSubscribed)
                .doFinally(this::onDownloadComplete)
                .doOnError(this::onDownloadError)
                .doOnSuccess(uri -> onDownloadUri(shareInfo, uri))
                .subscribe(uri -> {
                }, throwable -> Log.e(TAG, "download failed", throwable));
        shareTask = new DownloadSession(subscription, task);
    }

    /**
     * Blocks until the download finishes, then wraps the file as a Uri. A failed download fails
     * the stream.
     */
    private static Uri toUri(SimpleDownloadTask task, String url) throws Exception {
        File destFile = task.downloadSync();
        // isFailed is checked rather than the returned file, so a file from a failed download is
        // never shared.
        if (task.isFailed()) {
            throw new IOException("download failed: " + url);
        }
        return UriUtils.getFileUri(destFile);
    }

    /**
     * Shows the preparing dialog, which replaces the top or bottom dialog as currentDialog.
     */
    private void onDownloadSubscribed(Disposable disposable) throws Exception {
        showProgressDialog();
    }

    /**
     * Runs on every end, including dispose after a cancel, so the dialog is closed and shareTask
     * cleared however the download ends.
     */
    private void onDownloadComplete() throws Exception {
        dismissDialog();
        shareTask = null;
    }

    private void onDownloadError(Throwable throwable) throws Exception {
        dismissDialog();
        shareTask = null;
    }

    /**
     * Logs file success before sharing, then closes the dialog; doFinally repeats the cleanup
     * afterwards.
     */
    private void onDownloadUri(ShareContent shareInfo, Uri uri) throws Exception {
        reporter.reportFileSuccess(platform, shareInfo.getId(), shareInfo.getTitle());
        shareUriToPlatform(platform, uri);
        dismissDialog();
        shareTask = null;
    }

    /**
     * Only INSTAGRAM, SHARE_IT, WHATS_APP and MESSENGER send a file; any other platform is ignored
     * here.
     */
    private void shareUriToPlatform(PlatformType platform, Uri uri) {
        switch (platform) {
            case INSTAGRAM:
            case SHARE_IT:
            case WHATS_APP:
            case MESSENGER:
                shareVideoToPackage(context, uri, platform.pkgName);
                break;
        }
    }

    /**
     * Reports the UGC share before the dialog opens, so it counts even if the user backs out.
     */
    private void shareToFacebook(Context context, String link) {
        reportShare();
        openFacebookShareDialog(context, link);
    }

    /**
     * The link content holds only the URL and a hashtag. A context that is not an Activity throws
     * on the cast, as can the dialog itself; both fall back to opening the web sharer URL with the
     * raw link appended. When the dialog cannot show in AUTOMATIC mode, only a failure toast
     * appears.
     */
    private void openFacebookShareDialog(Context context, String link) {
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(link))
                .setShareHashtag(buildFacebookHashtag())
                .build();
        try {
            ShareDialog shareDialog = new ShareDialog((Activity) context);
            if (shareDialog.canShow(shareLinkContent, ShareDialog.Mode.AUTOMATIC)) {
                shareDialog.show(shareLinkContent, ShareDialog.Mode.AUTOMATIC);
            } else {
                ToastUtils.showShortToast(context, R.string.share_fail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String url = "https://www.facebook.com/sharer/sharer.php?u=" + link;
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Uses the hashtag from the online config when present and non-empty; a missing config or an
     * empty value falls back to the fixed tag.
     */
    private ShareHashtag buildFacebookHashtag() {
        OnlineConfigResponse.OnlineData onlineData = ConfigManager.getCurrentData();
        String customTag = onlineData == null ? null : onlineData.getFbShareHashtag();
        if (TextUtils.isEmpty(customTag)) {
            customTag = "#Vaka";
        }
        return new ShareHashtag.Builder().setHashtag(customTag).build();
    }

    /**
     * Reports first, so the report happens even when the app is missing. With more than one
     * matching activity a chooser opens, with exactly one it starts directly, and with none
     * nothing starts. Returns true once the package is installed, whatever the launch does.
     */
    private boolean shareTextToPackage(Context context, String shareMsg, String pkgName) {
        reportShare();
        boolean isShareIntentSend = false;
        if (ActivityUtils.isAppInstalled(context, pkgName)) {
            try {
                if (shareMsg == null) {
                    shareMsg = "";
                }
                DebugLog.debug(TAG, "Share by invoking " + pkgName + " with msg:" + shareMsg);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.setPackage(pkgName);
                intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                // NEW_TASK lets startActivity work from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                int size = ActivityUtils.queryActivityCount(context, intent);
                if (size > 1) {
                    Intent chooserIntent = Intent.createChooser(intent, "Share");
                    context.startActivity(chooserIntent);
                } else if (size == 1) {
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                ToastUtils.showShortToast(context, R.string.share_fail);
                e.printStackTrace();
            }
            isShareIntentSend = true;
        } else {
            ToastUtils.showShortToast(context, R.string.share_platform_not_installed);
        }

        return isShareIntentSend;
    }

    /**
     * Same flow as shareTextToPackage, but sends the Uri as a video stream. A null Uri returns
     * false with no toast, after reporting.
     */
    private boolean shareVideoToPackage(Context context, Uri uri, String pkgName) {
        reportShare();
        boolean isShareIntentSend = false;
        if (uri != null) {
            if (ActivityUtils.isAppInstalled(context, pkgName)) {
                try {
                    DebugLog.debug(TAG, "Share by invoking " + pkgName + " with uri:" + uri);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setPackage(pkgName);
                    shareIntent.setType("video/*");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    int size = ActivityUtils.queryActivityCount(context, shareIntent);
                    if (size > 1) {
                        Intent chooserIntent = Intent.createChooser(shareIntent, "Share");
                        context.startActivity(chooserIntent);
                    } else if (size == 1) {
                        context.startActivity(shareIntent);
                    }
                } catch (Exception e) {
                    ToastUtils.showShortToast(context, R.string.share_fail);
                    e.printStackTrace();
                }
                isShareIntentSend = true;
            } else {
                ToastUtils.showShortToast(context, R.string.share_platform_not_installed);
            }
        }

        return isShareIntentSend;
    }

    /**
     * Below API 22 the chooser cannot report the pick, so the share is reported as soon as the
     * chooser opens. From API 22 the chooser fires the PendingIntent with the chosen component,
     * and ShareMoreBroadcast reports only if a target was picked.
     */
    private void shareViaSystem(String shareMsg, Context context) {
        try {
            String shareTitle = context.getString(R.string.system_share_title);
            DebugLog.debug(TAG, "System share msg:" + shareMsg);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                Intent chooserIntent = Intent.createChooser(shareIntent, shareTitle);
                context.startActivity(chooserIntent);
                reportShare();
            } else {
                // A receiver is registered only when the context is a FragmentActivity; otherwise
                // the broadcast has no listener and nothing is reported. Each call registers
                // another receiver, kept until the activity is destroyed.
                ShareMoreBroadcast.registerLifecycleReceiver(context, "share_more_choose_action");
                Intent filterIntent = new Intent("share_more_choose_action");
                // The id and the enum name travel in the broadcast so the receiver can rebuild the
                // type with valueOf.
                filterIntent.putExtra("vid", shareInfo.getId());
                filterIntent.putExtra("share_type", shareInfo.getShareType().name());
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras, so the broadcast carries the latest content's id.
                PendingIntent broadcast = PendingIntent.getBroadcast(context, 0,
                        filterIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                Intent chooserIntent = Intent.createChooser(shareIntent, shareTitle,
                        broadcast.getIntentSender());
                context.startActivity(chooserIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty share URL ends the share with a failure toast and sends nothing. takeUntil cuts the
     * fetch off after 500 ms, and sharing happens on completion or error, never in onNext, so it
     * runs once either way. Example: a link arriving at 200 ms is stored and the share follows on
     * completion; one taking 800 ms is dropped when the timer completes the stream at 500 ms.
     */
    private void requestShortLink() {
        String shareUrl = ShareTextBuilder.buildShareUrl(shareInfo, this.platform);
        if (TextUtils.isEmpty(shareUrl)) {
            ToastUtils.showShortToast(context, R.string.share_fail);
            return;
        }
        int type = ShortLink.getShortLinkTypeByShareInfo(shareInfo);
        long beginTimestamp = System.currentTimeMillis();
        DebugLog.debug("requestShortLink", "originURL = " + shareUrl);
        MGHttpManager.getInstance().fetchShortLink(shareUrl, type)
                .takeUntil(io.reactivex.Observable.timer(500L, TimeUnit.MILLISECONDS))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(shortLink -> onShortLinkResult(beginTimestamp, shortLink),
                        this::onShortLinkError,
                        () -> onShortLinkComplete(beginTimestamp));
    }

    /**
     * Only stores the short URL on the content; the share itself waits for completion.
     */
    private void onShortLinkResult(long beginTimestamp, ShortLink shortLink) throws Exception {
        if (shortLink != null) {
            DebugLog.debug("requestShortLink", "shortLink = " + shortLink.shortURL);
            shareInfo.setShortLink(shortLink.shortURL);
        }
        DebugLog.debug("requestShortLink",
                "onNext, duration = " + (System.currentTimeMillis() - beginTimestamp));
    }

    /**
     * A failed fetch still shares the text, without a new short link.
     */
    private void onShortLinkError(Throwable throwable) throws Exception {
        DebugLog.error("requestShortLink", "onError, " + (throwable != null ? throwable.getMessage() : "requestShortLink"));
        sharePlainText();
    }

    private void onShortLinkComplete(long beginTimestamp) throws Exception {
        long duration = System.currentTimeMillis() - beginTimestamp;
        DebugLog.debug("requestShortLink", "onComplete，duration = " + (duration));
        sharePlainText();
    }

    /**
     * The file is named from getId. The same path goes to the download task, so a finished
     * download passes the exists check on the next share.
     */
    private String getVideoFilePath() {
        return AppStorage.getInstance().getShareDir().getAbsolutePath() + File.separator + "VAKA_" + shareInfo.getId() + ".mp4";
    }

    /**
     * Builds the text once and sends it by platform: a text intent for the apps listed first, the
     * link dialog for FACEBOOK, the chooser for SYSTEM and the clipboard for COPY_LINK. SHARE_IT
     * has no case and sends nothing.
     */
    private void sharePlainText() {
        String shareText = ShareTextBuilder.buildShareText(shareInfo,
                this.platform);
        switch (this.platform) {
            case WHATS_APP:
            case LINE:
            case TWITTER:
            case MESSENGER:
            case INSTAGRAM:
                shareTextToPackage(context, shareText, platform.pkgName);
                break;
            case FACEBOOK:
                String targetLink = ShareTextBuilder.getShareLink(shareInfo, this.platform);
                shareToFacebook(context, targetLink);
                break;
            case SYSTEM:
                shareViaSystem(shareText, context);
                break;
            case COPY_LINK:
                String link = ShareTextBuilder.getShareLink(shareInfo, PlatformType.COPY_LINK);
                if (ActivityUtils.copyText(context, link)) {
                    ToastUtils.showShortToast(context, R.string.ugc_share_copy_success);
                }
                break;
        }

        // The Facebook link content carries no text, so for UGC videos the text is also copied for
        // the user to paste.
        if (shareInfo.getShareType() == ShareType.UGC_VIDEO && platform == PlatformType.FACEBOOK) {
            if (ActivityUtils.copyText(context, shareText)) {
                ToastUtils.showShortToast(context, R.string.ugc_share_copy_share_text);
            }
        }
    }

}
