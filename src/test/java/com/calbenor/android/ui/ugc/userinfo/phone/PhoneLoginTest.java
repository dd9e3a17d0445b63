/*
 * Goes from the main screen's login dialog to PhoneLoginActivity, requests a code, types it and
 * checks what a first phone login does. The code is not guessed: sendAndReadCode tees System.out
 * into a buffer while the send runs and matches the server's log line with a regex. Each started
 * activity is taken from a shadow and built by hand, and the profile screen's result is delivered
 * manually, because only then does the login screen finish. A final call through MGHttpManager
 * confirms the session the login left behind.
 */
package com.calbenor.android.ui.ugc.userinfo.phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.activity.ProfileEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * From the login dialog to the phone login screen; the code is asked for, read where the server
 * replacement writes it (there is no SMS here: its log), typed in, and a new account is logged in,
 * which first goes to the profile screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class PhoneLoginTest {

    @Test
    public void newUserLogsInByPhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait for the app's own user is not asserted; it only lets startup settle before the
        // login dialog is opened.
        Idle.until(() -> UserManager.getCurrentUser() != null);

        // The main screen's top area opens the login dialog, which is read back as the latest
        // dialog.
        main.findViewById(R.id.fl_top).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View phoneButton = dialog.findViewById(R.id.btn_phone);
        assertEquals(View.VISIBLE, phoneButton.getVisibility());
        phoneButton.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        PhoneLoginActivity screen = Robolectric.buildActivity(PhoneLoginActivity.class, intent).setup().get();

        EditText country = screen.findViewById(R.id.et_country_code);
        EditText phone = screen.findViewById(R.id.et_phone);
        EditText code = screen.findViewById(R.id.et_code);
        View send = screen.findViewById(R.id.btn_send_code);
        View login = screen.findViewById(R.id.btn_login);
        // The dial code of the default country comes from the country list.
        assertTrue(Idle.until(() -> "20".equals(country.getText().toString())));
        // Send stays disabled until a phone number is typed, even with the dial code filled.
        assertFalse(send.isEnabled());
        phone.setText("1001234567");
        assertTrue(send.isEnabled());
        assertFalse(login.isEnabled());

        // The helper has already waited for both the code and a toast, so the toast checked next
        // is the reply to this send.
        String sent = sendAndReadCode(send);
        assertEquals(app.getString(com.calbenor.base.R.string.send_code_success), ShadowToast.getTextOfLatestToast());
        // A resend waits for the countdown.
        assertFalse(send.isEnabled());
        code.setText(sent);
        assertTrue(login.isEnabled());
        login.performClick();

        // A new account: the app stores the user and opens the profile screen before it closes.
        assertTrue(Idle.until(() -> "phone".equals(UserManager.getIdentityType())));
        ShadowActivity.IntentForResult profile = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ProfileEditActivity.class.getName(), profile.intent.getComponent().getClassName());
        // The profile editor is started for a result with a type extra of 2.
        assertEquals(2, profile.intent.getIntExtra("type", 0));
        // The login screen stays open until the editor returns a result; the OK result is what
        // finishes it.
        assertFalse(screen.isFinishing());
        shadowOf(screen).receiveResult(profile.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rg_bottom_nav).getVisibility());

        // Later calls act as that user: the server answers the app's profile call for this account.
        assertEquals(UserManager.getCurrentUid(), MGHttpManager.getInstance().updateProfile("p@example.com").blockingFirst().getUid());
    }

    /** Taps send and reads the code from the line the server replacement writes for it. */
    private static String sendAndReadCode(View send) {
        // The real stdout is kept so every byte still reaches it and so it can be restored in
        // finally.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on; each byte goes to the buffer and to the real stream, so the log stays
        // visible while it is searched.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                log.write(b);
                out.write(b);
            }
        }, true));
        try {
            send.performClick();
            // Captures exactly six digits, the same length the login button requires.
            Pattern line = Pattern.compile("verification code for \\S+ is (\\d{6})");
            String[] code = new String[1];
            // The buffer is searched again on every poll because the log line can arrive after the
            // click.
            Idle.until(() -> {
                Matcher m = line.matcher(log.toString());
                code[0] = m.find() ? m.group(1) : null;
                return code[0] != null && ShadowToast.getTextOfLatestToast() != null;
            });
            // The wait's own result is ignored; this assertion gives the clear failure message.
            assertTrue("no code in the server's log", code[0] != null);
            return code[0];
        } finally {
            // Restored even when the assertion fails, so later output goes to the real stdout.
            System.setOut(out);
        }
    }
}
