/*
 * Functional interface for URI predicates, with ready-made matchers built on the scheme and host
 * constants in UriConst. VAKA_MAIN, VAKA and MARKET compare case-sensitively; HTTP and the other
 * vaka matchers ignore case. VAKA_MUSIC and VAKA_USER delegate to UriUtils.isVakaHost, which
 * returns false for a null or empty uri, while the others call methods on uri directly.
 */
package com.calbenor.base.uri;

import android.net.Uri;

import com.calbenor.base.uri.UriConst.HOST;
import com.calbenor.base.uri.UriConst.SCHEME;

public interface IUriMather {
    boolean match(Uri uri);

    IUriMather VAKA_MAIN = uri ->{
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return SCHEME.VAKA.equals(scheme) && HOST.MAIN.equals(host);
    };

    IUriMather VAKA = uri ->{
        String scheme = uri.getScheme();
        return SCHEME.VAKA.equals(scheme);
    };

    IUriMather MARKET = uri ->SCHEME.MARKET.equals(uri.getScheme());

    IUriMather HTTP = uri ->{
        String scheme = uri.getScheme();
        return SCHEME.HTTP.equalsIgnoreCase(scheme) || SCHEME.HTTPS.equalsIgnoreCase(scheme);
    };

    IUriMather VAKA_NOTICE = uri ->{
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return SCHEME.VAKA.equalsIgnoreCase(scheme) && HOST.NOTICE.equalsIgnoreCase(host);
    };

    IUriMather VAKA_TOPIC = uri ->{
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return SCHEME.VAKA.equalsIgnoreCase(scheme) && HOST.TOPIC.equalsIgnoreCase(host);
    };

    IUriMather VAKA_PLAY = uri ->{
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return SCHEME.VAKA.equalsIgnoreCase(scheme) && HOST.PLAY.equalsIgnoreCase(host);
    };

    /**
     * Same check as the neighbouring matchers, plus the empty-uri guard in isVakaHost.
     */
    IUriMather VAKA_MUSIC = uri -> UriUtils.isVakaHost(uri,HOST.MUSIC);

    IUriMather VAKA_BROWSER = uri ->{
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return SCHEME.VAKA.equalsIgnoreCase(scheme) && HOST.BROWSER.equalsIgnoreCase(host);
    };

    IUriMather VAKA_USER = uri -> UriUtils.isVakaHost(uri,HOST.USER);
}
