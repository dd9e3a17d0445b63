/*
 * Wraps an OkHttp response body so that every read from its source reports to a ProgressListener.
 * Each report gives the running byte count, the declared length and whether the end was reached.
 * The wrapping happens lazily in source(), and the buffered source is cached, so all consumers
 * share one stream and one counter.
 */
package com.calbenor.android.base.common;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private static final ReadHook readHook = null;

    private final ResponseBody delegate;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody delegate, ProgressListener progressListener) {
        this.delegate = delegate;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() {
        return delegate.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            // Cached because wrapping again would start a second counter at zero and read from the
            // delegate's source a second time.
            bufferedSource = Okio.buffer(wrapSource(delegate.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long bytesRead = 0;// 保存总共读了多少字节

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                // read returns -1 at the end of the stream; -1 is not added to the count, and done
                // is reported only then. For example, a 1000-byte body read as 600, then 400, then
                // -1 gives updates (600,1000,false), (1000,1000,false) and (1000,1000,true).
                long r = super.read(sink, byteCount);
                if (readHook != null) {
                    readHook.onDataRead();
                }
                bytesRead += r != -1 ? r : 0;// 实时更新读的字节数
                // contentLength is -1 when the length is unknown, and listeners receive it
                // unchanged.
                progressListener.update(bytesRead, delegate.contentLength(), r == -1);
                return r;
            }
        };
    }


    public interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }
}
