/*
 * Fetches the online config from the local server and waits for its last applied value. It checks
 * that the domain and retry count were applied. It then resets the retry count and reloads from
 * the cache until the count is restored.
 */
package com.calbenor.android.core.manager.config;

import android.app.Application;

import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The online config the server hands out is applied, and the next start applies it again from its cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OnlineConfigTest {

    @Test
    public void serverConfigIsAppliedAndReloadedFromCache() throws Exception {
        AppSetup.initialize(RuntimeEnvironment.getApplication());
        String url = LocalServer.use();

        // The fetch returns at once, and the values are applied later on another thread.
        ConfigManager.fetchOnlineConfig();
        // The phone login switch is the last value applied (on a background thread).
        assertTrue(Idle.until(() -> SharedPrefsUtils.getInt2("phone_login_switch", 0) == 1));
        // The server's domain becomes the app's domain for its online host.
        assertEquals(url, AppHolder.getBaseInterface().getDomain());
        // The default of -1 separates a missing value from an applied 1.
        assertEquals(1, RunTime.getInt("feed_req_retry_count", -1));

        // CONFIGMANAGER_INIT on the next start applies the cached config before any request (the
        // cache is written on a background thread once the config is applied).
        RunTime.setInt("feed_req_retry_count", 0);
        // The cache may not be written yet, so each poll calls reload again. The retry count was
        // reset to 0 first, so reaching 1 shows that the cached config was applied and not left
        // over from before.
        assertTrue(Idle.until(() -> {
            ConfigManager.reload();
            return RunTime.getInt("feed_req_retry_count", -1) == 1;
        }));
    }
}
