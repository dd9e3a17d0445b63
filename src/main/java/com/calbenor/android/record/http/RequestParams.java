/*
 * Collects what OkHttpClientUtils turns into a multipart form: string fields in a map, plus at
 * most one file part and one stream part. The setters ignore unusable input instead of throwing.
 * Adding a key again or setting a new stream replaces the earlier value.
 */
package com.calbenor.android.record.http;

import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class RequestParams {

    protected Map<String, String> params = new HashMap<>();
    protected FilePart filePart;
    protected StreamPart streamPart;

    /**
     * Returns a copy, so changes the caller makes to the map do not reach this object.
     */
    public Map<String, String> getParams() {
        Map<String, String> copy = new HashMap<>(params.size());
        copy.putAll(params);
        return copy;
    }

    public void addParam(String key, String value) {
        // Null or empty keys are dropped. Null or empty values are stored as "", so the field is
        // still sent; for example, addParam("title", null) stores title="".
        if (TextUtils.isEmpty(key)) {
        } else {
            if (TextUtils.isEmpty(value)) {
                value = "";
            }
            params.put(key, value);
        }
    }

    public void addIntParam(String key, int value) {
        // For example, addIntParam("n", 5) stores the string "5".
        addParam(key, String.valueOf(value));
    }

    public void addLongParam(String key, long value) {
        addParam(key, String.valueOf(value));
    }

    public FilePart getFilePart() {
        return filePart;
    }

    /**
     * @param fieldName 表单字段名
     * @param fileName 文件名
     * @param stream 输入流
     * @param length 输出流的长度，如果不明确，请设置-1;当设置-1时，在获取不到stream的长度会导致提前请求服务器
     * @param contentType MediaType请求类型，МultipartBody 类型,image/jpeg等等
     */
    public void setStream(String fieldName, String fileName, InputStream stream, long length, String contentType) {
        // With no field name or no stream, nothing changes and any earlier stream part is kept.
        if (TextUtils.isEmpty(fieldName)) {
            return;
        }

        if (stream == null) {
            return;
        }

        // A new StreamPart replaces any earlier one.
        streamPart = new StreamPart();
        streamPart.fieldName = fieldName;
        streamPart.fileName = fileName;
        streamPart.stream = stream;
        // A length of zero or less sends the whole stream with no declared length.
        streamPart.length = length;
        if (!TextUtils.isEmpty(contentType)) {
            streamPart.contentType = contentType;
        } else {
            // Used when no content type is given.
            streamPart.contentType = "application/octet-stream";
        }
    }

    public void setStreamUnknownLength(String fieldName, String fileName, InputStream stream, String contentType) {
        setStream(fieldName, fileName, stream, -1, contentType);
    }

    public StreamPart getStreamPart() {
        return streamPart;
    }

    public class FilePart {
        public File file;
        public String formName;
        public String contentType;
    }

    public class StreamPart {
        public InputStream stream;
        /**
         * 0 by default, which the request body treats like -1, an unknown length.
         */
        public long length = 0;
        public String fieldName;
        public String fileName;
        public String contentType;
    }
}
