/*
 * Replaces the framework's Application.onCreate for the test run with one that sets AppHolder and
 * starts the server replacement, so that the app's own start already sees its URL.
 */
package com.calbenor.android;

import android.app.Application;

import com.calbenor.base.app.AppHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Points the app at the server replacement before its start, as on a phone whose test-server setting
 * was stored before the process started: MageApp.onCreate already builds the HTTP clients and the
 * feed page with the base URL it sees, and Robolectric creates the Application before any test code
 * runs. The app's own Application from the manifest still starts; this only runs LocalServer.use()
 * in the framework's Application.onCreate, which MageApp.onCreate calls first.
 * Use with {@code @Config(shadows = ServerBeforeStart.class)}.
 */
@Implements(Application.class)
public class ServerBeforeStart extends ShadowApplication {
    /**
     * Robolectric fills this with the real Application object that this shadow belongs to.
     */
    @RealObject
    private Application application;

    @Implementation
    protected void onCreate() {
        // The setting is kept in the app's preferences, which AppHolder's context reaches;
        // MageApp's AppSetup.initialize sets AppHolder again right after.
        AppHolder.init(application, null);
        try {
            LocalServer.use();
        } catch (IOException e) {
            // onCreate cannot throw a checked exception, so a failed server start is rethrown
            // unchecked and the test run fails at application start.
            throw new UncheckedIOException(e);
        }
    }
}
