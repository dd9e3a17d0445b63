/*
 * Retrofit converter factory that hands every request and response body type to the fastjson
 * converters. Each response converter receives the path from the service method's GET or POST
 * annotation.
 */
package com.calbenor.base.network.base.impl.retrofit.converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.Retrofit;

/**
 * Converter factory backed by fastjson.
 */

public class FastJsonConverterFactory extends Converter.Factory {

    /**
     * Returns a new factory on each call.
     */
    public static FastJsonConverterFactory getInstance() {
        return new FastJsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        String apiPath = "";

        if (annotations != null) {
            for (Annotation annotation : annotations) {
                if (annotation instanceof POST) {
                    apiPath = ((POST) annotation).value();
                    break;
                }
                if (annotation instanceof GET) {
                    apiPath = ((GET) annotation).value();
                    break;
                }
            }
        }
        return new FastJsonResponseBodyConverter<>(type, apiPath);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations,
                                          Retrofit retrofit) {
        return new FastJsonRequestBodyConverter<>();
    }




}
