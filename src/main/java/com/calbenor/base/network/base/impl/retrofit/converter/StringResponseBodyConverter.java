/*
 * Returns the raw response body as a String.
 */
package com.calbenor.base.network.base.impl.retrofit.converter;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

class StringResponseBodyConverter implements Converter<ResponseBody, String> {

    @Override
    public String convert(ResponseBody value) throws IOException {
        return fromResponseBody(value);
    }

    /**
     * string() decodes with the Content-Type charset, or UTF-8 if none is given. The body is
     * closed even when reading fails.
     */
    public String fromResponseBody(ResponseBody value) throws IOException {
        try {
            return value.string();
        } finally {
            value.close();
        }
    }
}
