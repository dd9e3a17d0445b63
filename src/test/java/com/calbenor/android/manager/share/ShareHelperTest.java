/*
 * Tests ShareHelper and ShareApi on a bare FragmentActivity against the local server. Each test
 * begins from app setup, storage init, an initialized Facebook SDK, the internet permission and a
 * fresh copy of the video fetched through MGHttpManager. Share targets are faked by installing
 * packages with an ACTION_SEND filter. Tests then either share directly or open the share sheet
 * and tap a row, and check the intent the app starts, the clipboard, the toast, the downloaded
 * file and the stored last-used package.
 */
package com.calbenor.android.manager.share;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.base.basefragment.model.FeedResponse;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.base.play.MGVideoInfo;
import com.calbenor.android.manager.share.dialog.SharePreparingDialog;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.SharedPrefsUtils;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * How a video share goes to each kind of target: straight to WhatsApp when it is installed, the link
 * to the clipboard, the downloaded video file to Instagram, the link to Facebook's share dialog; and
 * which two apps the offer after repeated views shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareHelperTest {

    /** "Morning dance" by Layla. */
    static final String VIDEO = "10005";

    /**
     * The application, whose shadow records every started activity and installed package.
     */
    private Application app;
    /**
     * A plain activity to host the share dialogs, so no screen of the app is needed.
     */
    private FragmentActivity host;
    /**
     * Reloaded in every setUp, so a change to it in one test does not reach another.
     */
    private MGVideoInfo video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
        // What the app's start (storage) and a phone (the SDK's init provider, install-time
        // permissions) have done before anyone shares.
        AppStorage.getInstance().init(app);
        FacebookSdk.sdkInitialize(app);
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        LocalServer.use();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The video is loaded after the server is in use, since load calls it.
        video = load();
    }

    /** The video as the app's own call fetches it now. */
    private static MGVideoInfo load() {
        MGVideoInfo[] loaded = new MGVideoInfo[1];
        // The callback fills a one-element array. A failure throws AssertionError, and loaded
        // stays null so the wait below fails as well.
        MGHttpManager.getInstance().fetchVideoDetail(VIDEO, new MGHttpCallback<FeedResponse>() {
            @Override
            public void handleResponse(FeedResponse response) {
                loaded[0] = new MGVideoInfo(response.entities.get(0));
            }

            @Override
            public void onResponseFail(Throwable e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(Idle.until(() -> loaded[0] != null));
        return loaded[0];
    }

    /** Installs an app that takes ACTION_SEND of the given type. */
    static void install(Context context, String pkg, String type) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        // A component in the package is registered so the filter below has an activity to belong
        // to.
        ComponentName send = new ComponentName(pkg, pkg + ".Send");
        pm.addActivityIfNotPresent(send);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // CATEGORY_DEFAULT is needed for the activity to match an implicit startActivity intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // A bad type string comes from the caller, so it is rethrown as
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        pm.addIntentFilterForActivity(send, filter);
    }

    /** The next screen the app starts, waiting for the share link to come back. */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        // Each getNextStartedActivity call takes one intent off the recorded list, so it is polled
        // until the share's intent arrives.
        assertTrue(Idle.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        return started[0];
    }

    private RecyclerView openSheet() {
        ShareApi.shareVideoWithDialog(host, video, null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView platforms = sheet.findViewById(R.id.recycler_view_share);
        // The rows appear after the sheet is shown; the wait's result is not asserted here.
        Idle.until(() -> platforms.getChildCount() > 0);
        return platforms;
    }

    private static String clipboard(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip; with nothing copied, getPrimaryClip returns
        // null and this throws.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void whatsAppIsPreferredWhenInstalled() throws Exception {
        install(app, "com.whatsapp", "text/plain");
        int sharesBefore = video.getShareCount();
        ShareHelper.shareVideoFromActivity(host, video, null);

        Intent send = nextStarted();
        // With WhatsApp installed the share goes straight out, so no dialog has been shown.
        assertNull("no share sheet", ShadowDialog.getLatestDialog());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        Uri page = ShareVideoTest.linkedPage(text, "Watch this video by Layla on Vaka: ");
        assertEquals(Uri.parse(video.getShareUrl()).getPath(), page.getPath());
        assertEquals("wa", page.getQueryParameter("ref"));
        // The package is stored under the same key the repeat-offer test writes to put an app
        // first. The share count that follows is polled by reloading the video each time, so the
        // number read is the server's.
        assertEquals("com.whatsapp", SharedPrefsUtils.getString2("last_im_share_plat_pkg", ""));
        // The share is counted on the server.
        assertTrue(Idle.until(() -> load().getShareCount() == sharesBefore + 1));
    }

    @Test
    public void copyLinkPutsTheLinkOnTheClipboard() throws Exception {
        openSheet();
        ShareVideoTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_function), "Copy link");
        assertTrue(Idle.until(() -> app.getString(com.calbenor.base.R.string.ugc_share_copy_success)
                .equals(ShadowToast.getTextOfLatestToast())));
        // The link leads to the video's page, marked as copied.
        Uri target = ShareVideoTest.linkedPage(clipboard(app), "");
        // The clipboard text is parsed with no lead-in before the link.
        assertEquals(Uri.parse(video.getShareUrl()).getPath(), target.getPath());
        assertEquals("copy", target.getQueryParameter("ref"));
    }

    @Test
    public void instagramGetsTheDownloadedVideo() throws Exception {
        install(app, "com.instagram.android", "video/*");
        ShareVideoTest.tap(openSheet(), "Instagram");
        // The preparing dialog shows while the video file is downloaded.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SharePreparingDialog);

        Intent send = nextStarted();
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals("video/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The file goes out as a content URI through the app's own provider authority, the package
        // name plus .provider.
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
        // The file under the app's share folder, with the server's video in it.
        File file = new File(AppStorage.getInstance().getShareDir(), "VAKA_" + VIDEO + ".mp4");
        assertEquals(file.getName(), stream.getLastPathSegment());
        try (InputStream in = new URL(video.getSharePlayUrl()).openStream()) {
            // The saved file must match the server's bytes exactly.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void instagramGetsNothingWhenTheDownloadFails() {
        install(app, "com.instagram.android", "video/*");
        // An address the server has no file for: it answers 404 with a short text.
        video.setSharePlayUrl(Uri.parse(video.getSharePlayUrl()).buildUpon().path("/media/video/99999.mp4").toString());
        // The sheet opens after only the path was changed, so the download still goes to the local
        // server's scheme and host.
        ShareVideoTest.tap(openSheet(), "Instagram");
        Dialog preparing = ShadowDialog.getLatestDialog();
        assertTrue(preparing instanceof SharePreparingDialog);

        // When the download fails, the preparing dialog closes, no app is started and no file is
        // left in the share folder.
        assertTrue(Idle.until(() -> !preparing.isShowing()));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(AppStorage.getInstance().getShareDir(), "VAKA_" + VIDEO + ".mp4").exists());
    }

    @Test
    public void facebookGetsTheLinkAndTheTextIsCopied() {
        ShareVideoTest.tap(openSheet(), "Facebook");
        Intent facebook = nextStarted();
        // Without the Facebook app, its SDK shows its web share dialog in FacebookActivity.
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The share text goes to the clipboard, with a toast saying so, and it names the video's
        // uploader.
        assertEquals(app.getString(com.calbenor.base.R.string.ugc_share_copy_share_text), ShadowToast.getTextOfLatestToast());
        assertTrue(clipboard(app).contains("Layla"));
    }

    @Test
    public void repeatShareOffersTheLastUsedAppFirst() {
        install(app, "jp.naver.line.android", "text/plain");
        // Only one app installed: the second slot shows WhatsApp, disabled.
        assertTrue(new ShareHelper(host, ShareApi.buildVideoShareInfo(video)).showMiddleShareDialog(dialog -> { }));
        Dialog offer = ShadowDialog.getLatestDialog();
        // The offer comes from a fresh ShareHelper over the video's share info, and
        // showMiddleShareDialog reported true when it showed it.
        assertEquals("LINE", ((TextView) offer.findViewById(R.id.tv_platform_first)).getText().toString());
        assertEquals("WhatsApp", ((TextView) offer.findViewById(R.id.tv_platform_second)).getText().toString());
        assertFalse(offer.findViewById(R.id.ll_platform_two).isEnabled());
        offer.dismiss();

        install(app, "com.twitter.android", "text/plain");
        // Once Twitter is installed and stored as the last used package, it takes the first slot
        // and LINE moves to the second.
        SharedPrefsUtils.putString("last_im_share_plat_pkg", "com.twitter.android");
        new ShareHelper(host, ShareApi.buildVideoShareInfo(video)).showMiddleShareDialog(dialog -> { });
        offer = ShadowDialog.getLatestDialog();
        assertEquals("Twitter", ((TextView) offer.findViewById(R.id.tv_platform_first)).getText().toString());
        assertEquals("LINE", ((TextView) offer.findViewById(R.id.tv_platform_second)).getText().toString());
        // Tapping the first slot starts the share in that slot's app.
        offer.findViewById(R.id.ll_platform_one).performClick();
        assertEquals("com.twitter.android", nextStarted().getPackage());
    }
}
