package com.calbenor.base.network.base.impl.retrofit.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;

import okhttp3.m;
import okhttp3.r;

import retrofit2.Converter;

/**
 * Serializes request bodies as JSON with fastjson.
 */

class FastJsonRequestBodyConverter<T> implements Converter<T, r> {

    private static final m jsonMediaType = m.a("application/json; charset=UTF-8");

    @Override
    public r convert(T value) throws IOException {
        return toRequestBody(value);
    }

    public r toRequestBody(T value) throws IOException {
        // Sent with content type application/json; charset=UTF-8, and no serializer features are
        // enabled.
        return r.a(jsonMediaType, JSON.a(value, new SerializerFeature[0]));
    }

}
