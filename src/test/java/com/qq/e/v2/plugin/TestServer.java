/*
 * Test support for downloads and reports. A local HTTP server records each request as its path
 * plus any Range header, serves the whole body or the requested slice, and can hold requests
 * behind a latch so a test can observe parts in flight. Static helpers poll a condition with a
 * ten-second deadline and drive JsBridge synchronously under Robolectric by draining the main
 * looper after invoke.
 */
package com.qq.e.v2.plugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qq.e.v2.plugin.web.AdWebView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An HTTP server on 127.0.0.1 that serves one body, with or without Range, and records each request; the gate holds all but a first part's request. */
public final class TestServer implements HttpHandler, AutoCloseable {

    /**
     * Entries look like "/a.apk bytes=100-199", or just the path when no Range came; thread-safe
     * because handler threads append while the test reads.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Null means no waiting; a test sets it and counts it down to release held requests, and
     * volatile lets handler threads see the change.
     */
    public volatile CountDownLatch gate;
    private final HttpServer server;
    private final byte[] body;
    private final boolean honourRange;

    public TestServer(byte[] body, boolean honourRange) throws IOException {
        this.body = body;
        this.honourRange = honourRange;
        // Port 0 lets the OS pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread per request, so a request held by the gate does not block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(exchange.getRequestURI() + (range == null ? "" : " " + range));
        try {
            // Only an exact bytes=0- request skips the gate; a request without Range waits too,
            // for at most 10 seconds even if never released.
            if (gate != null && !"bytes=0-".equals(range)) {
                gate.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set and serves the request anyway.
            Thread.currentThread().interrupt();
        }
        int start = 0;
        int end = body.length - 1;
        // E.g. bytes=100-199 gives start 100 and end 199, while bytes=100- runs to the last byte.
        Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        // When Range is ignored or does not match, the whole body is sent.
        if (honourRange && m.matches()) {
            start = Integer.parseInt(m.group(1));
            end = m.group(2).isEmpty() ? end : Integer.parseInt(m.group(2));
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        // 206 only when a Range came and is honoured; length -1 tells HttpServer there is no body,
        // used when the slice is empty. E.g. a 300-byte body with bytes=100-199 sends 100 bytes.
        exchange.sendResponseHeaders(range != null && honourRange ? 206 : 200, end - start + 1 > 0 ? end - start + 1 : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, start, end - start + 1);
        } catch (IOException ignored) {
            // the client may stop reading once its part is full
        }
    }

    /** Waits for a request whose path starts with the prefix. */
    public String await(String prefix) {
        eventually(() -> requests.stream().anyMatch(r -> r.startsWith(prefix)));
        // Returns the first matching entry, e.g. await("/a") may give "/a.apk bytes=0-".
        return requests.stream().filter(r -> r.startsWith(prefix)).findFirst().get();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    public static void eventually(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms and fails the test once 10 seconds pass without the condition holding.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Calls the bridge as the page's script does, then runs what it posted to the main thread. */
    public static void callBridge(AdWebView webView, String handler, String params, String callbackId) {
        webView.getBridge().invoke(handler, params, callbackId);
        // idle runs the tasks already posted to the paused main looper, so the handler has run and
        // any callback is queued by the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
