/*
 * Checks the exit-time prefetch of the popular feed against the local server. The test first reads
 * the first entry's title straight from the server. It then asks FeedDataHelper for the feed and
 * waits until the feed is both flagged unconsumed and written to feed.json in the preset folder.
 * Last, it loads the cached copy and expects the same title, with the flag now cleared. App setup
 * and storage init must come first, because the saved file lives under the storage's preset
 * folder.
 */
package com.calbenor.android.helper;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.base.basefragment.model.Entity;
import com.calbenor.android.base.common.AppSetup;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.network.apimodel.base.BaseListDataApiModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * When the last activity goes, the popular feed is fetched and kept on disk for the next start;
 * using it marks it consumed, so the next exit fetches again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedPrefetchTest {

    @Test
    public void exitPrefetchIsKeptUntilUsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
        AppStorage.getInstance().init(app);
        String url = LocalServer.use();
        String firstTitle;
        // The expected title comes from a direct read of the same endpoint, so the check holds
        // whatever the server holds.
        try (InputStream in = new URL(url + "/gateway/homepage/v1/popular").openStream()) {
            firstTitle = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("data").getJSONObject(0).getJSONObject("videoDetail").getString("title");
        }

        FeedDataHelper.requestPopularFeed();
        File saved = new File(AppStorage.getInstance().getPresetDir(), "feed.json");
        // Both conditions are awaited because the flag and a non-empty file may not appear at the
        // same moment.
        assertTrue(Idle.until(() -> FeedDataHelper.hasUnconsumedFeed() && saved.length() > 0));

        BaseListDataApiModel<Entity> cached = FeedDataHelper.loadCachedFeed();
        assertEquals(firstTitle, cached.getData().get(0).videoDetail.title);
        assertFalse(FeedDataHelper.hasUnconsumedFeed());
    }
}
