/*
 * Parses a video with three densities from fastjson text, then feeds speed samples into the shared
 * NetworkSpeedSampler and checks SpeedDensityStrategy's choice after each one. Samples build up
 * across the method because the sampler is a single shared instance.
 */
package com.calbenor.android.tools;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.calbenor.android.base.basefragment.model.detail.VideoDensity;
import com.calbenor.android.base.basefragment.model.detail.VideoDetail;
import com.calbenor.android.base.common.AppSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * Density selection for the detail player: until two videos' speeds are sampled the play address
 * is used; then the best density whose bit rate the measured speed (kB/s x 8 x 0.8) exceeds, or the
 * lowest one when none fits; a preload address always wins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DensitySelectionTest {

    @Test
    public void measuredSpeedPicksTheBestDensityItCarries() {
        AppSetup.initialize(RuntimeEnvironment.getApplication());
        // playUrl equals the SD address, so the default choice reports SD; the bit rates are 2000,
        // 1000 and 400.
        VideoDetail video = JSON.parseObject("{id:'1',playUrl:'sd.mp4',"
                + "hdVideoPlayInfo:{bitRate:2000,playUrl:'hd.mp4'},sdVideoPlayInfo:{bitRate:1000,playUrl:'sd.mp4'},"
                + "ldVideoPlayInfo:{bitRate:400,playUrl:'ld.mp4'}}", VideoDetail.class);
        SpeedDensityStrategy strategy = new SpeedDensityStrategy();
        NetworkSpeedSampler sampler = NetworkSpeedSampler.getInstance();

        assertChoice(strategy.select(video, null), "sd.mp4", VideoDensity.SD, "by_default");
        sampler.addSample("a", 100);
        // One sample is not enough, so the choice stays on the play address.
        assertChoice(strategy.select(video, null), "sd.mp4", VideoDensity.SD, "by_default");
        sampler.addSample("b", 300);
        // For example, 200 kB/s gives 200 × 8 × 0.8 = 1280, above SD's 1000 but below HD's 2000,
        // so SD is picked by speed.
        assertChoice(strategy.select(video, null), "sd.mp4", VideoDensity.SD, "by_speed");
        sampler.addSample("c", 700);
        assertChoice(strategy.select(video, null), "hd.mp4", VideoDensity.HD, "by_speed");
        sampler.addSample("d", 10);
        sampler.addSample("e", 10);
        // A speed of 10 kB/s gives 10 × 8 × 0.8 = 64, under even LD's 400, so the lowest density
        // is taken.
        assertChoice(strategy.select(video, null), "ld.mp4", VideoDensity.LD, "by_speed");

        video.preloadUrl = "hd.mp4";
        // The preload address wins over the measured speed, and the reason goes back to
        // by_default.
        assertChoice(strategy.select(video, null), "hd.mp4", VideoDensity.HD, "by_default");
    }

    private static void assertChoice(DensityChoice choice, String url, VideoDensity density, String reason) {
        assertEquals(url, choice.url);
        assertEquals(density, choice.density);
        assertEquals(reason, choice.reason);
    }
}
