/*
 * Walks from the settings friends row to the contacts screen. Four phone contacts are installed
 * there, one without a number. The test grants the contacts permission through the screen's own
 * result handler. It then checks the listed rows, follows the contact whose number belongs to a
 * seeded user, and checks the server kept the follow. Finally it checks the SMS invite intent sent
 * to another contact.
 */
package com.calbenor.android.ui.ugc.friends;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.activity.ContactsActivity;
import com.calbenor.android.ui.activity.SettingActivity;
import com.calbenor.android.ui.ugc.videodetail.DetailScreens;
import com.calbenor.android.ui.widgets.FollowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the settings' friends row to the contacts screen; the app asks for the contacts
 * permission, lists the phone's contacts that have a number, with those the server finds to be
 * users to follow and the others to invite by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class FindFriendsTest {

    @Test
    public void followAContactWhoIsAUserAndInviteAnother() {
        Application app = RuntimeEnvironment.getApplication();
        // Bassem has no number, so he is not listed. Dina has two numbers, and only the first is
        // used for the invite.
        PhoneContacts.install(new String[]{"Amal", "+20 100 111 2222"}, new String[]{"Bassem"},
                new String[]{"Dina", "+20 122 333 4444", "+20 155 666 7777"}, new String[]{"Lily", "+20 100 000 0001"});
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The friends row only records an intent, which is then built into a real
        // ContactsActivity.
        settings.findViewById(R.id.me_settings_friends_container).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();

        // The system asks the user; the user allows.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Robolectric does not call the result handler itself, so the permission is granted and
        // the handler is called here.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Three contacts with a number, then the row that shows while more load.
        assertTrue(Idle.until(() -> list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4));
        assertEquals("Amal", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Dina", ((TextView) list.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        assertTrue(list.getChildAt(1).findViewById(R.id.tv_invite).isShown());

        // Lily's number is the seeded user Layla's: her row offers Follow, which the server keeps.
        View lily = list.getChildAt(2);
        // A contact the server knows shows tv_vaka_user and hides Invite. Other contacts show
        // Invite instead.
        assertTrue(lily.findViewById(R.id.tv_vaka_user).isShown() && !lily.findViewById(R.id.tv_invite).isShown());
        FollowView follow = lily.findViewById(R.id.follow_view);
        DetailScreens.awaitGuest();
        follow.performClick();
        assertTrue("followed", Idle.until(follow::isFollowIng));
        // The follow is checked on the server by fetching the video detail again and reading its
        // author's followed flag.
        assertTrue(DetailScreens.fetch(DetailScreens.videoId("Dance challenge")).userDetail.followed);

        list.getChildAt(1).findViewById(R.id.tv_invite).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The smsto address is Dina's first number exactly as stored, spaces included.
        assertEquals("smsto:+20 122 333 4444", sms.getDataString());
        String text = sms.getStringExtra("sms_body");
        // The body is passed as the failure message, so a mismatch prints the whole text.
        assertTrue(text, text.startsWith("Join me on Vaka: ") && text.contains("invite_sms"));
    }
}
