package com.cocos.game;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on this machine's loopback, on a free port, for the tests: it serves stubs/www,
 * and any path given a reply of its own. Request bodies are kept.
 */
public final class TestServer implements AutoCloseable {
    /**
     * A canned answer. location is null except for redirects, and contentType is null for
     * redirects, so no Content-Type header is sent with them.
     */
    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String location;

        public Reply(int status, String contentType, byte[] body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }
    }

    private final HttpServer server;
    private final Map<String, Reply> replies = new ConcurrentHashMap<>();
    public final List<byte[]> requestBodies = new ArrayList<>();
    public final List<String> requestContentTypes = new ArrayList<>();

    public TestServer() throws IOException {
        // Port 0 lets the system choose a free port, so runs don't clash; url reads the real port
        // back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Replaces any earlier answer for the same path. The path is matched exactly against the
     * request path without its query string, and this is returned so calls can chain.
     */
    public TestServer reply(String path, int status, String contentType, byte[] body) {
        replies.put(path, new Reply(status, contentType, body, null));
        return this;
    }

    public TestServer redirect(String path, int status, String location) {
        replies.put(path, new Reply(status, null, new byte[0], location));
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // The body is drained and recorded under the lock before answering, and both lists are
        // appended in one locked step, so index i in each list belongs to the same request.
        try (InputStream input = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            input.transferTo(body);
            synchronized (this) {
                requestBodies.add(body.toByteArray());
                requestContentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        Reply reply = replies.get(path);
        if (reply == null) {
            // normalize folds .. segments first, so a path like /../x resolves outside stubs/www,
            // fails the startsWith test and gets the 404. The directory is taken relative to the
            // working directory.
            Path file = Paths.get("stubs/www" + path).normalize();
            reply = file.startsWith("stubs/www") && Files.isRegularFile(file)
                    ? new Reply(200, "application/json", Files.readAllBytes(file), null)
                    : new Reply(404, "text/plain", "missing".getBytes(), null);
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        // A length of -1 tells HttpServer there is no body, which is how redirects and empty
        // replies go out; writing the empty array afterwards sends nothing.
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply.body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
