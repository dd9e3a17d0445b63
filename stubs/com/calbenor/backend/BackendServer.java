// Small working replacement of the app's server, which can't be had. It serves, on localhost, the
// calls the app makes (MGHttpService, SimpleHttpService and HttpRequester paths, the upload steps,
// the online config) from in-memory state that the calls change, and the media it hands out, with
// byte ranges. Whoever starts the app (tests, the start command) starts it in-process and points
// the app at it through the RunTime setting ServerUrls.KEY_SANDBOX_URL with
// ServerUrls.setServerOnline(false), before MGHttpManager and HttpRequester are first used.
package com.calbenor.backend;

import com.alibaba.fastjson.JSONObject;
import com.calbenor.backend.BackendState.Asset;
import com.calbenor.backend.BackendState.Hashtag;
import com.calbenor.backend.BackendState.Music;
import com.calbenor.backend.BackendState.User;
import com.calbenor.backend.BackendState.Video;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    static final String SESSION_COOKIE = "session";
    private static final Pattern MEDIA = Pattern.compile("/media/(cover|video|avatar|music|poster|hashtag|category|sticker|magic)/(\\d+)(-\\d+)?\\.\\w+");
    private static final Pattern SHARE = Pattern.compile("/share/(video|user|topic|music)/(\\d+)");

    private static HttpServer server;
    private static ExecutorService executor;
    private static BackendApi api;
    private static String baseUrl;

    private BackendServer() {
    }

    /**
     * Starts the server on a port the system picks, with a fresh seed; returns its base URL
     * ("http://127.0.0.1:port"). While it runs, further calls return the same URL.
     */
    public static synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://" + s.getAddress().getAddress().getHostAddress() + ":" + s.getAddress().getPort();
        api = new BackendApi(new BackendState(), baseUrl);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        s.createContext("/", BackendServer::serve);
        s.start();
        server = s;
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Makes appVer the version of the server's current release (BackendState.Release), as publishing one would. */
    public static synchronized void publishRelease(String appVer) {
        synchronized (api.state) {
            api.state.release.appVer = appVer;
        }
    }

    /** The analytics batches the server keeps, oldest first, each as sent to /log/v1/add. */
    public static synchronized String[] logs() {
        synchronized (api.state) {
            return api.state.logs.toArray(new String[0]);
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        try {
            BackendApi.Call call = parse(ex);
            synchronized (api.state) {
                String session = cookie(ex.getRequestHeaders().getFirst("Cookie"));
                String uid = session == null ? null : api.state.sessions.get(session);
                call.viewer = uid == null ? null : api.state.users.get(uid);
                if (serveMedia(ex, call) || serveLink(ex, call)) {
                    return;
                }
                JSONObject answer = api.handle(call);
                if (call.newSession != null) {
                    ex.getResponseHeaders().add("Set-Cookie",
                            SESSION_COOKIE + "=" + call.newSession + "; Path=/; Max-Age=31536000; HttpOnly");
                }
                int code = answer == null ? 404 : 200;
                if (answer == null) {
                    answer = BackendApi.fail(BackendApi.NOT_FOUND, "no such call: " + call.path);
                }
                send(ex, code, "application/json; charset=utf-8", BackendApi.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    BackendApi.toJson(BackendApi.fail(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static String cookie(String header) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(SESSION_COOKIE)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** Query, form and multipart fields all go into the same parameters. */
    private static BackendApi.Call parse(HttpExchange ex) throws IOException {
        BackendApi.Call call = new BackendApi.Call();
        call.path = ex.getRequestURI().getRawPath();
        parseForm(ex.getRequestURI().getRawQuery(), call);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), call);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) {
                parseMultipart(body, m.group(1), call);
            }
        }
        return call;
    }

    private static void parseForm(String text, BackendApi.Call call) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            call.params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void parseMultipart(byte[] body, String boundary, BackendApi.Call call) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no line break before it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                return;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headerEnd < 0 ? -1 : indexOf(body, delimiter, headerEnd + 4);
            if (end < 0) {
                return;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headerEnd + 4, end);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename=")) {
                    call.files.put(name.group(1), data);
                } else {
                    call.params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = end + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The covers, videos, avatars, music, images and packages the answers point to. */
    private static boolean serveMedia(HttpExchange ex, BackendApi.Call call) throws IOException {
        Matcher m = MEDIA.matcher(call.path);
        if (!m.matches()) {
            return false;
        }
        BackendState state = api.state;
        String id = m.group(2);
        byte[] data = null;
        String type = "image/png";
        switch (m.group(1)) {
            case "cover":
            case "video":
                Video v = state.videos.get(id);
                if (v != null && !v.deleted) {
                    boolean video = m.group(1).equals("video");
                    data = video ? v.mp4 : v.cover;
                    type = video ? "video/mp4" : BackendApi.isJpeg(data) ? "image/jpeg" : "image/png";
                    String range = ex.getRequestHeaders().getFirst("Range");
                    if (video && (range == null || range.matches("bytes=0-.*"))) {
                        v.vvCount++;
                    }
                }
                break;
            case "avatar":
                User u = state.users.get(id);
                if (u != null) {
                    data = u.avatar != null ? u.avatar : BackendMedia.png(96, 96, u.color);
                    type = BackendApi.isJpeg(data) ? "image/jpeg" : "image/png";
                }
                break;
            case "music":
            case "poster":
                Music music = state.music.get(Integer.parseInt(id));
                if (music != null) {
                    data = m.group(1).equals("music") ? BackendApi.musicAudio(music) : BackendMedia.png(120, 120, music.color);
                    type = m.group(1).equals("music") ? "audio/wav" : type;
                }
                break;
            case "hashtag":
                Hashtag h = state.hashtags.get(id);
                data = h == null ? null : BackendMedia.png(320, 160, h.color);
                break;
            case "sticker":
            case "magic":
                // A package (.zip) or its icon.
                Asset a = (m.group(1).equals("sticker") ? state.stickers : state.magicEffects).get(Integer.parseInt(id));
                if (a != null) {
                    boolean zip = call.path.endsWith(".zip");
                    data = zip ? a.zip : BackendMedia.png(96, 96, a.color);
                    type = zip ? "application/zip" : type;
                }
                break;
            default:
                data = state.musicTabs.containsKey(Integer.parseInt(id)) ? BackendMedia.png(64, 64, 0x2277aa * Integer.parseInt(id) & 0xffffff) : null;
                break;
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        long[] range = range(ex.getRequestHeaders().getFirst("Range"), data.length);
        if (range == null) {
            send(ex, 200, type, data);
        } else if (range[0] < 0) {
            ex.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain", new byte[0]);
        } else {
            ex.getResponseHeaders().add("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + data.length);
            send(ex, 206, type, Arrays.copyOfRange(data, (int) range[0], (int) range[1] + 1));
        }
        return true;
    }

    /**
     * The first range of a "bytes=" header as {first, last}; null without a usable header,
     * {-1, -1} when it lies past the end.
     */
    static long[] range(String header, long length) {
        Matcher m = header == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(header.trim());
        if (m == null || !m.lookingAt() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            return null;
        }
        long first;
        long last;
        if (m.group(1).isEmpty()) {
            first = Math.max(0, length - Long.parseLong(m.group(2)));
            last = length - 1;
        } else {
            first = Long.parseLong(m.group(1));
            last = m.group(2).isEmpty() ? length - 1 : Math.min(length - 1, Long.parseLong(m.group(2)));
        }
        return first >= length || first > last ? new long[]{-1, -1} : new long[]{first, last};
    }

    /** Short links redirect to their address; share links get a small page of what they point to. */
    private static boolean serveLink(HttpExchange ex, BackendApi.Call call) throws IOException {
        BackendState state = api.state;
        if (call.path.startsWith("/s/")) {
            String url = state.shortLinks.get(call.path.substring(3));
            if (url == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.getResponseHeaders().add("Location", url);
                send(ex, 302, "text/plain", new byte[0]);
            }
            return true;
        }
        Matcher m = SHARE.matcher(call.path);
        if (!m.matches()) {
            return false;
        }
        String id = m.group(2);
        String title = null;
        String media = "";
        switch (m.group(1)) {
            case "video":
                Video v = state.visibleVideo(id, null);
                if (v != null) {
                    title = v.title;
                    media = "<video controls src=\"/media/video/" + v.id + ".mp4\" poster=\"" + api.coverUrl(v) + "\"></video>";
                }
                break;
            case "user":
                User u = state.users.get(id);
                title = u == null ? null : u.username;
                break;
            case "topic":
                Hashtag h = state.hashtags.get(id);
                title = h == null ? null : "#" + h.tag;
                break;
            default:
                Music music = state.music.get(Integer.parseInt(id));
                title = music == null ? null : music.title;
                break;
        }
        if (title == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                    + escape(title) + "</h1>" + media + "</body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
