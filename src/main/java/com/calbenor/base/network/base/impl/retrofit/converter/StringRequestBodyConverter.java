/*
 * Encodes a String request body as UTF-8 bytes under a JSON content type.
 */
package com.calbenor.base.network.base.impl.retrofit.converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

class StringRequestBodyConverter implements Converter<String, RequestBody> {
    private static final MediaType mediaType = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset utf8Charset = Charset.forName("UTF-8");

    @Override
    public RequestBody convert(String value) throws IOException {
        return toRequestBody(value);
    }

    /**
     * Closing the writer flushes its buffered characters into the okio Buffer. Reading the byte
     * string before that could miss them.
     */
    public RequestBody toRequestBody(String value) throws IOException {
        okio.Buffer buffer = new okio.Buffer();
        Writer writer = new OutputStreamWriter(buffer.outputStream(), utf8Charset);
        writer.write(value);
        writer.close();
        return RequestBody.create(mediaType, buffer.readByteString());
    }


}
