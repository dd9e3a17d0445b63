/*
 * Checks the update install path from start to finish under Robolectric. A download is queued with
 * Apk/Vaka.apk as its destination, and the matching download-complete broadcast is sent. Once the
 * main looper has run, the activity the app started must be an APK view intent on a content URI
 * served by the app's own provider.
 */
package com.calbenor.android.update;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calbenor.android.base.common.AppSetup;
import com.calbenor.base.common.AppStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The system's download-complete broadcast reaches the manifest's receiver, which opens the installer on Apk/Vaka.apk. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallApkTest {

    @Test
    public void downloadCompleteOpensInstaller() {
        Application app = RuntimeEnvironment.getApplication();
        AppSetup.initialize(app);
        // Storage is set up before getApkDir below is asked for the destination folder.
        AppStorage.getInstance().init(app);

        // The finished download is the one saving Apk/Vaka.apk.
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned here is the one the broadcast carries, which ties the completion to this
        // request and its destination.
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://video-app.example/Vaka.apk"))
                .setDestinationUri(Uri.fromFile(new File(AppStorage.getInstance().getApkDir(), "Vaka.apk"))));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The broadcast is delivered only when the main looper runs; without this idle no activity
        // would be started yet and the check below would see null.
        shadowOf(Looper.getMainLooper()).idle();

        // Pops the first intent started on the application; the assertions below read it as the
        // installer intent.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Through the app's FileProvider, with read access for the installer.
        assertEquals("content", install.getData().getScheme());
        // The authority is the package name plus .provider, so a provider declared under any other
        // authority fails here.
        assertEquals(app.getPackageName() + ".provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("/Vaka.apk"));
        // The grant is checked as one bit of the flags, so other flags set on the intent do not
        // matter.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
