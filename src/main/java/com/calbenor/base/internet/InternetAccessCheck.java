/*
 * Background task that judges internet access by opening TCP connections to two fixed public DNS
 * servers on port 53. doInBackground tries each endpoint in turn. onPostExecute then passes the
 * outcome to notifyResult, which forwards it to the callback when one is set.
 */
package com.calbenor.base.internet;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class InternetAccessCheck extends AsyncTask<Void, Void, Boolean> {

    static class Endpoint {
        String host;
        int port;

        Endpoint(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

    private static final Endpoint[] dnsServers = {
            new Endpoint("8.8.8.8", 53),
            new Endpoint("9.9.9.9", 53),
    };

    private Consumer callback;

    @Override
    protected Boolean doInBackground(Void... arr) {
        try {
            // Every endpoint must accept a connection within 2500 ms. The first IOException,
            // whether refused, unreachable or timed out, ends the loop and reports false.
            for (Endpoint server: dnsServers) {
                Socket socket = new Socket();
                SocketAddress socketAddress = new InetSocketAddress(server.host, server.port);
                socket.connect(socketAddress, 2500);
                socket.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    /**
     * Does nothing when no callback is set.
     */
    protected void notifyResult(Boolean result) {
        if (callback != null) {
            callback.accept(result);
        }
    }

    public interface Consumer {
        void accept(Boolean value);
    }
}
