package com.calbenor.base.network.base.impl.retrofit.converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.m;
import okhttp3.r;

import retrofit2.Converter;

class StringRequestBodyConverter implements Converter<String, r> {
    private static final m mediaType = m.a("application/json; charset=UTF-8");
    private static final Charset utf8Charset = Charset.forName("UTF-8");

    @Override
    public r convert(String value) throws IOException {
        return toRequestBody(value);
    }

    /**
     * Writes value to a buffer as UTF-8, and closing the writer flushes it before the bytes are
     * read. The text is sent unchanged with a JSON content type.
     */
    public r toRequestBody(String value) throws IOException {
        okio.c buffer = new okio.c();
        Writer writer = new OutputStreamWriter(buffer.outputStream(), utf8Charset);
        writer.write(value);
        writer.close();
        return r.a(mediaType, buffer.readByteString());
    }


}
