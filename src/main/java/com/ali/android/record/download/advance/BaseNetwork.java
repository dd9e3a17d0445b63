/*
 * Opens HTTP(S) connections for the downloader on top of HttpURLConnection. Every public connect
 * overload fills in defaults (GET, a range from byte 0, no options) and ends in the private
 * connect. That method sets timeouts and headers, sends an optional body, and follows 301, 302 and
 * 307 redirects itself, tracking visited URLs to stop loops. Each response comes back wrapped in
 * DefaultConnection, which lazily parses its Content-Range header. A static initializer installs a
 * process-wide TLS socket factory and a strict hostname verifier for every HttpsURLConnection.
 */
package com.ali.android.record.download.advance;

import com.calbenor.base.util.FP;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class BaseNetwork implements INetwork {
    /**
     * Replaced with a new DefaultDnsClient on each connect that has dnsEnabled.
     */
    private INetwork.IDNSClient dnsClient;

    public BaseNetwork() {
    }

    public INetwork.IConnection connect(String url) throws IOException {
        return this.connect(url, "GET");
    }

    /**
     * start 0 with end -1 yields "Range: bytes=0-", so even a plain request asks for the whole
     * body as a range.
     */
    public INetwork.IConnection connect(String url, String method) throws IOException {
        BaseNetwork.ByteRange range = new BaseNetwork.ByteRange();
        range.start = 0L;
        range.end = -1L;
        return this.connect(url, method, range);
    }

    public INetwork.IConnection connect(String url, BaseNetwork.ByteRange range) throws IOException {
        return this.connect(url, "GET", range);
    }

    public INetwork.IConnection connect(String url, String method, BaseNetwork.ByteRange range) throws IOException {
        return this.connect(url, method, null, range);
    }

    public INetwork.IConnection connect(String url, BaseNetwork.RequestOptions options, BaseNetwork.ByteRange range) throws IOException {
        return this.connect(url, "GET", options, range);
    }

    /**
     * Starts a fresh visited set, so loop detection covers only the redirect chain of this one
     * call.
     */
    public INetwork.IConnection connect(String url, String method, BaseNetwork.RequestOptions requestOptions, BaseNetwork.ByteRange range, String realUrl) throws IOException {
        return this.connect(url, method, requestOptions, range, realUrl, new HashSet<String>());
    }

    private INetwork.IConnection connect(String url, String method, BaseNetwork.RequestOptions requestOptions, BaseNetwork.ByteRange range, String realUrl, Set<String> visited) throws IOException {
        String dnsServerAddress = null;
        // A non-null "host:port" result is used as an HTTP proxy. The DefaultDnsClient shown
        // always returns null, so with it the connection still opens directly.
        if(requestOptions != null && requestOptions.dnsEnabled) {
            String host = this.extractHost(url);
            this.dnsClient = new BaseNetwork.DefaultDnsClient();
            dnsServerAddress = this.dnsClient.dnsParse(host, url);
        }

        URL requestUrl = new URL(url);
        // On a redirect this is the Location value. It is resolved against the URL that returned it
        // so relative locations work.
        if(!FP.isEmpty(realUrl)) {
            requestUrl = new URL(requestUrl, realUrl);
        }
        // Recorded before the request is made, so a later redirect back to this URL is recognised
        // as a loop.
        visited.add(requestUrl.toString());

        HttpURLConnection connection;
        if(dnsServerAddress != null) {
            String proxyHost = this.stripPort(dnsServerAddress);
            int proxyPort = this.parsePort(dnsServerAddress);
            connection = (HttpURLConnection)requestUrl.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        } else {
            connection = (HttpURLConnection)requestUrl.openConnection();
        }

        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setReadTimeout(60000);
        connection.setConnectTimeout(60000);
        // Off so that redirects go through the code below, which keeps method, options and range
        // on every hop and stops on loops.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // identity asks the server not to compress, so the content length and range offsets count
        // raw file bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if(requestOptions != null) {
            if(!FP.isEmpty(requestOptions.body)) {
                // A non-empty body overrides the method argument with POST. doOutput must be set
                // before getOutputStream is called further down.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
            }

            if(!FP.isEmpty(requestOptions.userAgent)) {
                connection.setRequestProperty("User-Agent", requestOptions.userAgent);
            }

            if(!FP.isEmpty(requestOptions.referer)) {
                connection.setRequestProperty("Referer", requestOptions.referer);
            }

            if(!FP.isEmpty(requestOptions.cookie)) {
                connection.setRequestProperty("Cookie", requestOptions.cookie);
            }
        }

        // For example, start 100 with end 199 gives "bytes=100-199", and end 0 or below gives the
        // open-ended "bytes=100-". A negative start sends no Range header at all.
        if(range.start >= 0L && range.end > 0L) {
            connection.setRequestProperty("Range", "bytes=" + range.start + "-" + range.end);
        } else if(range.start >= 0L) {
            connection.setRequestProperty("Range", "bytes=" + range.start + "-");
        }

        // Written after all headers are set, because getOutputStream starts the request and
        // headers can no longer change after that. The bytes use the platform default charset.
        if(requestOptions != null && !FP.isEmpty(requestOptions.body)) {
            byte[] bodyBytes = requestOptions.body.getBytes();
            connection.getOutputStream().write(bodyBytes);
        }

        // Sends the request if it has not gone yet and blocks until the status line arrives,
        // within the 60-second timeouts set above.
        int responseCode = connection.getResponseCode();
        // Only these three codes are followed; any other status, including 303 and 308, goes back
        // to the caller as is.
        if(responseCode != 301 && responseCode != 302 && responseCode != 307) {
            return new BaseNetwork.DefaultConnection(connection, range);
        } else {
            // redirects are followed manually, keeping the original request settings
            String location = connection.getHeaderField("Location");
            // A redirect with no Location header is returned unchanged, so the caller sees the 3xx
            // code.
            if(location == null) {
                return new BaseNetwork.DefaultConnection(connection, range);
            }
            // Only a location containing a space is rewritten; see encodeUrl.
            location = this.encodeUrl(location);
            // Ends loops. For example, if A redirects to B and B back to A, B's redirect response
            // is returned instead of requesting A again.
            if(visited.contains(new URL(requestUrl, location).toString())) {
                return new BaseNetwork.DefaultConnection(connection, range);
            }
            // This hop's connection is closed before the next hop opens its own.
            connection.disconnect();
            // Each hop is a new request with the same method, options and range. The current url
            // is the base for resolving the next location.
            return this.connect(requestUrl.toString(), method, requestOptions, range, location, visited);
        }
    }

    public INetwork.IConnection connect(String url, String method, BaseNetwork.RequestOptions requestOptions, BaseNetwork.ByteRange range) throws IOException {
        return this.connect(url, method, requestOptions, range, null);
    }

    /**
     * Integer.parseInt throws NumberFormatException when the text after the colon is not a number.
     */
    private int parsePort(String address) {
        int index = address.indexOf(":");
        return index >= 0?Integer.parseInt(address.substring(index + 1)):80;
    }

    private String stripPort(String address) {
        int index = address.indexOf(":");
        return index >= 0?address.substring(0, index):address;
    }

    /**
     * Returns null for a null, empty or "about:blank" url, or for one that URL cannot parse.
     */
    private String extractHost(String url) {
        if(url != null && !url.equals("")) {
            if("about:blank".equals(url)) {
                return null;
            } else {
                try {
                    return (new URL(url)).getHost();
                } catch (Exception e) {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    private String encodeUrl(String url) {
        try {
            if(url != null && url.indexOf(" ") >= 0) {
                URL parsed = new URL(url);
                URI uri = new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(), parsed.getPath(), parsed.getQuery(), parsed.getRef());
                return uri.toURL().toString();
            } else {
                return url;
            }
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * For example, "1000" gives 1000, while "*" or null makes Long.parseLong throw and returns
     * defaultValue.
     */
    public long parseLongOrDefault(String src, long defaultValue) {
        try {
            return Long.parseLong(src);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String toString() {
        return "BaseNetwork{}";
    }

    static {
        // Runs once when the class loads and changes the defaults for every HttpsURLConnection the
        // process opens afterwards, not just this class's. Any exception leaves the platform
        // defaults in place.
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // null trust managers: the platform's default certificate checks apply
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            // The strict verifier requires the certificate name to match the host, with a wildcard
            // covering only one subdomain level.
            HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        } catch (Exception e) {
        }

    }

    /**
     * Empty strings count as unset, and dnsEnabled only changes anything when the DNS client
     * returns an address.
     */
    public static class RequestOptions {
        public String body;
        public String userAgent;
        public String referer;
        public String cookie;
        public boolean dnsEnabled;

        public RequestOptions() {
        }
    }

    /**
     * Inclusive byte offsets for the Range header. An end of 0 or below means "to the end", and a
     * start below 0 sends no Range header.
     */
    public static class ByteRange {
        public long start;
        public long end;

        public ByteRange() {
        }
    }

    public class DefaultConnection implements INetwork.IConnection {
        private HttpURLConnection connection;
        private ByteRange networkRange;
        /**
         * -1 means not parsed yet. Each getter parses on demand while its field is still -1, so a
         * missing or malformed header is parsed again on every call.
         */
        private long rangeTotal;
        private long rangeStart;
        private long rangeEnd;

        public DefaultConnection(HttpURLConnection connection, ByteRange range) {
            this.rangeTotal = -1L;
            this.rangeStart = -1L;
            this.rangeEnd = -1L;
            this.connection = connection;
            this.networkRange = range;
        }

        public InputStream getInputStream() throws IOException {
            return this.connection.getInputStream();
        }

        public ByteRange getNetworkRange() {
            return this.networkRange;
        }

        public int getResponseCode() throws IOException {
            return this.connection.getResponseCode();
        }

        public String getContentType() {
            return this.connection.getContentType();
        }

        public String getContentRangeField() {
            return this.connection.getHeaderField("Content-Range");
        }

        public boolean parseContentRange() {
            try {
                String contentRangeStr = this.connection.getHeaderField("Content-Range");
                int bytesIndex = contentRangeStr.indexOf("bytes ");
                int split1 = contentRangeStr.indexOf("-");
                int split2 = contentRangeStr.indexOf("/");
                if(bytesIndex >= 0 && split1 >= 0 && split2 >= 0) {
                    this.rangeStart = BaseNetwork.this.parseLongOrDefault(contentRangeStr.substring(bytesIndex + "bytes ".length(), split1), 0L);
                    this.rangeEnd = BaseNetwork.this.parseLongOrDefault(contentRangeStr.substring(split1 + 1, split2), 0L);
                    this.rangeTotal = BaseNetwork.this.parseLongOrDefault(contentRangeStr.substring(split2 + 1), 0L);
                    return true;
                }

                return false;
            } catch (Throwable e) {
                return false;
            }
        }

        public long getRangeTotal() {
            if(this.rangeTotal == -1L) {
                this.parseContentRange();
            }

            return this.rangeTotal;
        }

        public long getRangeStart() {
            if(this.rangeStart == -1L) {
                this.parseContentRange();
            }

            return this.rangeStart;
        }

        public long getRangeEnd() {
            if(this.rangeEnd == -1L) {
                this.parseContentRange();
            }

            return this.rangeEnd;
        }

        /**
         * HttpURLConnection reports -1 when the length is unknown or larger than
         * Integer.MAX_VALUE.
         */
        public long getContentLength() {
            return this.connection.getContentLength();
        }

        public void disConnect() {
            this.connection.disconnect();
        }

        /**
         * Walks header fields by index until getHeaderField returns null. The status line, which
         * HttpURLConnection reports at index 0, lands under a null key, and a repeated header name
         * keeps only its last value.
         */
        public Map<String, String> getHttpResponseHeader() {
            Map<String, String> headerMap = new LinkedHashMap<>();
            int index = 0;

            String value;
            while((value = this.connection.getHeaderField(index)) != null) {
                headerMap.put(this.connection.getHeaderFieldKey(index), value);
                ++index;
            }

            return headerMap;
        }

        public String getRequestRange() {
            return this.connection.getRequestProperty("Range");
        }

        public String toString() {
            return "DefaultConnection{connection=" + this.connection + ", range=" + this.networkRange + ", rangeTotal=" + this.rangeTotal + ", rangeStart=" + this.rangeStart + ", rangeEnd=" + this.rangeEnd + '}';
        }
    }

    public class DefaultDnsClient implements INetwork.IDNSClient {
        public DefaultDnsClient() {
        }

        /**
         * Always returns null, so this client never selects a proxy.
         */
        public String dnsParse(String host, String url) {
            return null;
        }
    }
}
