/*
 * Sends blocking multipart form POSTs through one shared OkHttp client and returns the response
 * text, or that text parsed by Fastjson into a class. requestString builds the body from
 * RequestParams: plain text fields, plus an optional file part and an optional stream part. It
 * runs the call on the caller's thread and reports the result to an optional listener before
 * returning or throwing. File and stream parts are copied in chunks of at most 8 KiB, and the
 * listener gets onProgress with the total and the bytes written so far. HTTP errors and I/O
 * failures reach the caller as RainbowHttpException.
 */
package com.calbenor.android.record.http;

import com.alibaba.fastjson.JSON;
import com.calbenor.base.network.base.impl.retrofit.cookie.CookieJarProvider;
import com.calbenor.base.network.base.impl.retrofit.interceptor.CommonInterceptor;
import com.calbenor.base.network.base.impl.retrofit.interceptor.RequestInterceptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * okhttp请求工具
 */

public class OkHttpClientUtils {
    /**
     * Counted in minutes, so connect and read each allow one minute; the write timeout uses its
     * own six-minute value.
     */
    private final static int TIME_OUT = 1;
    private static OkHttpClientUtils INSTANCE;
    /**
     * Static, so every call to buildClient replaces the client used by all later requests. The
     * constructor builds the first client from the shared cookie jar.
     */
    private static OkHttpClient client;

    private OkHttpClientUtils() {
        CookieJar jar = CookieJarProvider.getCookieJar();
        buildClient(jar);
    }

    /**
     * Double-checked lazy creation. The first call also builds the client.
     */
    public static OkHttpClientUtils getInstance() {
        if (INSTANCE == null) {
            synchronized (OkHttpClientUtils.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OkHttpClientUtils();
                }
            }
        }
        return INSTANCE;
    }

    public void buildClient(CookieJar jar) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIME_OUT, TimeUnit.MINUTES);
        builder.readTimeout(TIME_OUT, TimeUnit.MINUTES);
        builder.writeTimeout(6, TimeUnit.MINUTES);
        // OkHttp runs application interceptors in the order they were added, so RequestInterceptor
        // runs before CommonInterceptor.
        builder.addInterceptor(new RequestInterceptor());
        builder.addInterceptor(new CommonInterceptor());
        builder.cookieJar(jar);

        client = builder.build();
    }

    /**
     * 发送表单请求，并把返回的json解析为对象
     */
    public <T> T requestObject(String reqUrl, RequestParams requestParams, final OnProgressHttpListener listener,
                               Class<T> clazz) throws RainbowHttpException {
        // Listener callbacks have already run before parsing. Fastjson parse errors are runtime
        // exceptions, not RainbowHttpException.
        String result = requestString(reqUrl, requestParams, listener);
        return JSON.parseObject(result, clazz);
    }

    /**
     * 发送表单请求，返回响应内容
     */
    public String requestString(String reqUrl, RequestParams requestParams, final OnProgressHttpListener listener)
            throws RainbowHttpException {
        MultipartBody body = buildRequestBody(requestParams, listener);
        // "Connection: close" asks the server not to keep the connection open after this upload.
        Request request = new Request.Builder().url(reqUrl)
                .post(body).header("Connection", "close").build();
        try {
            // execute blocks until the response arrives, so callers must be off the Android main
            // thread.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                // The whole body is read into a string. The boolean returned by onResponse is not
                // used.
                String result = response.body().string();
                if (listener != null) {
                    listener.onResponse(result);
                }
                return result;
            } else {
                // A non-2xx status carries the HTTP code and status message. The listener hears of
                // it before the exception is thrown.
                RainbowHttpException httpException =
                        new RainbowHttpException(response.code(), response.message());
                if (listener != null) {
                    listener.onFailure(httpException);
                }
                throw httpException;
            }
        } catch (IOException e) {
            // The non-success branch throws a RainbowHttpException, which is an IOException and so
            // lands in this catch. Rethrowing it as it is keeps its error code.
            if (e instanceof RainbowHttpException) {
                throw (RainbowHttpException) e;
            }
            // Other I/O errors, such as timeouts or refused connections, are wrapped with error
            // code 0, and listener.onFailure is not called for them.
            throw new RainbowHttpException(e);
        }
    }


    /**
     * 构建请求结构
     */
    private MultipartBody buildRequestBody(RequestParams params,
                                           final OnProgressHttpListener listener) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        // getParams returns a copy of the text fields. Each entry becomes one form-data part.
        Map<String, String> requestParams = params.getParams();
        for (Map.Entry<String, String> entry : requestParams.entrySet()) {
            builder.addFormDataPart(entry.getKey(), entry.getValue());
        }

        final RequestParams.FilePart filePart = params.getFilePart();
        if (filePart != null) {
            final RequestBody fileBody = new RequestBody() {

                @Override
                public MediaType contentType() {
                    return MediaType.parse(filePart.contentType);
                }

                @Override
                public long contentLength() {
                    // File.length() is 0 for a missing file, and that becomes the declared length.
                    return filePart.file.length();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = null;
                    try {
                        // The file is reopened on each writeTo call, so each write starts at byte
                        // 0.
                        source = Okio.source(filePart.file);
                        long total = contentLength();
                        long read, sum = 0;
                        // Each pass reads up to 8 KiB into the sink's buffer, flushes the complete
                        // segments, and reports progress against contentLength. For a 20,000-byte
                        // file, the calls report 8,192, 16,384 and 20,000.
                        while ((read = source.read(sink.buffer(), 8 * 1024)) != -1) {
                            sum += read;
                            sink.emitCompleteSegments();
                            if (listener != null) {
                                listener.onProgress(total, sum);
                            }
                        }
                    } finally {
                        Util.closeQuietly(source);
                    }
                }
            };
            // The file's path is sent as the part's filename.
            builder.addFormDataPart(filePart.formName, filePart.file.getPath(), fileBody);
        }

        final RequestParams.StreamPart streamPart = params.getStreamPart();
        if (streamPart != null) {
            final RequestBody fileBody = new RequestBody() {

                @Override
                public MediaType contentType() {
                    return MediaType.parse(streamPart.contentType);
                }

                @Override
                public long contentLength() {
                    // A positive declared length wins. Otherwise the length is unknown (-1) and
                    // the whole stream is sent.
                    long totalLen = 0;
                    try {
                        if (streamPart.length > 0) {
                            totalLen = streamPart.length;
                        } else {
                            totalLen = -1;
                        }
                    } catch (Exception e) {
                    }

                    return totalLen;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    Source source = null;
                    try {
                        // closeQuietly in the finally block also closes the caller's InputStream,
                        // so a stream part's data can be sent only once.
                        source = Okio.source(streamPart.stream);
                        long total = contentLength();
                        // When the length is known, each read is capped at the bytes still
                        // expected, so at most total bytes are copied. For example, total 10,000
                        // reads 8,192, then 1,808, then stops. An unknown length reads to the end.
                        long onceReadCnt = (total < 0 || total >= (8 * 1024)) ? (8 * 1024) : total;
                        long read, sum = 0;
                        // The onceReadCnt > 0 check ends the loop when nothing is left to request.
                        // A read that returns -1 ends it at the end of the stream.
                        while ((read = source.read(sink.buffer(), onceReadCnt)) != -1 && onceReadCnt > 0) {
                            sum += read;
                            sink.emitCompleteSegments();
                            if (listener != null) {
                                listener.onProgress(total, sum);
                            }

                            // Stops at the declared length even if the stream holds more bytes.
                            if (total >= 0 && sum >= total) {
                                break;
                            }

                            onceReadCnt = (total < 0 || (total - sum) >= (8 * 1024)) ? (8 * 1024) : (total - sum);
                        }
                    } finally {
                        Util.closeQuietly(source);
                    }
                }
            };
            // The caller's fileName is sent as the part's filename.
            builder.addFormDataPart(streamPart.fieldName, streamPart.fileName, fileBody);
        }

        return builder.build();
    }

    public interface OnHttpListener {

        boolean onResponse(String resultString);

        void onFailure(RainbowHttpException e);
    }

    /**
     * onProgress is called from inside the request body's writeTo, once for each chunk written.
     */
    public interface OnProgressHttpListener extends OnHttpListener {

        /**
         * @param totalLen  总文件大小
         * @param progerssLen 已写入的大小
         */
        void onProgress(long totalLen, long progerssLen);
    }

}
