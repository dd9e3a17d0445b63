/*
 * Parses a base url and appends query parameters to it through Uri.Builder, which encodes keys and
 * values.
 */
package com.calbenor.android.base.util;

import android.net.Uri;

import java.util.Map;

/**
 * Builds page urls with query parameters.
 */
public class UrlUtils {

    /**
     * Appends each parameter, url-encoded, to the url's query. A null value is sent as empty.
     */
    public static String buildUrl(String url, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Parameters are appended, not replaced, so a key already in the url's query
                // appears twice. The map's iteration order decides the parameter order.
                builder.appendQueryParameter(entry.getKey(), entry.getValue() != null ? entry.getValue() : "");
            }
        }
        return builder.build().toString();
    }
}
