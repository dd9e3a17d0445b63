/*
 * Reads a response body as UTF-8 text, logs it, and parses it with fastjson into the type Retrofit
 * asked for.
 */
package com.calbenor.base.network.base.impl.retrofit.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

import retrofit2.Converter;

import com.calbenor.base.util.log.DebugLog;

/**
 * Parses JSON response bodies with fastjson.
 */

class FastJsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    /**
     * The GET or POST path passed in by the factory, or empty.
     */
    private String path;
    private final Type resultType;

    @Override
    public T convert(ResponseBody value) throws IOException {
        return fromResponseBody(value);
    }

    public FastJsonResponseBodyConverter(Type resultType, String path) {
        this.resultType = resultType;
        this.path = path;
    }


    /**
     * Reads the whole body into memory before parsing. Any exception, parse errors included, is
     * rethrown as IOException with the cause kept. The body is closed in finally whether parsing
     * succeeds or fails.
     */
    public T fromResponseBody(ResponseBody value) throws IOException {
        T result = null;
        try {
            BufferedSource source = Okio.buffer(value.source());
            String jsonString = source.readUtf8();

            DebugLog.debug("http-response", jsonString);
            source.close();
            result = JSON.parseObject(jsonString, resultType, new Feature[0]);
        } catch (Exception e) {
            // a body that cannot be read or parsed is reported as an IOException
            throw new IOException("Failed to read or parse response body", e);
        } finally {
            value.close();
        }
        return result;
    }
}
