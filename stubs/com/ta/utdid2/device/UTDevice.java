// Small working replacement for the UT device id (com.ta.utdid2, Alibaba UTDID), which no registry
// serves: an id of 24 Base64 characters, made once from random bytes and kept in the app's
// preferences, so it stays the same on this device until the app data is cleared.
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class UTDevice {
    private static final String PREFS = "utdid";
    private static final String KEY = "utdid";
    private static String utdid;

    public static synchronized String getUtdid(Context context) {
        if (utdid != null) {
            return utdid;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            byte[] bytes = new byte[18];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE);
            prefs.edit().putString(KEY, id).commit();
        }
        utdid = id;
        return id;
    }
}
