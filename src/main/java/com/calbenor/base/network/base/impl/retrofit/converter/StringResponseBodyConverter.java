package com.calbenor.base.network.base.impl.retrofit.converter;

import java.io.IOException;

import okhttp3.t;

import retrofit2.Converter;

class StringResponseBodyConverter implements Converter<t, String> {

    @Override
    public String convert(t value) throws IOException {
        return fromResponseBody(value);
    }

    /**
     * Closes the body even when reading fails, but the exception still reaches the caller.
     */
    public String fromResponseBody(t value) throws IOException {
        try {
            String result = value.g();
            return result;
        } finally {
            value.close();
        }
    }
}
