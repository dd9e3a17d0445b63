/*
 * Runs the app the way a phone would, starting from the launcher intent and following each
 * activity that the previous screen starts, for at most five screens. Each new activity is set up
 * with a fixed three-second wait for background work. Its window is then drawn, with any dialog
 * still showing, into a PNG by save. The previous activity's controller is kept across loop turns
 * so its pause, stop and destroy happen in the order Android uses when one activity replaces
 * another.
 */
package com.calbenor.android;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The start command (see README): runs the app as a phone does, the Application from the manifest,
 * then the launcher activity and each activity it starts, against the server replacement. Saves a
 * PNG of every screen it reaches under target/screens/ and prints the screens. Not named *Test, so
 * the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A common phone screen, 360 x 640 dp at 320 dpi.
@Config(shadows = ServerBeforeStart.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The returned address is only printed here; the app under test reaches the local server
        // through its own setup.
        String url = LocalServer.use();
        System.out.println("server replacement at " + url);
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application " + app.getClass().getName());
        // This is null when the manifest declares no launcher activity. The loop then never runs
        // and the final line prints an empty list.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> previous = null;
        StringBuilder reached = new StringBuilder();
        // The cap of five stops a chain of screens that keep starting one another from looping
        // forever.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The old screen is paused before the new one is created and stopped only after the
            // new one has resumed, as on a device: A pauses, B is created and resumed, then A
            // stops.
            if (previous != null) {
                previous.pause();
            }
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent).setup();
            if (previous != null) {
                previous.stop();
                // The old screen is destroyed only if it called finish itself, as a splash screen
                // does. Otherwise it stays stopped, like an activity left on the back stack.
                if (previous.get().isFinishing()) {
                    previous.destroy();
                }
            }
            Activity activity = controller.get();
            // Lets the screen's HTTP calls, pools and delayed tasks come back before it is drawn.
            long settled = System.currentTimeMillis() + 3000;
            // The condition depends only on the clock, so this always waits the full three seconds
            // while Idle.until keeps the app's loopers running.
            Idle.until(() -> System.currentTimeMillis() > settled);
            // The latest dialog may have been dismissed earlier or may belong to an older screen.
            // One that is not showing is dropped so it is not drawn over this screen.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && !dialog.isShowing()) {
                dialog = null;
            }
            File png = save(activity, dialog, screen);
            System.out.println("screen " + screen + ": " + type.getName()
                    + (dialog != null ? " with a dialog" : "") + " -> " + png);
            reached.append(reached.length() > 0 ? " -> " : "").append(type.getSimpleName());
            // This takes the next queued start, for example the main screen started by a splash.
            // It is null when this screen started nothing, which ends the loop.
            intent = Shadows.shadowOf(app).getNextStartedActivity();
            previous = controller;
        }
        System.out.println("screens reached: " + reached);
    }

    /** Draws the activity's window, and a dialog shown over it, dimmed behind and centred, as a phone does. */
    private static File save(Activity activity, Dialog dialog, int screen) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // A decor view that was never laid out measures 0 by 0, and createBitmap rejects a zero
        // size. Each side is therefore at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // The dim fill is drawn before the translate, so it covers the whole activity and not
            // just the dialog's area.
            canvas.drawColor(0x99000000);
            // The dialog is centred. For example, a 720-pixel-wide window and a 600-pixel dialog
            // give a left offset of (720 - 600) / 2 = 60.
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // Files are named by screen number and class, such as 1-SplashActivity.png, so a later run
        // overwrites the same file.
        File file = new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
