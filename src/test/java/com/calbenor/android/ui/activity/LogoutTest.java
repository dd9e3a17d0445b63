package com.calbenor.android.ui.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.vaka.video.R;
import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.banner.BannerPosModel;
import com.calbenor.android.base.util.ExceptionUtils;
import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.event.VideoDataSyncEvent;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.base.common.MGHttpException;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.cache.DataCacheKey;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A logged-in user opens the settings from the Me tab, taps log out and confirms; the app drops
 * the user and its session, the bottom bar goes, and the server no longer takes the app's calls as
 * that user. The record guide the logout took away comes back on the next sign-in, as the
 * animation once the server lists no record-guide banner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class LogoutTest {

    @Test
    public void logoutFromSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A record-guide banner (position 5) kept from an earlier sync, its cover in Glide's cache.
        String cover = "http://127.0.0.1/guide.png";
        RunTime.setLong("last_time_sync_banner_data", System.currentTimeMillis());
        RunTime.setValue("banner_pos_list", "[{\"id\":5,\"bannerList\":[{\"id\":7,\"coverUrl\":\""
                + cover + "\",\"endTime\":" + Long.MAX_VALUE + "}]}]");
        BannerPosModel.getInstance().loadFromCache();
        try (DiskLruCache cache = DiskLruCache.open(new File(app.getCacheDir(), "image_manager_disk_cache"), 1, 1, 1 << 20)) {
            DiskLruCache.Editor entry = cache.edit(new SafeKeyGenerator().getSafeKey(
                    new DataCacheKey(new GlideUrl(cover), EmptySignature.obtain())));
            Files.write(entry.getFile(0).toPath(), new byte[]{1});
            entry.commit();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Idle.until(() -> UserManager.getCurrentUser() != null);
        // Logged in with a third-party account, the way UserLoginManager finishes a sign-in.
        UploadFixtures.signIn("g-2001");
        String uid = UserManager.getCurrentUid();
        assertEquals(ScreenUtils.dpToPx(198), recordGuideWidth(main));

        main.findViewById(R.id.rl_bottom_bar_me).performClick();
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.iv_settings).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        View logout = settings.findViewById(R.id.btn_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnRight).performClick();

        assertNull(UserManager.getCurrentUser());
        assertTrue(LoginHelper.hasLoggedOut());
        assertEquals(uid, UserManager.getLogoutId());
        assertTrue(settings.isFinishing());
        assertEquals(app.getString(com.calbenor.base.R.string.logout_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.rg_bottom_nav).getVisibility());
        // The session cookie is gone: the server refuses the app's profile call.
        try {
            MGHttpManager.getInstance().updateProfile("x@example.com").blockingFirst();
            fail("the server still took the call as " + uid);
        } catch (RuntimeException refused) {
            assertTrue(String.valueOf(refused), MGHttpException.isApiError(ExceptionUtils.unwrap(refused), 401));
            assertFalse(UserManager.checkSessionValid());
        }

        // A later sync drops the banner (the server lists position 6 only); then a sign-in again.
        RunTime.setLong("last_time_sync_banner_data", 0);
        BannerPosModel.getInstance().syncFromServer();
        assertTrue(Idle.until(() -> BannerPosModel.getInstance().getBanner(6) != null));
        UploadFixtures.signIn("g-2001");
        assertEquals(ScreenUtils.dpToPx(130), recordGuideWidth(main));
    }

    /** Twenty watched videos bring up the record guide; returns its width. */
    private static int recordGuideWidth(MainActivity main) {
        for (int i = 0; i < 20; i++) {
            EventBus.getDefault().post(new VideoDataSyncEvent(VideoDataSyncEvent.SyncType.WATCH, "v" + i));
        }
        FrameLayout container = main.findViewById(com.calbenor.base.R.id.container);
        return container.getChildAt(container.getChildCount() - 1).getLayoutParams().width;
    }
}
