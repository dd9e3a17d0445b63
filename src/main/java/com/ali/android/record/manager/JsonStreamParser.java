package com.ali.android.record.manager;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Stream parser for JSON data.
 * Reads the input stream and converts it to a Java object using fastjson.
 */
public class JsonStreamParser extends StreamParser {

    /**
     * Parses the input stream as JSON and converts it to the specified target type.
     */
    @Override
    public <T> T parse(InputStream is, Class<? extends T> targetImplClazz) throws Exception {
        StringBuffer buffer = new StringBuffer();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024*4];
        int readCount;
        // Reads to end of stream in 4 KB chunks. The stream is not closed here.
        while ((readCount = is.read(bytes)) != -1) {
            out.write(bytes, 0, readCount);
        }
        buffer.append(out.toString("UTF-8"));
        // fastjson maps the accumulated text onto targetImplClazz.
        return JSON.parseObject(buffer.toString(), targetImplClazz);
    }
}
