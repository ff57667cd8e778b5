/*
 * Runs an HTTP server on the loopback address for tests. The serve methods fill a table of canned
 * answers keyed by exact request path, and the handler answers every request from that table,
 * falling back to a 404 answer. Each request also raises a per-path hit counter and records its
 * Cookie and Authorization headers, so a test can check what the app fetched and sent. The maps
 * are concurrent because the handler runs on the server's own thread while the test thread reads
 * them.
 */
package com.quavera.deltatv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * A web server on this machine that serves fixed answers by path and counts the requests.
 */
public class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    private static class Answer {
        final int status;
        final byte[] body;
        final String[] headers;

        Answer(int status, byte[] body, String[] headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the real port back from the bound
        // address, so several servers can run at once.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** headers: name, value, name, value ... */
    public TestServer serve(String path, int status, byte[] body, String... headers) {
        // A later call for the same path replaces the earlier answer, and the builder style allows
        // chained calls.
        answers.put(path, new Answer(status, body, headers));
        return this;
    }

    public TestServer serve(String path, String body, String... headers) {
        // Short form for a 200 answer whose text is encoded with the platform default charset.
        return serve(path, 200, body.getBytes(), headers);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    /** The Cookie header of the last request for path. */
    public final Map<String, String> cookies = new ConcurrentHashMap<>();

    /** The Authorization header of the last request for path that had one. */
    public final Map<String, String> authorizations = new ConcurrentHashMap<>();

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // The hit is counted before the answer is looked up, so requests that end in a 404 are
        // counted too.
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            // Only the newest Cookie header per path is kept; a request without one leaves the
            // earlier value in place.
            cookies.put(path, cookie);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            authorizations.put(path, authorization);
        }
        Answer answer = answers.get(path);
        if (answer == null) {
            answer = new Answer(404, "not found".getBytes(), new String[0]);
        }
        // Headers are read as name and value pairs; a trailing name with no value is skipped, so
        // three strings add just one header.
        for (int i = 0; i + 1 < answer.headers.length; i += 2) {
            exchange.getResponseHeaders().add(answer.headers[i], answer.headers[i + 1]);
        }
        // An empty body passes length 0, which this server API takes to mean a chunked response;
        // nothing is written and closing the stream ends it.
        exchange.sendResponseHeaders(answer.status, answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    /**
     * Encodes a blank, fully transparent image of the given size as PNG bytes, for tests that need
     * a picture that decodes.
     */
    public static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once, without waiting for exchanges still in flight.
        server.stop(0);
    }
}
