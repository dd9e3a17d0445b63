/*
 * Fetches the banner list straight from the local server over HTTP to learn the expected cover
 * URL. It then asks BannerPosModel to sync and waits until position 6 has a banner with that
 * cover.
 */
package com.calbenor.android.banner;

import android.app.Application;

import com.ali.android.record.bean.activity.BannerPos;
import com.alibaba.fastjson.JSON;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.base.common.AppSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The operation banners the server lists are synced and kept for their positions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BannerSyncTest {

    @Test
    public void syncKeepsServerBannersByPosition() throws Exception {
        AppSetup.initialize(RuntimeEnvironment.getApplication());
        String url = LocalServer.use();
        String cover;
        // This request bypasses the app's client. The expected value is the first banner of the
        // first position entry, so the test assumes that entry is the one stored for position 6.
        try (InputStream in = new URL(url + "/gateway/banner/v1/bannerPosList").openStream()) {
            cover = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("data").getJSONObject(0).getJSONArray("bannerList").getJSONObject(0).getString("coverUrl");
        }

        BannerPosModel.getInstance().syncFromServer();
        // The sync finishes on its own schedule, so the model is polled until the banner appears.
        assertTrue(Idle.until(() -> BannerPosModel.getInstance().getBanner(6) != null));
        BannerPos.Banner discover = BannerPosModel.getInstance().getBanner(6);
        assertEquals(cover, discover.getCoverUrl());
    }
}
