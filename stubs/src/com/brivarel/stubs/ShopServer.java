package com.brivarel.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the shop's HTTP server, for runs and tests on this machine only. The app's
 * absolute URLs reach it as an HTTP proxy (JVM http.proxyHost=127.0.0.1, http.proxyPort=port),
 * so the request line carries the full URL; a direct request uses its Host header.
 *
 * A request for http://host/path is answered from root/host/path (root/host/_any when that file
 * is missing). An optional root/host/path.h holds "Name: value" lines sent as headers, except:
 * "Status: n" (the status, e.g. 302 with Location), "X-Cut: n" (send only the first n bytes of
 * the body under its full Content-Length, then drop the connection, so a client resumes with
 * Range), "X-Hold: ms" (keep a cut connection open that long before dropping it), "X-Chunked: 1"
 * (send an answer that is not cut chunked, without Content-Length).
 * "Content-Encoding: gzip|deflate" compresses the body here, unless "X-Encoded: 1" marks the
 * file as already encoded (encrypted with the shop key, compressed before encryption).
 * XML and text bodies get {method}, {cookie} and {body} (the POST body) filled in.
 * Every answer has an ETag and Last-Modified; a matching If-None-Match gives 304. "Range:
 * bytes=n-" gives 206. A request without a cookie gets Set-Cookie: sid=n. Each request is logged
 * in {@link #LOG} as "METHOD url status".
 *
 * Run: java stubs/src/com/brivarel/stubs/ShopServer.java PORT stubs/www
 */
public class ShopServer {
    public static final List<String> LOG = Collections.synchronizedList(new Vector<String>());
    private static final AtomicInteger SESSIONS = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("shop stand-in on port " + args[0] + " serving " + args[1]);
    }

    public static HttpServer start(int port, File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                serve(ex, root);
            } catch (IOException e) {
                // the client went away, or X-Cut dropped the connection
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private static void serve(HttpExchange ex, File root) throws IOException {
        URI uri = ex.getRequestURI();
        Headers req = ex.getRequestHeaders();
        String host = uri.getHost();
        if (host == null) {
            host = String.valueOf(req.getFirst("Host")).replaceFirst(":\\d+$", "");
        }
        String path = uri.getRawPath();
        if (path == null || path.endsWith("/")) {
            path = (path == null ? "/" : path) + "index";
        }
        String method = ex.getRequestMethod();
        byte[] posted = ex.getRequestBody().readAllBytes();
        File file = new File(root, host + path);
        File head = new File(root, host + path + ".h");
        if (!file.isFile() && !head.isFile()) {
            file = new File(root, host + "/_any");
            head = new File(root, host + "/_any.h");
        }
        if (path.contains("..") || (!file.isFile() && !head.isFile())) {
            send(ex, method, HttpURLConnection.HTTP_NOT_FOUND, new byte[0]);
            return;
        }

        Headers rsp = ex.getResponseHeaders();
        int status = HttpURLConnection.HTTP_OK;
        int cut = -1;
        int hold = 0;
        String encoding = null;
        boolean preEncoded = false;
        if (head.isFile()) {
            for (String line : Files.readAllLines(head.toPath(), StandardCharsets.UTF_8)) {
                int n = line.indexOf(':');
                if (n <= 0) {
                    continue;
                }
                String name = line.substring(0, n).trim();
                String value = line.substring(n + 1).trim();
                if (name.equals("Status")) {
                    status = Integer.parseInt(value);
                } else if (name.equals("X-Cut")) {
                    cut = Integer.parseInt(value);
                } else if (name.equals("X-Hold")) {
                    hold = Integer.parseInt(value);
                } else {
                    rsp.add(name, value);
                    if (name.equals("Content-Encoding")) {
                        encoding = value;
                    } else if (name.equals("X-Encoded")) {
                        preEncoded = "1".equals(value);
                    }
                }
            }
        }
        String cookie = req.getFirst("Cookie");
        if (cookie == null) {
            rsp.add("Set-Cookie", "sid=" + SESSIONS.incrementAndGet() + "; Path=/");
        }
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        String type = rsp.getFirst("Content-Type");
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(file.getName());
            type = type == null ? "application/xml" : type;
            rsp.set("Content-Type", type);
        }
        if (type.contains("xml") || type.startsWith("text/")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{method}", method)
                    .replace("{cookie}", escape(cookie == null ? "" : cookie))
                    .replace("{body}", escape(new String(posted, StandardCharsets.UTF_8)))
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (encoding != null && !preEncoded) {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            try (OutputStream z = encoding.equals("gzip") ? new GZIPOutputStream(bout) : new DeflaterOutputStream(bout)) {
                z.write(body);
            }
            body = bout.toByteArray();
        }

        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        rsp.set("ETag", etag);
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        rsp.set("Last-Modified", fmt.format(new Date(file.isFile() ? file.lastModified() : 0)));
        if (status == HttpURLConnection.HTTP_OK && !method.equals("POST") && etag.equals(req.getFirst("If-None-Match"))) {
            rsp.remove("Content-Type");
            rsp.remove("Content-Encoding");
            send(ex, method, HttpURLConnection.HTTP_NOT_MODIFIED, null);
            return;
        }
        String range = req.getFirst("Range");
        if (status == HttpURLConnection.HTTP_OK && range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from < body.length) {
                rsp.set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                send(ex, method, HttpURLConnection.HTTP_PARTIAL, Arrays.copyOfRange(body, from, body.length));
                return;
            }
        }
        if (cut >= 0 && cut < body.length) {
            LOG.add(method + " " + uri + " " + status + " cut");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body, 0, cut);
            ex.getResponseBody().flush();
            try {
                Thread.sleep(hold);
            } catch (InterruptedException e) {
            }
            throw new IOException("cut");
        }
        send(ex, method, status, body);
    }

    private static void send(HttpExchange ex, String method, int status, byte[] body) throws IOException {
        LOG.add(method + " " + ex.getRequestURI() + " " + status);
        boolean empty = body == null || body.length == 0 || method.equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : ex.getResponseHeaders().containsKey("X-Chunked") ? 0 : body.length);
        if (!empty) {
            ex.getResponseBody().write(body);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
