/*
 * OkHttp event listener that stamps SystemClock.elapsedRealtime() at the start and end of each
 * call phase (DNS, connect, request headers and body, response headers and body). When the call
 * ends or fails, it logs one line of phase durations through DebugLog under "network-perf", at
 * info for success and at warn for failure. Each phase field keeps only its latest timestamp, so a
 * repeated phase such as a second connect attempt overwrites the earlier one.
 */
package com.calbenor.base.network.base;

import android.os.SystemClock;

import com.calbenor.base.util.log.DebugLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class PerfEventListener extends EventListener {
    /**
     * Zero means the event never fired; logMetrics uses this to omit phases that did not happen.
     */
    private long callStartTime;
    private long dnsStartTime;
    private long dnsEndTime;
    private long connectStartTime;
    private long connectEndTime;
    private long requestHeaderStartTime;
    private long requestHeaderEndTime;

    private long requestBodyStartTime;
    private long requestBodyEndTime;
    private long responseHeaderStartTime;
    private long responseHeaderEndTime;
    private long responseBodyStartTime;
    private long responseBodyEndTime;
    private long callEndTime;

    private Throwable connectException;
    private Throwable callException;

    @Override
    public void callStart(Call call) {
        super.callStart(call);
        // elapsedRealtime is monotonic, so the computed differences are unaffected by wall-clock
        // changes.
        callStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        dnsStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        dnsEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        connectStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        connectEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        // A failed connect still closes the connect interval so its duration can be logged, and
        // the exception is kept to label that segment.
        connectEndTime = SystemClock.elapsedRealtime();
        connectException = ioe;
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        requestHeaderStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        requestHeaderEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        requestBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        requestBodyEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        responseHeaderStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        responseHeaderEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        responseBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        responseBodyEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        callEndTime = SystemClock.elapsedRealtime();
        // Logging is triggered only here and in callFailed.
        logMetrics(call, true);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        callEndTime = SystemClock.elapsedRealtime();
        // Stored so logMetrics can tell whether the call failed with the same exception object as
        // the connect attempt.
        callException = ioe;
        logMetrics(call, false);
    }

    /**
     * Output looks like "call succ,total ts:120ms; dns ts:5ms; connect ts:30ms; " followed by
     * call.request().url() and "; ".
     */
    private void logMetrics(Call call, boolean isSuccess) {
        StringBuilder verbose = new StringBuilder("call ");
        if (isSuccess) {
            verbose.append("succ");
        } else if (callException == connectException) {
            verbose.append("failed");
        } else {
            verbose.append((callException != null ? describeError(callException) : "unknown"));
        }

        // Each segment needs a start above zero and an end strictly after it. For example, start
        // 1000 and end 1120 print "total ts:120ms", while an end equal to the start, a 0 ms phase,
        // is omitted.
        if (callStartTime > 0 && callEndTime > callStartTime) {
            verbose.append(",");
            verbose.append("total ts:");
            verbose.append(callEndTime - callStartTime);
            verbose.append("ms");
        }
        // The separator is appended even when the total is omitted, so every line starts with the
        // status word followed by "; ".
        verbose.append("; ");

        if (dnsStartTime > 0 && dnsEndTime > dnsStartTime) {
            verbose.append("dns ts:");
            verbose.append(dnsEndTime - dnsStartTime);
            verbose.append("ms");
            verbose.append("; ");
        }

        if (connectStartTime > 0 && connectEndTime > connectStartTime) {
            // A connect failure is noted before the duration, for example "connect
            // ConnectException|reason, connect ts:30ms; ".
            if (connectException != null) {
                verbose.append("connect ");
                verbose.append(describeError(connectException));
                verbose.append(", ");
            }
            verbose.append("connect ts:");
            verbose.append(connectEndTime - connectStartTime);
            verbose.append("ms");
            verbose.append("; ");
        }

        // Request and response phase timings are written only for successful calls; failed calls
        // report status, total, DNS and connect only.
        if (isSuccess) {
            if (requestHeaderStartTime > 0 && requestHeaderEndTime > requestHeaderStartTime) {
                verbose.append("requestHeader ts:");
                verbose.append(requestHeaderEndTime - requestHeaderStartTime);
                verbose.append("ms");
                verbose.append("; ");
            }

            if (requestBodyStartTime > 0 && requestBodyEndTime > requestBodyStartTime) {
                verbose.append("requestBody ts:");
                verbose.append(requestBodyEndTime - requestBodyStartTime);
                verbose.append("ms");
                verbose.append("; ");
            }

            if (responseHeaderEndTime > 0 && responseHeaderEndTime > responseHeaderStartTime) {
                verbose.append("responseHeader ts:");
                verbose.append(responseHeaderEndTime - responseHeaderStartTime);
                verbose.append("ms");
                verbose.append("; ");
            }

            if (responseBodyStartTime > 0 && responseBodyEndTime > responseBodyStartTime) {
                verbose.append("responseBody ts:");
                verbose.append(responseBodyEndTime - responseBodyStartTime);
                verbose.append("ms");
                verbose.append("; ");
            }
        }

        // The URL is appended when the call has a request, and a final "; " follows in all cases.
        if (call != null && call.request() != null) {
            verbose.append(call.request().url());
        }
        verbose.append("; ");
        if (isSuccess) {
            DebugLog.info("network-perf", verbose.toString());
        } else {
            DebugLog.warn("network-perf", verbose.toString());
        }
    }

    private String describeError(Throwable throwable) {
        // Formats as SimpleName|message, for example "SocketTimeoutException|timeout"; a null
        // message prints as "null".
        return throwable == null? "" : throwable.getClass().getSimpleName() + "|" +throwable.getMessage();
    }
}
