// Stand-in for the framework's AndroidHttpClient, which left the public SDK in API 23 (apps get
// it from the org.apache.http.legacy library). Requests and responses keep the Apache HTTP types
// of org.apache.httpcomponents (httpclient/httpcore); the transfer hands on to OkHttp, since
// Apache HttpClient's own connection code clashes with the legacy org.apache.http classes that
// the Android runtime still carries.
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AndroidHttpClient {
    private final OkHttpClient client = new OkHttpClient();
    private final String userAgent;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * Sends the request's method, url and headers. The response body stays open for the caller,
     * who reads it from the entity and closes that stream.
     */
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // The request body is always null, so an entity that a POST or PUT carries is never sent,
        // unlike the framework client, which sends it; OkHttp also follows redirects here, which
        // the framework client's newInstance turns off.
        Request.Builder builder = new Request.Builder()
                .url(request.getURI().toString())
                .method(request.getMethod(), null)
                .header("User-Agent", userAgent);
        for (Header header : request.getAllHeaders()) {
            builder.addHeader(header.getName(), header.getValue());
        }
        Response response = client.newCall(builder.build()).execute();
        BasicHttpResponse result = new BasicHttpResponse(HttpVersion.HTTP_1_1, response.code(), response.message());
        for (String name : response.headers().names()) {
            for (String value : response.headers(name)) {
                result.addHeader(name, value);
            }
        }
        ResponseBody body = response.body();
        if (body != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(body.byteStream());
            entity.setContentLength(body.contentLength());
            if (body.contentType() != null) {
                entity.setContentType(body.contentType().toString());
            }
            result.setEntity(entity);
        }
        return result;
    }

    public void close() {
        client.connectionPool().evictAll();
    }
}
