/*
 * Checks the flow from a music page's shoot button to the recorder. The test opens the page for
 * track id 1 and waits for its title. It clicks the record button, takes the intent that is
 * started next, and checks that the track in that intent's extras is already on disk at its full
 * size. Then it builds the recorder from that same intent and checks that the recorder shows the
 * track and its length. Camera and microphone permissions are granted first, so the flow never
 * stops to ask for them.
 */
package com.calbenor.android.ui.ugc.music;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.ali.android.record.ui.fragment.VideoRecordFragment;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * "shoot with this sound" on a music page downloads the track and opens the recorder on its
 * shoot tab with that track as background music.
 */
@RunWith(RobolectricTestRunner.class)
// libfalcon cannot load here; its two natives return defaults, as Robolectric does for the framework's.
@Config(shadows = ServerBeforeStart.class, instrumentedPackages = "com.uc.falcon.cport")
public class ShootWithSoundTest {

    @Test
    public void recorderOpensWithTheDownloadedTrack() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // With both grants in place, the app's permission checks pass and no request dialog
        // interrupts the click that opens the recorder.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The music page is opened from a running main activity, not from the application context,
        // so it starts with the same caller as a real tap.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("id", "1");
        Navigation.openMusicTopic(main, args);
        MusicTopicActivity page = Robolectric.buildActivity(MusicTopicActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        TextView title = page.findViewById(com.ali.android.R.id.tv_title);
        assertTrue(Idle.until(() -> title.getText().length() > 0));

        page.findViewById(com.alibaba.vaka.video.R.id.btn_record).performClick();
        // A one-element array lets the polling lambda keep the intent it consumed, since
        // getNextStartedActivity removes each intent it returns.
        Intent[] open = new Intent[1];
        assertTrue("recorder opened", Idle.until(() -> (open[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(VideoRecordActivity.class.getName(), open[0].getComponent().getClassName());
        MusicInfo music = open[0].getParcelableExtra("music_info");
        assertEquals("Summer Beat", music.title);
        // A file length equal to the reported size means the download finished before the intent
        // was sent, not merely started.
        assertEquals("track downloaded before the recorder opens", music.filesize, new File(music.path).length());

        VideoRecordActivity recorder = Robolectric.buildActivity(VideoRecordActivity.class, open[0]).setup().get();
        // Runs the main looper's pending work, such as fragment transactions and posted UI
        // updates, so the recorder's fragment and music title exist before the asserts read them.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.getSupportFragmentManager().findFragmentById(com.ali.android.R.id.record_fragment_content)
                instanceof VideoRecordFragment);
        assertEquals("Summer Beat", ((TextView) recorder.findViewById(com.ali.android.R.id.ugc_record_music_title)).getText().toString());
        // The recorder reports the track length in a toast when it starts, so the latest toast is
        // checked after setup.
        assertEquals("The music is 10 s long", ShadowToast.getTextOfLatestToast());
    }
}
