/*
 * Converter factory that returns string converters for every type, so bodies pass as plain text
 * without JSON parsing.
 */
package com.calbenor.base.network.base.impl.retrofit.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converter factory passing request and response bodies as plain strings.
 */

public class StringConverterFactory extends Converter.Factory {

    public static StringConverterFactory getInstance() {
        return new StringConverterFactory();
    }

    /**
     * Private, so instances come only from getInstance, which returns a new one on each call.
     */
    private StringConverterFactory() {
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new StringResponseBodyConverter();
    }

    /**
     * Returned for every declared type, but the request converter accepts only String values.
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations,
                                          Retrofit retrofit) {
        return new StringRequestBodyConverter();
    }

}
