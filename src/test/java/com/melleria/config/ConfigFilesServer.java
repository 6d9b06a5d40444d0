/*
 * Serves the text stored in `bodies` for each request path on a loopback ephemeral port, and
 * counts every request per path in `hits`. Tests fill `bodies` before sending and read `hits`
 * afterwards. Both maps are concurrent because the handler runs on server threads while the test
 * thread reads them.
 */
package com.melleria.config;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** A local server on an ephemeral port: answers each known path with its text, counting hits. */
class ConfigFilesServer {
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    final HttpServer server;

    ConfigFilesServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the body lookup, so unknown paths are counted too; n is this
            // request's 1-based number for the path.
            int n = hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            String body = bodies.get(path);
            byte[] data = body == null ? new byte[0] : body.replace("{hit}", String.valueOf(n)).getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body, so unknown paths get a bare 404, and a known path with
            // empty text gets a 200 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        // No executor is set, so exchanges run on the server's default dispatcher.
        server.start();
    }

    String domain() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    int hits(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }
}
