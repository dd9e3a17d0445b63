/*
 * Stores an Instagram session in private SharedPreferences. saveSession writes four strings in one
 * commit; the getters read back the user id and access token.
 */
package com.calbenor.android.third.Instagram;

import android.content.Context;
import android.content.SharedPreferences;

public class InstagramSessionStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public InstagramSessionStore(Context context) {
        prefs = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        // One editor is made here and reused by every saveSession call.
        editor = prefs.edit();
    }

    public void saveSession(String token, String userId, String username, String name) {
        editor.putString("id", userId);
        editor.putString("name", name);
        editor.putString("access_token", token);
        editor.putString("username", username);
        // commit writes synchronously, so values are readable as soon as this returns.
        editor.commit();
    }

    public String getUserId() {
        // Returns null until saveSession has stored an id.
        return prefs.getString("id", null);
    }

    public String getAccessToken() {
        return prefs.getString("access_token", null);
    }
}
