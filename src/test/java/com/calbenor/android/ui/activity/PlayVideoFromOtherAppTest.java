/*
 * open() resolves each intent the way the system would for another app, asserts that it reaches
 * MediaPlayerActivity, and builds that activity. assertPlaying reads the title view and the
 * VideoView inside fl_container through its shadow. The three cases are a VIEW with a file URI, a
 * SEND with the URI in ClipData, and a SEND without one.
 */
package com.calbenor.android.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.vaka.video.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A video another app views or sends reaches MediaPlayerActivity through its manifest filters,
 * which names the file and starts playing it; an intent without a video closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoFromOtherAppTest {

    @Test
    public void viewedOrSentVideoPlaysAndAnEmptyIntentCloses() {
        Uri viewed = Uri.parse("file:///sdcard/Movies/holiday.mp4");
        // VIEW carries the video in the data field together with its type.
        Activity viewer = open(new Intent(Intent.ACTION_VIEW).setDataAndType(viewed, "video/mp4"));
        // The title is the file name, the last path segment: "holiday.mp4".
        assertPlaying(viewer, viewed, "holiday.mp4");

        Uri sent = Uri.parse("content://com.other.app.files/videos/party.mp4");
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4");
        // SEND carries the URI in ClipData rather than in the data field; the clip label is left
        // empty.
        send.setClipData(ClipData.newRawUri("", sent));
        assertPlaying(open(send), sent, "party.mp4");

        Activity empty = open(new Intent(Intent.ACTION_SEND).setType("video/mp4"));
        // A SEND with no clip data has no video, so the screen finishes.
        assertTrue(empty.isFinishing());
    }

    /** Resolves the intent as the system would for another app and starts what it resolves to. */
    private static Activity open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(MediaPlayerActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
    }

    private static void assertPlaying(Activity activity, Uri video, String title) {
        assertEquals(title, ((TextView) activity.findViewById(com.ali.android.R.id.tv_title)).getText().toString());
        // The VideoView is expected as the first child of the container.
        VideoView player = (VideoView) ((FrameLayout) activity.findViewById(R.id.fl_container)).getChildAt(0);
        ShadowVideoView shadow = Shadows.shadowOf(player);
        assertEquals(video.toString(), shadow.getVideoURIString());
        // START means start() was called on the view.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }
}
