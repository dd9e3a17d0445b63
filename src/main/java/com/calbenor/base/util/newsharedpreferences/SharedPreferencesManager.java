/*
 * Hands out SharedPreferences backed by a SharedPreferencesNewImpl, stored in a .sp file beside
 * the platform's .xml file. The first time a name is requested, the old platform preferences are
 * copied into it. getPreferences runs migrateIfNeeded before returning the instance, and both go
 * through getOrCreateImpl, which keeps one instance per name. Names already migrated are recorded
 * in a separate store called sp_replace_flag.
 */
package com.calbenor.base.util.newsharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesManager {

    /**
     * Guarded by synchronizing on itself; entries are never removed, so every caller asking for
     * the same name shares one instance.
     */
    private static final HashMap<String, Object> instances = new HashMap<>();


    public static SharedPreferences getPreferences(Context context, String name) {
        migrateIfNeeded(context, name);

        SharedPreferences impl = getOrCreateImpl(context, name);

        return impl;
    }

    private static SharedPreferences getOrCreateImpl(Context context, String name) {
        synchronized (instances) {
            if (!instances.containsKey(name)) {
                SharedPreferencesNewImpl impl = new SharedPreferencesNewImpl(getPrefsFilePath(context, name));
                instances.put(name, impl);
            }
            return (SharedPreferences) instances.get(name);
        }
    }

    /**
     * 获取merge后的文件路径
     */
    public static File getPrefsFilePath(Context context, String name) {

        String path = getSharedPrefsFile(context, name).getAbsolutePath();

        // 将原始sharepreference路径 /shared_prefs/beforename.xml ,
        //转化成merge后存储形式/shared_prefs/aftername.sp ，达到变更存储形式
        path = path.substring(0, path.length() - 4) + ".sp";

        return new File(path);
    }

    public static File getSharedPrefsFile(Context context, String name){
        Object object = invokeMethod(context, "getSharedPrefsFile", new Class[]{String.class}, new Object[]{name});
        return (File)object;
    }

    /**
     * Synchronized on the class, so two threads cannot migrate a name at the same time; a null
     * context skips migration entirely.
     */
    private static synchronized void migrateIfNeeded(Context context, String name) {
        if (context == null) {
            return;
        }
        SharedPreferences replaceFlag = getOrCreateImpl(context, "sp_replace_flag");

        if (!replaceFlag.contains(name)) {
            SharedPreferences impl = getOrCreateImpl(context, name);
            SharedPreferences.Editor editor = impl.edit();
            int version = ((SharedPreferencesNewImpl) impl).getVersion(); // 大于1,说明之前使用过新框架
            // A version above 1 means the new store was already written, so the old values are not
            // copied over it; the flag below is set either way.
            if (version <= 1) {

                Map<String, ?> map = context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll();
                if (map.size() > 0) {
                    for (Map.Entry<String, ?> entry : map.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();

                        // Blank keys and null values are skipped, and only String, Long, Integer,
                        // Float and Boolean values are copied; any other type, such as a string
                        // set, is left behind.
                        if (key != null && key.trim().length() > 0 && value != null) {
                            final Class<?> clazz = value.getClass();
                            if (clazz == String.class) {
                                editor.putString(key, (String) value);
                            } else if (clazz == Long.class) {
                                editor.putLong(key, (Long) value);
                            } else if (clazz == Integer.class) {
                                editor.putInt(key, (Integer) value);
                            } else if (clazz == Float.class) {
                                editor.putFloat(key, (Float) value);
                            } else if (clazz == Boolean.class) {
                                editor.putBoolean(key, (Boolean) value);
                            }
                        }
                    }

                    editor.apply();
                }

            }

            // Set even when nothing was copied, so later calls for this name skip the copy.
            replaceFlag.edit().putBoolean(name, true).apply();
        }
    }

    /**
     * Uses getMethod, so only public methods are found; any failure is printed and yields null.
     */
    private static Object invokeMethod(Object object, String methodName, Class[] parameterTypes,
                                       Object[] parameters) {
        try {
            Method method = object.getClass().getMethod(methodName, parameterTypes);

            method.setAccessible(true);
            return method.invoke(object, parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
