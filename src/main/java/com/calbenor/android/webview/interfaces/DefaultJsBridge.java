/*
 * Base for bridge implementations: it supplies tolerant JSON parsing and a default checkAPK that
 * answers with the empty JSON object RESULT_EMPTY.
 */
package com.calbenor.android.webview.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultJsBridge implements MGJSBridge {

    private static final String LOG_TAG = "b";

    protected JSONObject parseJson(String jsonStr) {
        JSONObject jsonObject;
        try {
            // Unparsable input becomes an empty object, so callers read missing keys instead of
            // catching exceptions.
            jsonObject = new JSONObject(jsonStr);
        } catch (JSONException e) {
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    @Override
    public String checkAPK(String jsonStr) {
        return RESULT_EMPTY;
    }
}
