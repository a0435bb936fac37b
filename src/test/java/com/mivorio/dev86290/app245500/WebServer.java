package com.mivorio.dev86290.app245500;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test helper: serves pages on 127.0.0.1 and points the JVM's HTTP proxy at itself, so the
 * plain http: addresses the app names reach it whatever their host. Unknown paths answer 404.
 */
final class WebServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Page> pages = new ConcurrentHashMap<String, Page>();

    private static final class Page {
        final String type;
        final byte[] body;
        /**
         * Milliseconds slept after each 1024-byte chunk, the last one included; 0 or less sends
         * without waiting.
         */
        final long delayPerKb;

        Page(String type, byte[] body, long delayPerKb) {
            this.type = type;
            this.body = body;
            this.delayPerKb = delayPerKb;
        }
    }

    WebServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is looked up, not the host or query, so /a?x=1 gets the page for /a.
            Page page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", page.type);
            // An empty body gives length 0, which HttpServer treats as chunked encoding; the loop
            // then writes nothing.
            exchange.sendResponseHeaders(200, page.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Example: 2500 bytes with a delay of 100 go out as 1024, 1024 and 452 bytes, each
                // flushed, with 300 ms of sleeps in all.
                for (int i = 0; i < page.body.length; i += 1024) {
                    out.write(page.body, i, Math.min(1024, page.body.length - i));
                    out.flush();
                    if (page.delayPerKb > 0) {
                        Thread.sleep(page.delayPerKb);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // Each exchange runs on a pool thread, so a slow page does not hold up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    WebServer serve(String path, String type, byte[] body) {
        return serveSlowly(path, type, body, 0);
    }

    /**
     * Sends the body a kilobyte at a time, waiting between kilobytes.
     */
    WebServer serveSlowly(String path, String type, byte[] body, long delayPerKb) {
        pages.put(path, new Page(type, body, delayPerKb));
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }
}
