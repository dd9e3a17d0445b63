/*
 * Initialises the Falcon SDK with the application context and a licence file read from the app's
 * assets.
 */
package com.ali.android.record.helper;

import android.content.Context;

import com.uc.falcon.Falcon;

public class FalconHelper {

    public static void init(Context context) {
        Falcon.Config config = new Falcon.Config();
        config.setLicensePath("assets://SenseME.lic");
        Falcon.initSDK(context.getApplicationContext(), config);
    }
}
