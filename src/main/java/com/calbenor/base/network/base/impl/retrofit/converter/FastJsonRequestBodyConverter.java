/*
 * Serializes any object into a JSON request body with fastjson.
 */
package com.calbenor.base.network.base.impl.retrofit.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

/**
 * Serializes request bodies as JSON with fastjson.
 */

class FastJsonRequestBodyConverter<T> implements Converter<T, RequestBody> {

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=UTF-8");

    @Override
    public RequestBody convert(T value) throws IOException {
        return toRequestBody(value);
    }

    /**
     * An empty feature array keeps fastjson's default serializer settings, and the body is
     * labelled as UTF-8 JSON.
     */
    public RequestBody toRequestBody(T value) throws IOException {
        return RequestBody.create(jsonMediaType, JSON.toJSONString(value, new SerializerFeature[0]));
    }

}
