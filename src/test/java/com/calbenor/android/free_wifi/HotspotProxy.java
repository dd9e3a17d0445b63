package com.calbenor.android.free_wifi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Plays the hotspot for the free Wi-Fi tests: the hosts WifiAuthHelper names (the probe host, the
 * gateway's portal, the landing page) are sent, as to an HTTP proxy, to a server on this machine,
 * so no test reaches those addresses. Everything else goes direct. Set up before WifiAuthHelper
 * first builds its client, which takes the proxy selector then.
 */
final class HotspotProxy implements AutoCloseable {

    /** Answers one request for the full URL it names. */
    interface Answer {
        MockResponse to(HttpUrl url);
    }

    private static final List<String> HOSTS = Arrays.asList("www.google.com", "192.168.1.1", "www.home.example");

    private final MockWebServer server = new MockWebServer();
    private final ProxySelector system = ProxySelector.getDefault();

    HotspotProxy(Answer answer) throws IOException {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A proxy is asked for the whole URL: "GET http://host/path HTTP/1.1".
                return answer.to(HttpUrl.parse(request.getRequestLine().split(" ")[1]));
            }
        });
        server.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(HOSTS.contains(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @Override
    public void close() throws IOException {
        ProxySelector.setDefault(system);
        server.shutdown();
    }
}
