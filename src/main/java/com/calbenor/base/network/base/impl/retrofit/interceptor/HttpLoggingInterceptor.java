/*
 * Wraps each call with debug logging. It writes the request line and, depending on the level, the
 * headers and body, then times the rest of the chain. After that it writes the response's status
 * line, headers and body. When the level is NONE or DebugLog reports debug off, the request passes
 * through with no logging work. The response goes back to the caller with its body still readable.
 */
package com.calbenor.base.network.base.impl.retrofit.interceptor;

import com.calbenor.base.util.log.DebugLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Logs calls to DebugLog under "OkHttp" while debug logging is on. BASIC logs the request and
 * response lines, HEADERS adds the headers, BODY adds text bodies (gzip-encoded ones are left
 * out).
 */
public class HttpLoggingInterceptor implements Interceptor {
    private static final String TAG = "OkHttp";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    /**
     * Volatile so a level set on one thread is seen by calls running on others.
     */
    private volatile Level level = Level.NONE;

    public HttpLoggingInterceptor setLevel(Level level) {
        this.level = level == null ? Level.NONE : level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Read once so a setLevel during the call cannot mix levels within one log.
        Level level = this.level;
        if (level == Level.NONE || !DebugLog.isDebugEnabled()) {
            return chain.proceed(request);
        }
        boolean logHeaders = level == Level.HEADERS || level == Level.BODY;
        boolean logBody = level == Level.BODY;

        DebugLog.debug(TAG, "--> " + request.method() + " " + request.url());
        RequestBody requestBody = request.body();
        if (logHeaders) {
            logHeaders(request.headers());
        }
        if (logBody && requestBody != null && !isGzip(request.headers())) {
            // The body is copied into a throwaway buffer just for the log. The request passed on
            // below is the same object.
            Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            DebugLog.debug(TAG, buffer.readString(charsetOf(requestBody.contentType())));
        }

        // Timing starts after the request is logged, so the ms shown cover only the rest of the
        // chain and the network.
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            DebugLog.debug(TAG, "<-- HTTP FAILED: " + e);
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        DebugLog.debug(TAG, "<-- " + response.code() + " " + response.message() + " "
                + response.request().url() + " (" + tookMs + "ms)");
        if (logHeaders) {
            logHeaders(response.headers());
        }
        ResponseBody responseBody = response.body();
        if (logBody && responseBody != null && !isGzip(response.headers())) {
            BufferedSource source = responseBody.source();
            // Requesting Long.MAX_VALUE bytes buffers the whole body. Reading a clone of that
            // buffer leaves the original bytes for whoever consumes the response.
            source.request(Long.MAX_VALUE);
            DebugLog.debug(TAG, source.buffer().clone().readString(charsetOf(responseBody.contentType())));
        }
        return response;
    }

    private static void logHeaders(Headers headers) {
        for (int i = 0, count = headers.size(); i < count; i++) {
            DebugLog.debug(TAG, headers.name(i) + ": " + headers.value(i));
        }
    }

    private static boolean isGzip(Headers headers) {
        return "gzip".equalsIgnoreCase(headers.get("Content-Encoding"));
    }

    private static Charset charsetOf(MediaType contentType) {
        // A missing content type, or one with no charset, falls back to UTF-8.
        return contentType == null ? UTF8 : contentType.charset(UTF8);
    }
}
