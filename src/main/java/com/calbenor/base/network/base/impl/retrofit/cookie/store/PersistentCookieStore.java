/*
 * Holds the app's HTTP cookies in an in-memory map and mirrors the persistent ones to
 * SharedPreferences, so the constructor can load them again. Every public method is synchronized
 * on the store. Each change to the map is followed by a matching asynchronous preferences edit
 * under the same key. Readers get new lists, so callers never touch the map itself.
 */
package com.calbenor.base.network.base.impl.retrofit.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Cookies by name, domain and path. Persistent cookies are also kept in the "cookie_store"
 * preferences, so a login survives restarts; session cookies live only in memory. Expired cookies
 * are dropped when met.
 */
public class PersistentCookieStore {
    private final SharedPreferences prefs;
    /**
     * Keyed by keyOf, so a later cookie with the same name, domain and path replaces the earlier
     * one. LinkedHashMap keeps the order of first insertion, and get returns cookies in that
     * order.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookie_store", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Values that fail to decode, or that expired after being saved, are not loaded.
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie != null && !isExpired(cookie)) {
                cookies.put(entry.getKey(), cookie);
            }
        }
    }

    private static String keyOf(Cookie cookie) {
        return cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    /**
     * Stored as the cookie's host on the first line and its Set-Cookie form on the second.
     */
    private static String encode(Cookie cookie) {
        return cookie.domain() + "\n" + cookie.toString();
    }

    private static Cookie decode(String text) {
        int split = text.indexOf('\n');
        // No newline, or a newline at index 0 (an empty host), means the text is not in encode's
        // form.
        if (split <= 0) {
            return null;
        }
        // The stored host becomes a url so Cookie.parse can check the Set-Cookie text against it.
        // An unparsable host gives null.
        HttpUrl url = HttpUrl.parse("http://" + text.substring(0, split) + "/");
        return url == null ? null : Cookie.parse(url, text.substring(split + 1));
    }

    /**
     * A cookie that arrives already expired is how a server deletes it.
     */
    public synchronized void add(Cookie cookie) {
        String key = keyOf(cookie);
        if (isExpired(cookie)) {
            cookies.remove(key);
            prefs.edit().remove(key).apply();
            return;
        }
        cookies.put(key, cookie);
        // Session cookies stay in memory only. Removing the key also drops an older persistent
        // cookie with the same name, domain and path, so that cookie cannot come back after a
        // restart.
        if (cookie.persistent()) {
            prefs.edit().putString(key, encode(cookie)).apply();
        } else {
            prefs.edit().remove(key).apply();
        }
    }

    /**
     * The unexpired cookies that go with a request to this url.
     */
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Cookie cookie : getCookies()) {
            if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    public synchronized List<Cookie> getCookies() {
        List<Cookie> result = new ArrayList<>();
        // One editor collects every removal, so expired keys leave the preferences in a single
        // apply.
        SharedPreferences.Editor editor = prefs.edit();
        Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> entry = it.next();
            if (isExpired(entry.getValue())) {
                it.remove();
                editor.remove(entry.getKey());
            } else {
                result.add(entry.getValue());
            }
        }
        editor.apply();
        return result;
    }

    public synchronized void removeAll() {
        cookies.clear();
        // clear wipes the whole "cookie_store" preferences file, not only the keys this map holds.
        prefs.edit().clear().apply();
    }
}
