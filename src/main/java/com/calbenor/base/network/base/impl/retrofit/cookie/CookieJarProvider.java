/*
 * Gives OkHttp one process-wide CookieJar whose cookies live in the PersistentCookieStore held by
 * RetrofitClient, fetched anew on each use. Responses feed that store and requests read from it by
 * url match. setDomain sets an API origin, with ServerUrls.getBaseUrl as the fallback.
 * hasValidCookie checks that origin for a login, and syncCookie copies the origin's cookies to
 * another host.
 */
package com.calbenor.base.network.base.impl.retrofit.cookie;

import android.text.TextUtils;

import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.base.impl.retrofit.RetrofitClient;
import com.calbenor.base.network.base.impl.retrofit.cookie.store.PersistentCookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The app's one cookie jar, over RetrofitClient's shared PersistentCookieStore. The session is
 * the cookies the server set for the API domain.
 */
public class CookieJarProvider implements CookieJar {
    /**
     * Built eagerly, so getInstance and getCookieJar always return this same object.
     */
    private static final CookieJarProvider instance = new CookieJarProvider();

    /**
     * Volatile because setDomain and its readers may run on different threads. It stays null until
     * a parsable domain is set.
     */
    private volatile HttpUrl domainUrl;

    private CookieJarProvider() {
    }

    public static CookieJarProvider getInstance() {
        return instance;
    }

    public static CookieJar getCookieJar() {
        return instance;
    }

    public PersistentCookieStore getCookieStore() {
        return RetrofitClient.getInstance().getCookieStore();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            getCookieStore().add(cookie);
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return getCookieStore().get(url);
    }

    /**
     * The API origin from the online config, e.g. "http://host:port"; text that is no url is
     * ignored.
     */
    public void setDomain(String domain) {
        // A bad or empty domain leaves the previous domainUrl in place. For example,
        // setDomain("abc") after a good call changes nothing, because HttpUrl.parse gives null for
        // text with no scheme.
        HttpUrl url = TextUtils.isEmpty(domain) ? null : HttpUrl.parse(domain);
        if (url != null) {
            domainUrl = url;
        }
    }

    private HttpUrl getDomainUrl() {
        // Read once into a local so the null check and the return see the same value. It is null
        // only when the base url fails to parse too.
        HttpUrl url = domainUrl;
        return url != null ? url : HttpUrl.parse(ServerUrls.getBaseUrl());
    }

    /**
     * Whether an unexpired session cookie is held for the API domain.
     */
    public boolean hasValidCookie() {
        HttpUrl url = getDomainUrl();
        // Any unexpired cookie that matches the domain url counts, whatever its name.
        return url != null && !getCookieStore().get(url).isEmpty();
    }

    /**
     * Makes the session cookies of the API domain go with requests to this url too (the upload
     * host may differ from the API host).
     */
    public void syncCookie(String url) {
        HttpUrl target = TextUtils.isEmpty(url) ? null : HttpUrl.parse(url);
        HttpUrl domain = getDomainUrl();
        if (target == null || domain == null) {
            return;
        }
        for (Cookie cookie : getCookieStore().get(domain)) {
            // A cookie that already reaches the target, such as a domain cookie covering both
            // hosts, needs no copy. Copies made by an earlier call match too, so calling again
            // adds nothing.
            if (cookie.matches(target)) {
                continue;
            }
            Cookie.Builder builder = new Cookie.Builder()
                    .name(cookie.name())
                    .value(cookie.value())
                    .hostOnlyDomain(target.host())
                    .path("/");
            // Only a persistent cookie gets an expiry. A session cookie's copy therefore stays a
            // session cookie and is never written to the preferences.
            if (cookie.persistent()) {
                builder.expiresAt(cookie.expiresAt());
            }
            if (cookie.secure()) {
                builder.secure();
            }
            if (cookie.httpOnly()) {
                builder.httpOnly();
            }
            getCookieStore().add(builder.build());
        }
    }
}
