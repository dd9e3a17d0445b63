/*
 * Collects key/value metadata into one process-wide JSON object and hands it out as Base64 text,
 * which VideoEffectProcessor writes into output videos. Values go either at the top level or into
 * a child object named by a parent key. A separate name-to-parent map is kept alongside but is not
 * part of the encoded output. reset starts both over.
 */
package com.garbeto.media.facade;

import android.util.Base64;
import android.util.Log;

import com.garbeto.media.annotation.GarbeToAPI;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@GarbeToAPI
public class MetaDataBuilder {

    private JSONObject descInfo;
    private Map<String, String> descParent;
    private boolean locked;

    private static volatile MetaDataBuilder instance;

    private MetaDataBuilder(){
        reset();
    }

    /**
     * Double-checked locking; the volatile field makes other threads see a fully built instance.
     */
    public static MetaDataBuilder getInstance(){
        if (instance == null){
            synchronized (MetaDataBuilder.class){
                if (instance == null){
                    instance = new MetaDataBuilder();
                }
            }
        }
        return instance;
    }

    public void reset(){
        descInfo = new JSONObject();
        descParent = new HashMap<>();
        locked = false;
    }

    public void putParent(String name, String parent){
        descParent.put(name, parent);
    }

    public String getParent(String name){
        return descParent.get(name);
    }

    public String encode(){
        // The JSON text is turned into bytes in the platform default charset, UTF-8 on Android,
        // and Base64.DEFAULT inserts line breaks into longer output.
        return Base64.encodeToString(descInfo.toString().getBytes(), Base64.DEFAULT);
    }

    public void put(String name, Object value){
        if (locked){
            return;
        }
        // Null names and values are skipped silently, and while locked every put is ignored.
        if (name == null || value == null){
            return;
        }
        try {
            descInfo.put(name, value);
        } catch (JSONException e){
            Log.e("MetaDataBuilder", Log.getStackTraceString(e));
        }
    }

    public void put(String parent, String name, Object value){
        if (locked){
            return;
        }
        if (name == null || value == null){
            return;
        }
        if (parent == null){
            try {
                descInfo.put(name, value);
            } catch (JSONException e){
                Log.e("MetaDataBuilder", Log.getStackTraceString(e));
            }
        } else {
            // optJSONObject gives null when the parent key is missing or holds a non-object, and a
            // new child object then replaces it; e.g. put("a", "b", 1) on an empty builder gives
            // {"a":{"b":1}}.
            JSONObject option = descInfo.optJSONObject(parent);
            if (option == null){
                option = new JSONObject();
                try {
                    descInfo.put(parent, option);
                } catch (JSONException e){
                    Log.e("MetaDataBuilder", Log.getStackTraceString(e));
                }
            }
            try {
                option.put(name, value);
            } catch (JSONException e){
                Log.e("MetaDataBuilder", Log.getStackTraceString(e));
            }
        }
    }

    public static class RestoreBuilder implements Serializable{

        public JSONObject mDescInfo;
        public Map<String, String> mDescParent;
        public boolean mLocked;
    }

}
