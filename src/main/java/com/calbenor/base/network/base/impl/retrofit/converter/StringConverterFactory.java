package com.calbenor.base.network.base.impl.retrofit.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.r;
import okhttp3.t;

import retrofit2.Converter;
import retrofit2.i;

/**
 * Converter factory passing request and response bodies as plain strings.
 */

public class StringConverterFactory extends Converter.a {

    public static StringConverterFactory getInstance() {
        return new StringConverterFactory();
    }

    /**
     * Private so that instances come only from getInstance, which creates a new one each time.
     */
    private StringConverterFactory() {
    }

    /**
     * Used for every return type, so the result is always a String.
     */
    @Override
    public Converter<t, ?> a(Type type, Annotation[] annotations, i retrofit) {
        return new StringResponseBodyConverter();
    }

    @Override
    public Converter<?, r> a(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations,
                                          i retrofit) {
        return new StringRequestBodyConverter();
    }

}
