/*
 * Checks the phone login screen's local input rules and one refusal from the server. The test runs
 * on a bare Application rather than the app's own startup, so setUp initializes it and selects the
 * local server before building a fresh PhoneLoginActivity. The screen's fields are looked up once
 * in setUp and shared with each test through the instance fields.
 */
package com.calbenor.android.ui.ugc.userinfo.phone;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.android.core.manager.UserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The phone login screen's input rules and the server's refusals as the user sees them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneLoginErrorsTest {

    private Application app;
    private PhoneLoginActivity screen;
    private EditText country;
    private EditText phone;
    private EditText code;
    private View send;
    private View login;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The plain Application from @Config runs none of the app's startup, so it is initialized
        // here before the screen is built.
        AppSetup.initialize(app);
        LocalServer.use();
        screen = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        country = screen.findViewById(R.id.et_country_code);
        phone = screen.findViewById(R.id.et_phone);
        code = screen.findViewById(R.id.et_code);
        send = screen.findViewById(R.id.btn_send_code);
        login = screen.findViewById(R.id.btn_login);
        // The dial code is awaited so the send button's state depends only on the phone number;
        // the wait's result is not asserted.
        Idle.until(() -> country.length() > 0);
    }

    private String string(int id) {
        return app.getString(id);
    }

    @Test
    public void shortInputIsRefusedBeforeAnyRequest() {
        // Three digits enable the button, but sending needs four.
        phone.setText("123");
        assertTrue(send.isEnabled());
        send.performClick();
        // The refusal shows as a toast carrying the base module's invalid-phone text.
        assertEquals(string(com.calbenor.base.R.string.error_phone_invalid), ShadowToast.getTextOfLatestToast());
        // The button is still enabled because the refusal came before any request, so no countdown
        // started.
        assertTrue("no countdown without a request", send.isEnabled());
        // The code must have six characters.
        phone.setText("1001234567");
        code.setText("12345");
        // Five characters keep login disabled; the sixth enables it.
        assertFalse(login.isEnabled());
        code.setText("123456");
        assertTrue(login.isEnabled());
        // Without a dial code nothing can be sent.
        country.setText("");
        assertFalse(send.isEnabled());
    }

    @Test
    public void wrongCodeIsRefused() {
        phone.setText("1007654321");
        send.performClick();
        // Login is tried only after the success toast, so the code request has already been
        // answered.
        assertTrue(Idle.until(() -> string(com.calbenor.base.R.string.send_code_success).equals(ShadowToast.getTextOfLatestToast())));
        // Six letters satisfy the local length rule, so this code reaches the server and is
        // refused there.
        code.setText("abcdef");
        login.performClick();
        assertTrue(Idle.until(() -> string(com.calbenor.base.R.string.error_wrong_verification_cdeo).equals(ShadowToast.getTextOfLatestToast())));
        // A refused code leaves the screen open and signs nobody in.
        assertFalse(screen.isFinishing());
        assertNull(UserManager.getCurrentUser());
    }
}
