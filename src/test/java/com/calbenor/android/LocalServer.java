/*
 * Starts the server replacement through BackendServer and returns its URL, after storing it as the
 * sandbox setting and clearing the online flag so that ServerUrls resolves against it.
 */
package com.calbenor.android;

import com.calbenor.backend.BackendServer;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.ServerUrls;

import java.io.IOException;

/**
 * Points the started app at the server replacement on this machine, through the app's own test-server
 * switch. Call it before anything reaches MGHttpManager or HttpRequester, which keep the base URL
 * they first see.
 */
public final class LocalServer {
    private LocalServer() {
    }

    public static String use() throws IOException {
        String url = BackendServer.start();
        RunTime.setValue(ServerUrls.KEY_SANDBOX_URL, url);
        ServerUrls.setServerOnline(false);
        return url;
    }
}
