/*
 * Contract between the downloader and its HTTP layer. The connect overloads differ only in which
 * of method, request options, byte range and redirect location they take. IConnection exposes one
 * opened response with its status, headers and Content-Range values, and BaseNetwork is the
 * implementation shown.
 */
package com.ali.android.record.download.advance;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface INetwork {
    IConnection connect(String url) throws IOException;
    IConnection connect(String url, String method) throws IOException;
    IConnection connect(String url, BaseNetwork.ByteRange range) throws IOException;
    IConnection connect(String url, String method, BaseNetwork.ByteRange range) throws IOException;
    IConnection connect(String url, BaseNetwork.RequestOptions options, BaseNetwork.ByteRange range) throws IOException;
    IConnection connect(String url, String method, BaseNetwork.RequestOptions options, BaseNetwork.ByteRange range) throws IOException;
    IConnection connect(String url, String method, BaseNetwork.RequestOptions options, BaseNetwork.ByteRange range, String realUrl) throws IOException;
    /**
     * In BaseNetwork, the range getters return values parsed from Content-Range, and
     * parseContentRange reports whether that parse succeeded.
     */
    interface IConnection {
        InputStream getInputStream() throws IOException;
        BaseNetwork.ByteRange getNetworkRange();
        int getResponseCode() throws IOException;
        String getContentType();
        String getContentRangeField();
        boolean parseContentRange();
        long getRangeTotal();
        long getRangeStart();
        long getRangeEnd();
        long getContentLength();
        void disConnect();
        Map<String, String> getHttpResponseHeader();
        String getRequestRange();
    }
    /**
     * In BaseNetwork, a non-null "host:port" result becomes the HTTP proxy for the request.
     */
    interface IDNSClient {
        String dnsParse(String host, String url);
    }

}
