/*
 * Taps the record button on hashtag 10006's page and checks the intent that starts the recorder.
 * The intent must carry the hashtag's title with its sign and the hashtag's track, already
 * downloaded in full. The recorder built from that intent must show the track title. Permissions
 * are granted and MainActivity is started first, so the flow runs as it would from the app.
 */
package com.calbenor.android.ui.ugc.topic;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ali.android.record.bean.MusicInfo;
import com.ali.android.record.ui.activity.VideoRecordActivity;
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

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The record button of a hashtag page downloads the hashtag's music and opens the recorder
 * with the hashtag and that music.
 */
@RunWith(RobolectricTestRunner.class)
// libfalcon cannot load here; its two natives return defaults, as Robolectric does for the framework's.
@Config(shadows = ServerBeforeStart.class, instrumentedPackages = "com.uc.falcon.cport")
public class RecordForHashtagTest {

    @Test
    public void recorderOpensWithTheHashtagAndItsMusic() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        // Grants camera and audio up front, so the record flow never waits on a permission
        // request.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The seed's #dance, bound to the track "Summer Beat".
        Navigation.openTopic(main, "10006", "test");
        TopicActivity topic = Robolectric.buildActivity(TopicActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        TextView hashtag = topic.findViewById(com.alibaba.vaka.video.R.id.tv_hash_tag);
        // The record button needs the hashtag's data, including its music, so the page must finish
        // loading first.
        assertTrue("hashtag page loaded", Idle.until(() -> hashtag.getText().length() > 0));

        topic.findViewById(com.alibaba.vaka.video.R.id.topic_record).performClick();
        // Holds the intent taken during polling, because each getNextStartedActivity call removes
        // the intent it returns.
        Intent[] open = new Intent[1];
        assertTrue("recorder opened", Idle.until(() -> (open[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(VideoRecordActivity.class.getName(), open[0].getComponent().getClassName());
        // The recorder receives the title with its '#' sign, while the page shows the name without
        // it.
        assertEquals("#dance", open[0].getStringExtra("topic_title"));
        MusicInfo music = open[0].getParcelableExtra("music_info");
        assertEquals("Summer Beat", music.title);
        assertEquals("music downloaded first", music.filesize, new File(music.path).length());

        VideoRecordActivity recorder = Robolectric.buildActivity(VideoRecordActivity.class, open[0]).setup().get();
        // Runs posted work on the main looper, so the recorder's views are filled before the title
        // is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Summer Beat", ((TextView) recorder.findViewById(com.ali.android.R.id.ugc_record_music_title)).getText().toString());
    }
}
