package com.ali.android.record.magic;

import android.Manifest;
import android.app.Application;
import android.graphics.RectF;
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
import com.uc.falcon.base.model.DetectResult;
import com.uc.falcon.base.model.FaceInfo;
import com.uc.falcon.detector.air.Action;
import com.uc.falcon.mesh.ModelData;
import com.uc.falcon.parser.EffectGlProcessor;
import com.uc.falcon.sound.AudioResampler;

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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The recorder's magic button opens the effect board, which lists the server's two magic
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
        EffectGlProcessor engine = new EffectGlProcessor(Falcon.createInstance(new FalconBuilder(app)), null);
        assertEquals("an effect the engine builds", 0, engine.setEffect(EffectInput.path));
        // A scene switch that loops over its default range names no "param".
        File plain = new File(app.getFilesDir(), "noparams");
        plain.mkdirs();
        Files.write(new File(plain, "falcon.json").toPath(), ("{\"head\":{},\"body\":{\"actions\":[{\"signal\":"
                + "\"sceneSwitch\",\"function\":\"loop\"}],\"scenes\":[{\"elements\":[{\"type\":\"facePoint\"}]}]}}")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals("an action without params", 0, engine.setEffect("file://" + plain.getPath()));
        // A face model's quad before any usemtl, its corners counted back from the last vertex.
        File obj = new File(plain, "face.obj");
        Files.write(obj.toPath(), "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf -4 -3 -2 -1\n".getBytes(StandardCharsets.UTF_8));
        ModelData model = Falcon.load("file://" + obj.getPath(), ModelData.class);
        assertEquals("one part", 1, model.primitives.length);
        assertArrayEquals("two triangles", new float[]{0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0},
                model.vertices, 0f);
        // An effect's stereo sound resampled to the player's rate.
        AudioResampler resampler = new AudioResampler();
        resampler.configure(44100, 22050, 2, 2);
        ByteBuffer in = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 4; i++) {
            in.putShort((short) 1000).putShort((short) -1000);
        }
        resampler.write(in.array(), 0, 16);
        ByteBuffer out = ByteBuffer.wrap(resampler.read(8)).order(ByteOrder.nativeOrder());
        assertEquals("left", 1000, out.getShort(0));
        assertEquals("right", -1000, out.getShort(2));
        // Face actions on a 480-high frame: two still frames, then the face's box grows by a fifth
        // of the frame as the brows rise from 20 to 30 above the eyes; a nearing face is no jump.
        DetectResult frame = new DetectResult();
        FaceInfo face = new FaceInfo();
        face.points = new float[226];
        face.points[149] = face.points[155] = 100;
        frame.faceCount = 1;
        frame.faces = new FaceInfo[]{face};
        for (int size : new int[]{100, 100, 200}) {
            face.rect = new RectF(0, 0, size, size);
            face.points[131] = face.points[141] = size == 100 ? 80 : 70;
            Action.detect(Action.CODE_BROW_JUMP, frame, null, 640, 480);
        }
        assertFalse("no brow jump", frame.actions[0].isBrowJump);
    }
}
