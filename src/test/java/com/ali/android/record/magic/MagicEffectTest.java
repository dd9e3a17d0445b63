package com.ali.android.record.magic;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ali.android.R;
import com.ali.android.record.ui.activity.VideoRecordActivity;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.ui.activity.MainActivity;
import com.garbeto.media.effect.FalconEffectProcessor;
import com.uc.falcon.Falcon;
import com.uc.falcon.FalconBuilder;
import com.uc.falcon.parser.EffectProcessor2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * H2: the recorder's magic button opens the effect board, which lists the server's two magic
 * effects; a tap downloads and unpacks one and hands its folder to the effects engine. The engine
 * keeps it there: its face detector's licence is refused, so it never gets ready to render (nor is
 * there GL here). The folder's effect description is one the engine's parser builds.
 */
@RunWith(RobolectricTestRunner.class)
// libfalcon cannot load here; its two natives return defaults, as Robolectric does for the framework's.
@Config(shadows = {ServerBeforeStart.class, MagicEffectTest.EffectInput.class},
        instrumentedPackages = {"com.uc.falcon.cport", "com.garbeto.media.effect"})
public class MagicEffectTest {

    /** Notes the effect handed to the recorder's engine, which then takes it as ever. */
    @Implements(FalconEffectProcessor.class)
    public static class EffectInput {
        static FalconEffectProcessor processor;
        static String path;
        @RealObject
        private FalconEffectProcessor real;

        @Implementation
        protected void setEffect(String effect) {
            processor = real;
            path = effect;
            reflector(Real.class, real).setEffect(effect);
        }

        @ForType(FalconEffectProcessor.class)
        interface Real {
            @Direct
            void setEffect(String path);
        }
    }

    @Test
    public void aTappedEffectIsUnpackedAndHandedToTheEngine() throws Exception {
        LocalServer.use();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.alibaba.vaka.video.R.id.ivNavRecord).performClick();
        VideoRecordActivity recorder = Robolectric.buildActivity(VideoRecordActivity.class,
                Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        recorder.findViewById(R.id.record_video).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        recorder.findViewById(R.id.record_magic).performClick();
        RecyclerView board = recorder.findViewById(R.id.rv_magics);
        // The "none" item first, then the server's effects.
        assertTrue("board listed", Idle.until(() -> board.getVisibility() == View.VISIBLE && board.getAdapter().getItemCount() == 3));
        board.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        board.layout(0, 0, 1080, 1920);
        board.getChildAt(2).findViewById(R.id.record_magic_image).performClick();
        assertTrue("handed to the engine", Idle.until(() -> EffectInput.path != null && EffectInput.path.endsWith("/2")));
        File folder = new File(EffectInput.path.substring("file://".length()));
        assertTrue("unpacked", new File(folder, "falcon.json").isFile());
        assertNull("held back while the licence is refused", EffectInput.processor.getState().getCurrentEffect());
        EffectProcessor2 engine = new EffectProcessor2(Falcon.createInstance(new FalconBuilder(app)), null);
        assertEquals("an effect the engine builds", 0, engine.setEffect(EffectInput.path));
        // A scene switch that loops over its default range names no "param".
        File plain = new File(app.getFilesDir(), "noparams");
        plain.mkdirs();
        Files.write(new File(plain, "falcon.json").toPath(), ("{\"head\":{},\"body\":{\"actions\":[{\"signal\":"
                + "\"sceneSwitch\",\"function\":\"loop\"}],\"scenes\":[{\"elements\":[{\"type\":\"facePoint\"}]}]}}")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("an action without params", 0, engine.setEffect("file://" + plain.getPath()));
    }
}
