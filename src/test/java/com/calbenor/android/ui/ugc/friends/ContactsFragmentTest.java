/*
 * Covers ContactsLoader paging and ContactsActivity's permission and invite handling. Each test
 * uses contacts served by the PhoneContacts provider. setUp prepares the application and the local
 * server before every test. One test pages through 23 contacts, two of them without a number. One
 * follows a refused permission through the app settings screen and back. One taps Invite on a
 * device where nothing handles SMS.
 */
package com.calbenor.android.ui.ugc.friends;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.entity.firends.Contact;
import com.calbenor.android.ui.activity.ContactsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts the friends screen reads, page by page, and the way back from a refused permission. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactsFragmentTest {

    /**
     * The same application is used for setup, for reading strings and for granting permissions
     * through Robolectric's shadow.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
        LocalServer.use();
    }

    @Test
    public void loaderSkipsContactsWithoutNumberAndPages() {
        List<String[]> entries = new ArrayList<>();
        // Entries 5 and 11 get a name only, so 21 of the 23 have a number. Entry i's number ends
        // in 10 + i; for example, entry 22 ends in "0032".
        for (int i = 0; i < 23; i++) {
            entries.add(i == 5 || i == 11 ? new String[]{"Name " + i} : new String[]{"Name " + i, "+20 100 000 00" + (10 + i)});
        }
        PhoneContacts.install(entries.toArray(new String[0][]));
        ContactsLoader loader = new ContactsLoader(app);

        // A page of 20 skips the two entries without a number. Entries 0 to 21 give 22 − 2 = 20
        // contacts, so the 20th is "Name 21".
        List<Contact> first = loader.loadContacts(20);
        assertEquals(20, first.size());
        assertEquals("Name 21", first.get(19).displayName);
        assertTrue(loader.hasMore());
        List<Contact> second = loader.loadContacts(20);
        // Only entry 22 is left: one contact, whose single number ends in 0032. After it, hasMore
        // is false and another load returns an empty list.
        assertEquals(1, second.size());
        assertEquals("+20 100 000 0032", second.get(0).phoneNumbers.get(0));
        assertFalse(loader.hasMore());
        assertTrue(loader.loadContacts(20).isEmpty());
    }

    @Test
    public void permanentlyDeniedPermissionIsGrantedInAppSettings() {
        PhoneContacts.install(new String[]{"Amal", "+20 100 111 2222"});
        // The permission has not been granted, so setup makes the screen request it. The request
        // is then answered by hand with a denial.
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The user refuses and asks not to be asked again.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        TextView allow = screen.findViewById(R.id.tv_retry);
        assertTrue(allow.isShown());
        // After the denial, tv_retry shows the invite_click_permission text from the base module.
        assertEquals(app.getString(com.calbenor.base.R.string.invite_click_permission), allow.getText().toString());

        allow.performClick();
        // The tap opens this app's details page in the system settings, for a result. The intent
        // data is "package:" plus the package name.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Back from the app settings, where the user allowed it: the contacts load.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission is granted before the result is delivered. The screen loads even though
        // the result code is RESULT_CANCELED.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Two children means Amal's row plus one more row.
        assertTrue(Idle.until(() -> list.getChildCount() == 2));
        assertFalse(allow.isShown());
        assertEquals("Amal", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void inviteOnADeviceWithoutSmsAppKeepsTheScreen() {
        PhoneContacts.install(new String[]{"Dina", "+20 122 333 4444"});
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        assertTrue(Idle.until(() -> list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.tv_invite).isShown()));
        // A tablet: no installed app takes the SMS intent.
        shadowOf(app).checkActivities(true);
        list.getChildAt(0).findViewById(R.id.tv_invite).performClick();
        assertFalse(screen.isFinishing());
        assertEquals("Dina", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }
}
