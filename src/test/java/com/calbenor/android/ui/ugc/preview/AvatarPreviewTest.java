/*
 * Opens the profile of seed user 10001, waits for the nickname to load, and taps the avatar. The
 * test checks that the tap starts the picture screen with the server's avatar URL. It then builds
 * that screen, waits until the placeholder has been replaced by the loaded image, and checks that
 * a tap closes the screen. The server's base address returned by LocalServer.use is kept, because
 * the expected image URL is built from it.
 */
package com.calbenor.android.ui.ugc.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.ui.ugc.userinfo.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/**
 * Tapping the avatar on another user's profile opens it full screen; a tap closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class AvatarPreviewTest {

    @Test
    public void avatarOpensFullScreenAndClosesOnTap() throws Exception {
        String server = LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // The extra argument names the screen the profile is opened from.
        Navigation.openUserInfo(app, "10001", "UGCSearch");
        UserInfoActivity profile = Robolectric.buildActivity(UserInfoActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(Idle.until(() -> ((TextView) profile.findViewById(R.id.tv_user_nickname)).getText().length() > 0));

        profile.findViewById(R.id.iv_user_avatar).performClick();
        // The preview is started by the profile activity itself, so its intent is read from that
        // activity's shadow and not from the application's.
        Intent preview = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(Picture2Activity.class.getName(), preview.getComponent().getClassName());
        assertEquals(server + "/media/avatar/10001-0.png", preview.getStringExtra("image_url"));

        // visible() attaches the window, so the image view is laid out and can take the click
        // later on.
        Picture2Activity activity = Robolectric.buildActivity(Picture2Activity.class, preview).setup().visible().get();
        ImageView picture = activity.findViewById(R.id.pic);
        // The server's avatar replaces the placeholder.
        assertTrue(Idle.until(() -> !isPlaceholder(picture.getDrawable())));
        picture.performClick();
        // Finishing may be posted and not done during the click, so the test polls for it.
        assertTrue(Idle.until(activity::isFinishing));
    }

    /**
     * Counts a missing drawable or the default-avatar resource as not yet loaded; any other
     * drawable means the server's image has arrived.
     */
    private static boolean isPlaceholder(Drawable drawable) {
        return drawable == null
                || Shadows.shadowOf(drawable).getCreatedFromResId() == R.drawable.ugc_user_default_avatar;
    }
}
