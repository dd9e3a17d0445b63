// Plain stand-in for Twitter Kit (a sign-in and share service that cannot be reached here).
// Initialising only remembers the context; sign-in answers as a user who cancelled.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    private static Context appContext;

    public static void initialize(Context context) {
        // The context is only stored and never read; Twitter Kit's initialize also loads the app's
        // consumer key and secret and sets up the kit.
        appContext = context.getApplicationContext();
    }
}
